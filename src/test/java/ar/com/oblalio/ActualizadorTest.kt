/*
 * Exercises the in-app updater end to end under Robolectric. A local HTTP server answers the
 * latest-release query and the APK download, and a URL handler factory sends every https URL to
 * that server. Each test publishes a release with publicar and launches MainActivity with abrir.
 * It then pumps the main looper with esperar while the updater's worker threads fetch, and checks
 * dialogs, started activities, toasts and log lines. SesionGuardada shadows the installer session
 * so the written bytes and the commit can be inspected, and resultado plays the installer's status
 * back as a broadcast.
 */
package ar.com.oblalio

import android.app.AlertDialog
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowPackageInstaller
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler

/** Sesión de instalación que guarda lo que se le escribe y deja que la prueba mande el resultado. */
@Implements(PackageInstaller.Session::class)
class SesionGuardada : ShadowPackageInstaller.ShadowSession() {
	/**
	 * Every session hands out the same buffer whatever the name, offset or length, so the test
	 * sees all bytes the updater writes.
	 */
	@Implementation
	override fun openWrite(name: String, offsetBytes: Long, lengthBytes: Long): OutputStream = escrito

	/**
	 * The receiver is never called here; the test delivers the status itself through resultado
	 * once it sees this flag.
	 */
	@Implementation
	override fun commit(statusReceiver: IntentSender) {
		comprometida = true
	}

	/**
	 * The state is static so the test can reach it without a handle on the shadow instance;
	 * limpiar resets it before each test.
	 */
	companion object {
		val escrito = ByteArrayOutputStream()
		/**
		 * Volatile because the updater's thread sets it while the test thread polls it inside
		 * esperar.
		 */
		@Volatile var comprometida = false
	}
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [SesionGuardada::class])
class ActualizadorTest {
	companion object {
		private const val API = "/repos/usuario-ejemplo/flixer-tv-apks/releases/latest"
		private const val APK = "/usuario-ejemplo/flixer-tv-apks/releases/download/v17/flixer.apk"

		/** Lo que contesta el servidor a cada ruta: código y cuerpo. */
		private val respuestas = mutableMapOf<String, Pair<Int, ByteArray>>()
		private lateinit var servidor: HttpServer

		@BeforeClass @JvmStatic
		fun servirGitHubEnEstaMaquina() {
			// Port 0 lets the system pick a free port, read back after start for the redirecting
			// handler.
			servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
			servidor.createContext("/") { intercambio ->
				val (codigo, cuerpo) = respuestas[intercambio.requestURI.path] ?: (404 to ByteArray(0))
				// For this JDK server a length of -1 means no body, while 0 would mean chunked, so
				// an empty body is sent as -1.
				intercambio.sendResponseHeaders(codigo, if (cuerpo.isEmpty()) -1 else cuerpo.size.toLong())
				intercambio.responseBody.use { it.write(cuerpo) }
			}
			servidor.start()
			// Las direcciones https de GitHub van a este servidor, por http en 127.0.0.1.
			val puerto = servidor.address.port
			// The factory can be installed only once per JVM, and a second call throws, which is
			// why it is set up once per class. Returning null for other protocols keeps their
			// default handlers.
			URL.setURLStreamHandlerFactory { protocolo ->
				if (protocolo != "https") null else object : URLStreamHandler() {
					// u.file keeps path and query but drops the host, so any https host maps to
					// the same local server over plain http.
					override fun openConnection(u: URL) = URL("http", "127.0.0.1", puerto, u.file).openConnection()
				}
			}
		}

		@AfterClass @JvmStatic
		fun pararServidor() = servidor.stop(0)
	}

	/**
	 * A varying byte pattern, so assertArrayEquals also catches dropped, repeated or reordered
	 * chunks.
	 */
	private val apk = ByteArray(200_000) { (it % 251).toByte() }
	private lateinit var controlador: ActivityController<MainActivity>

	@Before
	fun limpiar() {
		// The map and the session state are static, so without this a test would see the previous
		// test's release or bytes.
		respuestas.clear()
		SesionGuardada.escrito.reset()
		SesionGuardada.comprometida = false
	}

	private fun publicar(tag: String) {
		// A second asset is listed first and its URL is never served; the first test only passes
		// if the updater downloads the flixer.apk entry.
		respuestas[API] = 200 to """
			{"tag_name": "$tag", "name": "$tag", "assets": [
			  {"name": "cuevana.apk", "browser_download_url": "https://github.com/otro.apk"},
			  {"name": "flixer.apk", "browser_download_url": "https://github.com$APK"}
			]}
		""".toByteArray()
	}

	private fun abrir(puedeInstalar: Boolean): MainActivity {
		// Set before launch because the tests expect the first update check to run as soon as the
		// activity opens.
		shadowOf(RuntimeEnvironment.getApplication().packageManager).setCanRequestPackageInstalls(puedeInstalar)
		controlador = lanzarApp()
		return controlador.get()
	}

