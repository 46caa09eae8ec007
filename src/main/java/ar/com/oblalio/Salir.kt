package ar.com.oblalio

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri

/**
 * Ayudas para salir de la app: reconocer la portada, comparar páginas y
 * confirmar la salida.
 */
object Salir {
    /** ¿`url` es la raíz de alguno de los `dominios`? */
    fun esPortada(url: String?, dominios: Collection<String>): Boolean {
        // A null url is never the home page. Uri.parse does not throw on a malformed string, so
        // the host check below is what rejects it.
        val u = url?.let { Uri.parse(it) } ?: return false
        val ruta = u.path.orEmpty()
        return u.host in dominios && (ruta.isEmpty() || ruta == "/")
    }

    /** Compara dos urls ignorando el `#` y las barras finales. */
    fun mismaPagina(a: String?, b: String?): Boolean {
        fun limpia(s: String?) = s.orEmpty().substringBefore('#').trimEnd('/')
        // Two null urls compare as the same page.
        return limpia(a) == limpia(b)
    }

    /** Pide confirmación y recién entonces cierra la actividad. El foco
     *  arranca en Cancelar. */
    fun preguntar(activity: Activity) {
        // The dialog is not built for an activity that is already finishing, so it is never shown
        // on a closing window.
        if (activity.isFinishing) return
        // Uses the manifest label, so the title follows the app's name.
        val nombre = activity.applicationInfo.loadLabel(activity.packageManager)
        // A null listener on Cancelar only dismisses the dialog. The activity closes only through
        // Salir.
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("¿Salir de $nombre?")
            .setPositiveButton("Salir") { _, _ -> activity.finish() }
            .setNegativeButton("Cancelar", null)
            .create()
            .also { dialogo ->
                dialogo.setOnShowListener {
                    // Buttons exist only once the dialog is shown, so focus is set in the show
                    // listener. With the safe call, a missing button just leaves the default
                    // focus.
                    dialogo.getButton(AlertDialog.BUTTON_NEGATIVE)?.requestFocus()
                }
            }
            .show()
    }
}
