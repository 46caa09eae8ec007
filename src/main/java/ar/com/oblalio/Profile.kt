package ar.com.oblalio

/**
 * Lo que cambia de un sitio a otro: sus hosts, las marcas del catálogo y los
 * scripts que se inyectan.
 */
interface Profile {
    /** Hosts propios del sitio. */
    val defaultHosts: List<String>

    /** Marcas de donde sale el catálogo. */
    val harvestBrands: List<String>

    /** Hosts de reproductor. */
    val playerHosts: List<String>

    /** Si los frames del propio sitio cuentan como reproductores. Por
     *  defecto, no. */
    val siteFramesArePlayers: Boolean
        get() = false

    /** Script que prepara la página principal. */
    val prepareJs: String

    /** Textos que, si aparecen en un reproductor, lo marcan como bloqueado.
     *  Por defecto, ninguno. */
    val blockedPlayerMarkers: List<String>
        get() = emptyList()

    /** Script para el reproductor directo. Vacío = ninguno. */
    val reproductorDirectoJs: String
        get() = ""

    /** Si se pide pantalla completa desde los iframes. Por defecto, no. */
    val autoFullscreenInFrames: Boolean
        get() = false

    /** Trato estricto de los scripts de reproductor. Por defecto, no. */
    val strictPlayerScripts: Boolean
        get() = false

    /** Si los frames de subdominios del sitio cuentan como reproductores.
     *  Por defecto, no. */
    val subdomainFramesArePlayers: Boolean
        get() = false

    /** Cookies a poner antes de navegar a [host]. Por defecto, ninguna. */
    fun cookies(host: String): List<String> = emptyList()
}