	/** Corre el looper principal mientras los hilos trabajan, hasta que se cumpla [condicion]. */
	private fun esperar(condicion: () -> Boolean) {
		// Ten seconds of wall time; fail throws, which ends the loop.
		val limite = System.currentTimeMillis() + 10_000
		while (!condicion()) {
			if (System.currentTimeMillis() > limite) fail("no pasó a tiempo")
			// Idling runs callbacks posted to the main thread, such as the dialog shown after the
			// background check; the sleep gives worker threads time to run.
			ShadowLooper.idleMainLooper()
			Thread.sleep(10)
		}
		// One more pass flushes work posted in the same turn in which the condition became true.
		ShadowLooper.idleMainLooper()
	}

	/**
	 * The tests read one such line per update check: one after launch, and two after a pause and
	 * resume.
	 */
	private fun revisiones() = ShadowLog.getLogsForTag("OblaLio").count { it.msg.startsWith("versión instalada") }

	/**
	 * Stands in for the installer's callback to the commit receiver; setPackage keeps the
	 * broadcast inside the app, and idling delivers it before the caller asserts.
	 */
	private fun resultado(estado: Int, extras: Intent.() -> Unit) {
		val app = RuntimeEnvironment.getApplication()
		app.sendBroadcast(
			Intent("ar.com.oblalio.RESULTADO_ACTUALIZACION").setPackage(app.packageName)
				.putExtra(PackageInstaller.EXTRA_STATUS, estado).apply(extras)
		)
		ShadowLooper.idleMainLooper()
	}

	@Test
	fun unaVersionNuevaSeBajaSeInstalaYAtiendeElResultado() {
		publicar("v17")
		respuestas[APK] = 200 to apk
		val activity = abrir(puedeInstalar = true)
		esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
		val pregunta = ShadowAlertDialog.getLatestAlertDialog()
		assertEquals("Hay una versión nueva", shadowOf(pregunta).title)

		pregunta.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		// The commit flag is the signal that the APK was fully written, so the buffer is compared
		// right after it.
		esperar { SesionGuardada.comprometida }
		val ventana = ShadowAlertDialog.getLatestAlertDialog()
		assertEquals("Preparando la instalación", shadowOf(ventana).title)
		assertArrayEquals(apk, SesionGuardada.escrito.toByteArray())
		val sesion = activity.packageManager.packageInstaller.allSessions.single()
		assertEquals("ar.com.oblalio", sesion.appPackageName)

		val confirmar = Intent("android.content.pm.action.CONFIRM_INSTALL")
		// A pending user action carries the confirm intent in EXTRA_INTENT; the test expects it
		// started and the progress window closed.
		resultado(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirmar) }
		val abierta = shadowOf(activity).nextStartedActivity
		assertEquals(confirmar.action, abierta.action)
		assertTrue(abierta.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
		assertFalse(ventana.isShowing)

		resultado(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "firma distinta") }
		assertEquals("No se pudo instalar la actualización: firma distinta", ShadowToast.getTextOfLatestToast())
	}

	@Test
	fun sinPermisoAbreElAjusteDeAppsDesconocidasUnaSolaVez() {
		publicar("v17")
		val activity = abrir(puedeInstalar = false)
		esperar { shadowOf(activity).peekNextStartedActivity() != null }
		val ajuste = shadowOf(activity).nextStartedActivity
		assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajuste.action)
		assertEquals("package:ar.com.oblalio", ajuste.dataString)

		// La revisión siguiente vuelve a consultar, pero no abre el ajuste otra vez.
		controlador.pause().resume()
		esperar { revisiones() == 2 }
		// The pause gives late work from the second check time to post, so the null checks below
		// are meaningful.
		Thread.sleep(200)
		ShadowLooper.idleMainLooper()
		assertNull(shadowOf(activity).nextStartedActivity)
		assertNull(ShadowAlertDialog.getLatestAlertDialog())
	}

	@Test
	fun unaVersionQueNoEsMasNuevaNoMuestraNada() {
		// The log line shows tag v16 read as 16 and equal to the installed version, so nothing is
		// offered.
		publicar("v16")
		val activity = abrir(puedeInstalar = true)
		esperar { revisiones() == 1 }
		Thread.sleep(200)
		ShadowLooper.idleMainLooper()
		assertTrue(ShadowLog.getLogsForTag("OblaLio").any { it.msg.startsWith("versión instalada 16, publicada 16") })
		assertNull(ShadowAlertDialog.getLatestAlertDialog())
		assertNull(shadowOf(activity).nextStartedActivity)
	}

	@Test
	fun unaDescargaFallidaCierraLaVentanaYAvisa() {
		publicar("v17")
		// No APK is published, so the download gets the server's 404; the test expects a toast,
		// the progress window closed and no commit.
		abrir(puedeInstalar = true)
		esperar { ShadowAlertDialog.getLatestAlertDialog() != null }
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		esperar { ShadowToast.getTextOfLatestToast() != null }
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("No se pudo bajar la actualización"))
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
		assertFalse(SesionGuardada.comprometida)
	}
}
