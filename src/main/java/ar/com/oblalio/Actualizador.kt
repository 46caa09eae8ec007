/*
 * Checks the latest published GitHub release against the installed version code and, when a newer
 * asset for this package exists, asks the user, downloads it with a progress dialog and hands it
 * to PackageInstaller. revisar() starts a worker thread that posts preguntar() or pedirPermiso()
 * back to the main thread through handler; accepting leads to bajarConProgreso(), which runs
 * bajar() and then instalar() on another worker. The shared trabajando flag blocks overlapping
 * runs and is cleared on the refusal, cancel and failure paths. The install result arrives through
 * the receiver only while registrar() is in effect.
 */
package ar.com.oblalio

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.ContextCompat
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Revisa el último release publicado en GitHub y, si trae una versión más
 * nueva de esta app, la baja con una ventana de progreso y la instala con
 * [PackageInstaller].
 */
class Actualizador(private val activity: Activity) {

    companion object {
        private const val TAG = "OblaLio"
        private const val API_ULTIMA =
            "https://api.github.com/repos/usuario-ejemplo/flixer-tv-apks/releases/latest"
        /**
         * Six hours: 6 × 60 × 60 × 1000 = 21,600,000 ms.
         */
        private const val INTERVALO_MS = 6L * 60 * 60 * 1000
        /**
         * The PendingIntent in instalar() targets this action with setPackage, and registrar()
         * listens for it with a non-exported receiver.
         */
        private const val ACCION_RESULTADO = "ar.com.oblalio.RESULTADO_ACTUALIZACION"

        // Nombre del asset del release que le corresponde a cada paquete.
        private val APK_POR_PAQUETE = mapOf(
            "ar.com.oblalio" to "flixer.apk",
            "ar.com.cuevanatv" to "cuevana.apk",
            "ar.com.pelotalibretv" to "pelotalibre.apk",
            "ar.com.cuevanatv.box" to "cuevana-box.apk",
            "ar.com.pelotalibretv.box" to "pelotalibre-box.apk",
        )
    }

    /**
     * Bound to the main looper; every dialog, view and toast change made from worker threads is
     * posted through it.
     */
    private val handler = Handler(Looper.getMainLooper())
    // Los dos los escribe también el hilo que revisa, y los lee revisar() en el principal.
    @Volatile
    private var ultimaRevision = 0L
    @Volatile
    private var trabajando = false
    /**
     * Only read and written on the main thread. Once true, this instance never shows the
     * permission prompt again.
     */
    private var pidioPermiso = false
    /**
     * Kept so the install-result receiver can close the download dialog.
     */
    private var ventanaDescarga: AlertDialog? = null

    /**
     * Set by the dialog's cancel button or back key on the main thread, and polled by the download
     * loop in bajar() on the worker thread.
     */
    @Volatile
    private var cancelado = false

    /** Consulta si hay versión nueva; sin [forzar], solo si ya pasó el intervalo. */
    fun revisar(forzar: Boolean = false) {
        // elapsedRealtime is monotonic, so changing the wall clock does not shorten or extend the
        // interval.
        val ahora = SystemClock.elapsedRealtime()
        // Sin forzar, a lo sumo una consulta cada INTERVALO_MS.
        if (trabajando || (!forzar && ultimaRevision != 0L && ahora - ultimaRevision < INTERVALO_MS)) {
            // Example: last check at 1,000,000 ms, now 5,000,000 ms; the gap of 4,000,000 is below
            // 21,600,000, so an unforced call returns here. A zero ultimaRevision means never
            // checked, so the first call always proceeds.
            return
        }
        // A package missing from the map returns here, before the timestamp or flag is touched.
        val esperado = APK_POR_PAQUETE[activity.packageName] ?: return
        ultimaRevision = ahora
        trabajando = true
        Thread {
            try {
                // leer() throws on network or HTTP errors, and JSONObject throws on bad JSON; both
                // land in the catch below.
                val release = JSONObject(leer(API_ULTIMA))
                // A tag such as "v42" becomes 42 and is compared with the installed version code.
                // A tag that is not a number after the prefix becomes 0.
                val version = release.getString("tag_name")
                    .removePrefix("v").toLongOrNull() ?: 0L
                val instalada = versionInstalada()
                val assets = release.getJSONArray("assets")
                // Takes the first asset whose name equals the expected file name. url stays null
                // when none matches, and that alone prevents an update.
                val url = (0 until assets.length())
                    .map { assets.getJSONObject(it) }
                    .firstOrNull { it.getString("name") == esperado }
                    ?.getString("browser_download_url")
                Log.i(TAG, "versión instalada $instalada, publicada $version ($esperado: ${url != null})")
                if (version > instalada && url != null) {
                    if (!puedeInstalar()) {
                        // Sin el permiso no se puede instalar: se pide y se
                        // vuelve a revisar en la próxima llamada.
                        trabajando = false
                        // Resetting to 0 makes the next revisar() call check again even without
                        // forzar, so returning after granting the permission can continue the
                        // update.
                        ultimaRevision = 0L
                        handler.post { pedirPermiso(release.optString("name", "v$version")) }
                    } else {
                        // Unlike the permission path, a present but blank release name also falls
                        // back to "v" plus the number.
                        val nombre = release.optString("name").ifBlank { "v$version" }
                        handler.post { preguntar(nombre, url) }
                    }
                } else {
                    trabajando = false
                }
            } catch (e: Exception) {
                trabajando = false
                Log.w(TAG, "no se pudo revisar la actualización", e)
            }
        }.start()
    }

