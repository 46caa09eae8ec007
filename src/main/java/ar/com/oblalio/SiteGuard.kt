package ar.com.oblalio

import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import java.util.concurrent.CopyOnWriteArraySet

/**
 * Filtro de navegación de la WebView: deja pasar el sitio y sus reproductores
 * y bloquea el resto.
 */
class SiteGuard(
	initialHost: String,
	private val playerHosts: List<String>,
	/**
	 * ¿Los iframes que pide un subdominio del sitio (que no sea uno de sus
	 * hosts conocidos) son reproductores?
	 */
	private val subdomainFramesArePlayers: Boolean = false,
	/** ¿Cualquier iframe que pide el sitio es un reproductor? */
	private val siteFramesArePlayers: Boolean = false,
	/**
	 * ¿Bloquear los scripts de terceros que pide un reproductor? Los CDNs de
	 * librerías siempre pasan.
	 */
	private val strictPlayerScripts: Boolean = false,
) : WebViewClient() {

	/** CDNs de librerías comunes: nunca se aprenden como reproductores ni se les bloquean scripts. */
	private val libraryCdns = listOf(
		"cdn.jsdelivr.net",
		"cdnjs.cloudflare.com",
		"unpkg.com",
		"code.jquery.com",
		"ajax.googleapis.com",
		"cdn.jwplayer.com",
		"ssl.p.jwpcdn.com",
		"cdn.plyr.io",
		"vjs.zencdn.net",
	)
	/**
	 * Matches the exact host or any subdomain. A null host never matches.
	 */
	private fun isLibraryCdn(host: String?) =
		libraryCdns.any { host == it || host?.endsWith(".$it") == true }

	var siteHost: String = initialHost

	/** Hosts del sitio, no solo el que abrimos. */
	private val knownHostSet = CopyOnWriteArraySet(listOf(initialHost))
	val knownHosts: Set<String> get() = knownHostSet

	/** Reproductores del perfil más los aprendidos durante la sesión. */
	private fun isPlayer(host: String?) =
		(playerHosts + learnedPlayers).any { host == it || host?.endsWith(".$it") == true }

	/** Reproductores que no venían en el perfil y se reconocieron en uso. */
	private val learnedPlayers = CopyOnWriteArraySet<String>()

	/** ¿Sabe reconocer reproductores que no vienen en el perfil? */
	private val learnsPlayers get() = subdomainFramesArePlayers || siteFramesArePlayers

	/** ¿Los iframes que pide [host] son reproductores? */
	private fun isPlayerEmbedder(host: String?): Boolean {
		if (host == null || !isFirstParty(host)) return false
		if (siteFramesArePlayers) return true
		// Solo subdominios que no sean uno de los hosts del sitio
		return subdomainFramesArePlayers && host !in knownHosts
	}

	fun isFirstParty(host: String?) =
		knownHosts.any { host == it || host?.endsWith(".$it") == true }

	/** Navegaciones: decide si una URL puede cargarse en la WebView. */
	override fun shouldOverrideUrlLoading(
		view: WebView,
		request: WebResourceRequest,
	): Boolean {
		val url = request.url
		val scheme = url.scheme.orEmpty()
		// Jamás salimos a una app.
		if (scheme != "http" && scheme != "https") {
			Log.i(TAG, "bloqueado esquema $scheme: $url")
			return true
		}
		val host = url.host
		// Lo nuestro, dentro.
		if (isFirstParty(host)) {
			// Recordamos en qué host está el sitio.
			if (request.isForMainFrame && host != null) siteHost = host
			return false
		}
		// Si la página se mudó por redirección, seguirla.
		if (request.isForMainFrame && request.isRedirect && host != null) {
			Log.i(TAG, "el sitio se mudó por redirección a $host, lo sigo")
			knownHostSet += host
			siteHost = host
			return false
		}
		// El reproductor sí, pero solo fuera del documento principal.
		if (!request.isForMainFrame && isPlayer(host)) {
			return false
		}
		// Reproductor desconocido al que se llega por redirección: se aprende.
		if (!request.isForMainFrame && request.isRedirect && learnsPlayers && host != null) {
			Log.i(TAG, "reproductor aprendido por redirección: $host")
			learnedPlayers += host
			return false
		}
		// Todo lo demás se bloquea.
		Log.i(TAG, "bloqueada navegación a $host (mainFrame=${request.isForMainFrame})")
		return true
	}

	/**
	 * Subrecursos de terceros: se filtran por `Sec-Fetch-Dest` (o, si falta,
	 * por `Accept`) y se aprenden reproductores a partir del `Referer`.
	 */
	override fun shouldInterceptRequest(
		view: WebView,
		request: WebResourceRequest,
	): WebResourceResponse? {
		val host = request.url.host
		// Lo nuestro no se toca.
		if (isFirstParty(host)) return null
		val h = request.requestHeaders
		// Los nombres de header se comparan sin distinguir mayúsculas.
		val dest = h.entries
			.firstOrNull { it.key.equals("Sec-Fetch-Dest", ignoreCase = true) }
			?.value?.lowercase()
		val accept = h.entries
			.firstOrNull { it.key.equals("Accept", ignoreCase = true) }?.value.orEmpty()
		// Host de quien pide el recurso.
		val refHost = h.entries
			.firstOrNull { it.key.equals("Referer", ignoreCase = true) }?.value
			?.let { runCatching { Uri.parse(it).host }.getOrNull() }
		// Un tercero que ya corre y pide recursos se toma por reproductor.
		if (learnsPlayers && refHost != null &&
			!isFirstParty(refHost) && !isPlayer(refHost) && !isLibraryCdn(refHost)
		) {
			Log.i(TAG, "reproductor aprendido: $refHost (ya corre y pide $host)")
			learnedPlayers += refHost
		}
		// Nunca se filtra lo que pide o sirve un reproductor.
		val playerInvolved = isPlayer(host) || isPlayer(refHost)
		// Without Sec-Fetch-Dest, a subframe that accepts text/html counts as a frame; the same
		// test decides blocking further down, so the two must stay in step.
		val isFrame = dest == "iframe" || dest == "frame" ||
			(dest == null && !request.isForMainFrame && "text/html" in accept)
		// Sin Sec-Fetch-Dest, un GET con Accept */* sin Origin ni Range se trata como script.
		val hasOrigin = h.keys.any { it.equals("Origin", ignoreCase = true) }
		val hasRange = h.keys.any { it.equals("Range", ignoreCase = true) }
		val isScriptRequest = when {
			dest == "script" -> true
			dest == null -> accept.startsWith("*/*") &&
				!hasOrigin && !hasRange && request.method.equals("GET", ignoreCase = true)
			else -> false
		}
		// Un iframe que embebe el sitio o un reproductor es también reproductor.
		if (learnsPlayers && isFrame && host != null && !isPlayer(host)
			&& (isPlayerEmbedder(refHost) || isPlayer(refHost))
		) {
			Log.i(TAG, "reproductor aprendido: $host (lo embebe $refHost)")
			learnedPlayers += host
			return null
		}
		// This only fires when the player asks for a script from a non-player host. Because it
		// comes before the playerInvolved check, a player's own Referer does not save the request.
		if (strictPlayerScripts && isScriptRequest
			&& !isPlayer(host) && isPlayer(refHost) && !isLibraryCdn(host)
		) {
			Log.i(TAG, "bloqueado script de $host pedido por el reproductor $refHost")
			return emptyResponse()
		}
		val blocked = when {
			// Player involvement wins over every destination, including script and iframe.
			playerInvolved -> false
			dest != null -> dest in blockedDests
			// Sin Sec-Fetch-Dest: se bloquea lo que pide HTML fuera del documento principal.
			else -> !request.isForMainFrame && "text/html" in accept
		}
		return if (blocked) {
			Log.i(TAG, "bloqueado $dest de $host")
			if (isFrame) Log.i(TAG, "  iframe pedido por ${refHost ?: "(sin Referer)"}")
			emptyResponse()
		} else {
			// Sin `Sec-Fetch-Dest`, dejamos pasar y lo dejamos en el log.
			if (dest == null) Log.d(TAG, "sin Sec-Fetch-Dest, dejo pasar $host accept=${accept.take(40)}")
			null
		}
	}

	/** Avisa que empezó a cargar una página. */
	var onMainFrameStarted: ((WebView, String) -> Unit)? = null
	/** Avisa que un iframe de reproductor no cargó. */
	var onPlayerFrameFailed: ((host: String, detail: String) -> Unit)? = null

	var onMainFrameFinished: ((WebView, String) -> Unit)? = null

	override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
		onMainFrameStarted?.invoke(view, url)
	}

	override fun onPageFinished(view: WebView, url: String) {
		onMainFrameFinished?.invoke(view, url)
	}

	/** Caídas del documento principal (error de red o HTTP 5xx). */
	var onMainFrameFailed: ((url: String, detail: String) -> Unit)? = null

	override fun onReceivedError(
		view: WebView,
		request: WebResourceRequest,
		error: WebResourceError,
	) {
		val host = request.url.host

		// Subrecurso: solo interesa si es un iframe de reproductor.
		if (!request.isForMainFrame) {
			val referer = request.requestHeaders.entries
				.firstOrNull { it.key.equals("Referer", ignoreCase = true) }
				?.value?.let { runCatching { Uri.parse(it).host }.getOrNull() }
			val accept = request.requestHeaders.entries
				.firstOrNull { it.key.equals("Accept", ignoreCase = true) }?.value.orEmpty()
			if (host != null && "text/html" in accept
				&& (isPlayer(host) || isPlayer(referer) || isPlayerEmbedder(referer))
			) {
				Log.i(TAG, "el reproductor $host no cargó: ${error.errorCode} ${error.description}")
				onPlayerFrameFailed?.invoke(host, "${error.errorCode} ${error.description}")
			}
			return
		}
		onMainFrameFailed?.invoke(request.url.toString(), "${error.errorCode} ${error.description}")
	}

	override fun onReceivedHttpError(
		view: WebView,
		request: WebResourceRequest,
		errorResponse: WebResourceResponse,
	) {
		// Un 5xx no dispara onReceivedError: se reporta aparte como caída.
		if (request.isForMainFrame && errorResponse.statusCode >= 500) {
			onMainFrameFailed?.invoke(request.url.toString(), "HTTP ${errorResponse.statusCode}")
		}
	}

	private val blockedDests = setOf(
		"script", "iframe", "frame", "object", "embed",
		"worker", "sharedworker", "serviceworker",
	)

	/**
	 * A 204 with an empty body means blocked content fails quietly instead of showing an error
	 * page.
	 */
	private fun emptyResponse() = WebResourceResponse(
		"text/plain", "utf-8", 204, "No Content", emptyMap(),
		"".byteInputStream()
	)

	companion object {
		/** Etiqueta de los logs. */
		const val TAG = "OblaLio"
	}
}