    /** Pregunta si se actualiza ahora; si se acepta, se baja con progreso. */
    private fun preguntar(version: String, url: String) {
        // A finishing activity cannot show the dialog, so the attempt ends and the flag is
        // released.
        if (activity.isFinishing) {
            trabajando = false
            return
        }
        AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Hay una versión nueva")
            .setMessage("${nombreApp()} $version está lista. ¿Querés actualizar ahora?")
            .setPositiveButton("Actualizar") { _, _ -> bajarConProgreso(url) }
            .setNegativeButton("Ahora no") { _, _ -> trabajando = false }
            .setOnCancelListener { trabajando = false }
            .show()
    }

    /** Baja la APK mostrando una ventana con progreso y después la instala. */
    private fun bajarConProgreso(url: String) {
        // Cleared because an earlier cancelled download leaves it true, and bajar() would
        // otherwise stop immediately.
        cancelado = false
        // Indeterminate until a progress callback brings a known total length.
        val barra = ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 100
            isIndeterminate = true
        }
        val texto = TextView(activity).apply {
            text = "Conectando…"
            textSize = 18f
        }
        val contenido = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(60, 30, 60, 10)
            addView(barra)
            addView(texto)
        }
        val ventana = AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle("Descargando ${nombreApp()}")
            .setView(contenido)
            .setNegativeButton("Cancelar") { _, _ -> cancelado = true }
            .setOnCancelListener { cancelado = true }
            .create()
        // A touch outside does not cancel; the back key still does, through the cancel listener.
        ventana.setCanceledOnTouchOutside(false)
        ventana.show()
        ventanaDescarga = ventana
        Thread {
            // Fixed name in the cache directory, so each download overwrites the previous file.
            val apk = File(activity.cacheDir, "actualizacion.apk")
            try {
                bajar(url, apk) { hechos, total ->
                    handler.post {
                        if (total > 0) {
                            // Example: hechos 31,457,280 and total 62,914,560 give 50, shown as
                            // "50 %  (30 de 60 MB)". Integer division truncates both the
                            // percentage and the MB values.
                            val porc = (hechos * 100 / total).toInt()
                            barra.isIndeterminate = false
                            barra.progress = porc
                            texto.text = "$porc %  (${hechos / (1024 * 1024)} de " +
                                "${total / (1024 * 1024)} MB)"
                        } else {
                            // With an unknown length, total is -1, so only the downloaded MB are
                            // shown.
                            texto.text = "${hechos / (1024 * 1024)} MB"
                        }
                    }
                }
                // bajar() returns normally when cancelled, leaving a partial file, so the
                // cancellation is detected and handled here.
                if (cancelado) {
                    apk.delete()
                    trabajando = false
                    Log.i(TAG, "actualización cancelada")
                    return@Thread
                }
                handler.post {
                    // Etapa final: ya no se puede cancelar y se explica qué
                    // hacer en el instalador.
                    ventana.setTitle("Preparando la instalación")
                    // From here the dialog can no longer be dismissed by the user; only
                    // cerrarVentana() closes it.
                    ventana.setCancelable(false)
                    ventana.getButton(AlertDialog.BUTTON_NEGATIVE)?.visibility = View.GONE
                    barra.isIndeterminate = true
                    texto.text = "En unos segundos se abre el instalador.\n\n" +
                        "1. Apretá «Instalar».\n" +
                        "2. Esperá: la app se cierra sola cuando termina.\n" +
                        "3. Volvé a abrirla y ya tenés la versión nueva."
                }
                // Runs on this worker thread. If it throws, the catch below closes the dialog and
                // shows the error.
                instalar(apk) // la acción de resultado cierra esta ventana
            } catch (e: Exception) {
                apk.delete()
                trabajando = false
                Log.w(TAG, "no se pudo bajar la actualización", e)
                handler.post {
                    // The dialog may already be closed if the user cancelled it.
                    if (ventana.isShowing) ventana.dismiss()
                    if (!cancelado) {
                        aviso("No se pudo bajar la actualización. Se vuelve a " +
                            "intentar la próxima vez que abras la app.")
                    }
                }
            }
        }.start()
    }

    /**
     * On Android P and later, longVersionCode also includes the major part of the version code.
     */
    private fun versionInstalada(): Long {
        val info = activity.packageManager.getPackageInfo(activity.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            info.longVersionCode
        } else {
            @Suppress("DEPRECATION") info.versionCode.toLong()
        }
    }

    /**
     * Before Android O there is no per-app install permission to check, so this returns true.
     */
    private fun puedeInstalar(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
            activity.packageManager.canRequestPackageInstalls()

    private fun nombreApp(): String =
        activity.applicationInfo.loadLabel(activity.packageManager).toString()

    private fun pedirPermiso(version: String) {
        // Shown at most once per instance, and never before Android O, where the settings screen
        // below does not exist.
        if (pidioPermiso || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        pidioPermiso = true
        // Only the menu path in the message differs by manufacturer; the same settings intent is
        // launched on every device.
        val recorrido = if (Build.MANUFACTURER.equals("Amazon", ignoreCase = true)) {
            "Opciones para desarrolladores → Instalar apps desconocidas"
        } else {
            "Apps → Seguridad y restricciones → Fuentes desconocidas"
        }
        aviso("Hay una versión nueva ($version). Para que se instale sola: " +
            "$recorrido → activá ${nombreApp()}, y volvé a la app.")
        // If no activity handles the settings intent, the failure is only logged; the toast with
        // the manual path has already been shown.
        try {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
        } catch (e: Exception) {
            Log.w(TAG, "no se pudo abrir el ajuste de apps desconocidas", e)
        }
    }

    /**
     * Reads the whole response body as text. An HTTP error status makes inputStream throw, and
     * revisar() catches it.
     */
    private fun leer(url: String): String {
        val conexion = URL(url).openConnection() as HttpURLConnection
        conexion.setRequestProperty("Accept", "application/vnd.github+json")
        conexion.connectTimeout = 10_000
        conexion.readTimeout = 10_000
        try {
            return conexion.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conexion.disconnect()
        }
    }

    private fun bajar(url: String, destino: File, progreso: (Long, Long) -> Unit) {
        val direccion = URL(url)
        // Any URL that is not https is rejected before a connection is opened.
        if (!direccion.protocol.equals("https", ignoreCase = true)) {
            throw IllegalStateException("dirección de descarga sin https: $url")
        }
        val conexion = direccion.openConnection() as HttpURLConnection
        conexion.connectTimeout = 15_000
        conexion.readTimeout = 30_000
        try {
            if (conexion.responseCode !in 200..299) {
                throw IllegalStateException("HTTP ${conexion.responseCode} al bajar $url")
            }
            // -1 when the server sends no length. The progress callback handles that case.
            val total = conexion.contentLengthLong
            var hechos = 0L
            var ultimoAviso = 0L
            conexion.inputStream.use { entrada ->
                destino.outputStream().use { salida ->
                    val buffer = ByteArray(64 * 1024)
                    // Cancellation is checked before each read, so it takes effect after at most
                    // one more buffer of up to 64 KB.
                    while (!cancelado) {
                        val leido = entrada.read(buffer)
                        if (leido < 0) break
                        salida.write(buffer, 0, leido)
                        hechos += leido
                        val ahora = SystemClock.elapsedRealtime()
                        // Progress is reported at most about every 300 ms. The first chunk reports
                        // at once because ultimoAviso starts at 0.
                        if (ahora - ultimoAviso > 300) {
                            ultimoAviso = ahora
                            progreso(hechos, total)
                        }
                    }
                }
            }
            if (!cancelado) progreso(hechos, total) // dejar la barra en 100 %
        } finally {
            conexion.disconnect()
        }
        // A cancelled download returns with a partial file; bajarConProgreso() deletes it.
        if (cancelado) return
        Log.i(TAG, "bajada la actualización: ${destino.length()} bytes")
    }

    private fun instalar(apk: File) {
        val installer = activity.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // La sesión solo acepta una APK de este mismo paquete, así rige la
        // regla de misma firma del sistema sobre la versión instalada.
        params.setAppPackageName(activity.packageName)
        // The session id also serves as the PendingIntent request code, so each session gets its
        // own PendingIntent.
        val sesion = installer.createSession(params)
        try {
            installer.openSession(sesion).use { open ->
                open.openWrite("base.apk", 0, apk.length()).use { out ->
                    apk.inputStream().use { it.copyTo(out) }
                    // Flushes the written bytes to the session before commit.
                    open.fsync(out)
                }
                val intencion = Intent(ACCION_RESULTADO).setPackage(activity.packageName)
                val pendiente = PendingIntent.getBroadcast(
                    activity, sesion, intencion,
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // On Android S and later the flag has to be given explicitly; mutability
                        // lets the system add the status extras to the broadcast.
                        PendingIntent.FLAG_MUTABLE
                    } else {
                        0
                    },
                )
                // Commit returns at once. The outcome arrives later as an ACCION_RESULTADO
                // broadcast handled by resultado.
                open.commit(pendiente.intentSender)
            }
        } catch (e: Exception) {
            // Si escribir o confirmar falla, la sesión no queda ocupada en el sistema.
            installer.abandonSession(sesion)
            // Rethrown so bajarConProgreso() closes the dialog and shows the error.
            throw e
        } finally {
            // The cached file is deleted whether commit succeeds or throws: after a commit the
            // session holds its own copy of the bytes, and after a failure it was abandoned.
            apk.delete()
        }
    }

    // Resultado de la sesión de instalación. Con PENDING_USER_ACTION llega el
    // Intent de confirmación del sistema, que se lanza desde acá.
    private val resultado = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // A broadcast without a status extra is treated as a failure.
            when (val estado = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                PackageInstaller.STATUS_SUCCESS -> {
                    Log.i(TAG, "actualización instalada")
                }
                PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                    cerrarVentana() // el instalador toma la pantalla: la ventana sobra
                    @Suppress("DEPRECATION")
                    val confirmador = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                    confirmador?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    confirmador?.let { activity.startActivity(it) }
                }
                else -> {
                    cerrarVentana()
                    trabajando = false
                    val mensaje = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    Log.w(TAG, "no se instaló la actualización ($estado): $mensaje")
                    // Instalación abortada: no se le avisa al usuario.
                    if (estado != PackageInstaller.STATUS_FAILURE_ABORTED) {
                        aviso("No se pudo instalar la actualización: $mensaje")
                    }
                }
            }
        }
    }

    private fun cerrarVentana() {
        // Safe to call more than once. After the first call the reference is null.
        ventanaDescarga?.takeIf { it.isShowing }?.dismiss()
        ventanaDescarga = null
    }

    /**
     * Must be called before an installation is committed, or its result broadcast is not received.
     */
    fun registrar() {
        ContextCompat.registerReceiver(
            activity, resultado, IntentFilter(ACCION_RESULTADO), ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Unregistering twice makes the system throw IllegalArgumentException, which is ignored here.
     */
    fun desregistrar() {
        try {
            activity.unregisterReceiver(resultado)
        } catch (_: IllegalArgumentException) {
            // Ya estaba desregistrado.
        }
    }

    private fun aviso(texto: String) {
        Toast.makeText(activity, texto, Toast.LENGTH_LONG).show()
    }
}
