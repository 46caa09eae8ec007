/*
 * Checks how MainActivity wires its WebView: the first host and its SiteGuard, the document-start
 * scripts, and host fallback on errors or on a slow load. It also covers player failures passed to
 * the page, the back key, media keys sent as JavaScript, taps requested from the console, and
 * fullscreen custom views. Each test uses the activity launched in the field initializers. tecla
 * sends a down and up pair and idles the looper so posted work runs before the asserts.
 */
package ar.com.oblalio

import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.util.ReflectionHelpers
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
	private val activity = lanzarApp().get()
	private val webView = activity.vistaWeb()
	private val raiz = webView.parent as ViewGroup
	/**
	 * A getter rather than a stored value, so each access sees whatever client is installed on the
	 * WebView at that moment.
	 */
	private val guard get() = shadowOf(webView).webViewClient as SiteGuard

	private fun tecla(codigo: Int) {
		activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, codigo))
		activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, codigo))
		ShadowLooper.idleMainLooper()
	}

	@Test
	fun abreElPrimerHostConSuFiltroYPreparaLaPagina() {
		assertEquals("https://flixer.gd/", shadowOf(webView).lastLoadedUrl)
		assertEquals("flixer.gd", guard.siteHost)
		assertTrue(webView.settings.javaScriptEnabled)
		val scripts = WebViewCompat.documentStartScripts(webView)
		// Two scripts in this order, with the marker list filled as an empty array, each for every
		// origin.
		assertEquals(listOf(MEDIA_RELAY_JS, BLOCKED_PLAYER_JS.replace("__MARKERS__", "[]")), scripts.map { it.first })
		assertTrue(scripts.all { it.second == setOf("*") })

		// The shadow then runs the client's page callbacks on the next load, so loadUrl leads to
		// the prepare script being evaluated.
		shadowOf(webView).performSuccessfulPageLoadClientCallbacks()
		webView.loadUrl("https://flixer.gd/")
		ShadowLooper.idleMainLooper()
		assertEquals(SiteProfile.prepareJs, shadowOf(webView).lastEvaluatedJavascript)
	}

	@Test
	fun pasaAlSiguienteHostCuandoElActualNoAnda() {
		val error = object : WebResourceError() {
			override fun getErrorCode() = -2
			override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
		}
		guard.onReceivedError(webView, pedido("https://flixer.gd/"), error)
		assertEquals("https://flixer.cx/", shadowOf(webView).lastLoadedUrl)
		// After failover the known hosts hold only the new host.
		assertEquals(setOf("flixer.cx"), guard.knownHosts)

		val caida = WebResourceResponse("text/html", "utf-8", 503, "Service Unavailable", emptyMap(), null)
		guard.onReceivedHttpError(webView, pedido("https://flixer.cx/"), caida)
		assertEquals("https://flixer.su/", shadowOf(webView).lastLoadedUrl)

		guard.onPageStarted(webView, "https://flixer.su/", null)
		// At 19 seconds after page start the host is unchanged; at 20 seconds the load counts as
		// stalled and the next host is loaded.
		ShadowLooper.idleMainLooper(19, TimeUnit.SECONDS)
		assertEquals("https://flixer.su/", shadowOf(webView).lastLoadedUrl)
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
		assertEquals("https://flixor.ru/", shadowOf(webView).lastLoadedUrl)

		// Después del último host no se prueba nada más.
		val ultimo = guard
		// There is no host after this one, so the error leaves the same client in place.
		ultimo.onReceivedError(webView, pedido("https://flixor.ru/"), error)
		assertSame(ultimo, guard)
	}

	@Test
	fun unReproductorQueNoCargaLeLlegaALaPagina() {
		// Host and detail are quoted into a call guarded by a check on the hook, so a page without
		// the hook is left alone.
		guard.onPlayerFrameFailed!!.invoke("player.example", "-6 net::ERR_CONNECTION_REFUSED")
		assertEquals(
			"if (window.__ftvSourceBlocked) window.__ftvSourceBlocked(\"player.example\", \"-6 net::ERR_CONNECTION_REFUSED\");",
			shadowOf(webView).lastEvaluatedJavascript,
		)
	}

	@Test
	fun atrasEnLaPortadaPreguntaYEnOtraPaginaVuelveALaAnteriorDistinta() {
		shadowOf(webView).pushEntryToHistory("https://flixer.gd/")
		tecla(KeyEvent.KEYCODE_BACK)
		assertEquals("¿Salir de OblaLio?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
		ShadowAlertDialog.getLatestAlertDialog().dismiss()
		ShadowAlertDialog.reset()

		shadowOf(webView).pushEntryToHistory("https://flixer.gd/movie/1")
		// Back from the fragment entry skips /movie/1 as the same page and lands on the home page,
		// with no exit question.
		shadowOf(webView).pushEntryToHistory("https://flixer.gd/movie/1/#reproductor")
		tecla(KeyEvent.KEYCODE_BACK)
		assertEquals("https://flixer.gd/", webView.url)
		assertNull(ShadowAlertDialog.getLatestAlertDialog())
	}

	@Test
	fun lasTeclasMultimediaVanAlVideoDeLaPagina() {
		// Each media key becomes one guarded __ftvMedia call with its action word.
		val acciones = mapOf(
			KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "toggle",
			KeyEvent.KEYCODE_MEDIA_PLAY to "tocar",
			KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
			KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "forward",
			KeyEvent.KEYCODE_MEDIA_REWIND to "rewind",
		)
		for ((codigo, accion) in acciones) {
			tecla(codigo)
			assertEquals("window.__ftvMedia && window.__ftvMedia('$accion');", shadowOf(webView).lastEvaluatedJavascript)
		}
	}

	@Test
	fun unPedidoDeToqueTocaElPuntoEscalado() {
		// La WebView de Robolectric no toma el tamaño de layout(): se le da el ancho a mano.
		ReflectionHelpers.setField(webView, "mRight", 1920)
		val toques = mutableListOf<Triple<Int, Float, Float>>()
		webView.setOnTouchListener { _, e -> toques += Triple(e.action, e.x, e.y); true }
		val chrome = shadowOf(webView).webChromeClient
		// With width 1920 and a third number of 960, x and y are scaled by 1920/960 = 2, so
		// 480,270 becomes 960,540, sent as a down and then an up.
		chrome.onConsoleMessage(ConsoleMessage("[OblaLio] tocar 480 270 960", "", 0, ConsoleMessage.MessageLevel.LOG))
		assertEquals(
			listOf(Triple(MotionEvent.ACTION_DOWN, 960f, 540f), Triple(MotionEvent.ACTION_UP, 960f, 540f)),
			toques,
		)
		// Console messages that are not a tap request are not consumed.
		assertFalse(chrome.onConsoleMessage(ConsoleMessage("[OblaLio] otra cosa", "", 0, ConsoleMessage.MessageLevel.LOG)))
	}

	@Test
	fun laPantallaCompletaSeMuestraEncimaYAtrasLaCierra() {
		val video = View(activity)
		var avisada = false
		shadowOf(webView).webChromeClient.onShowCustomView(video, WebChromeClient.CustomViewCallback { avisada = true })
		// The custom view is added as the root's last child at full width, so it draws over the
		// WebView.
		assertSame(video, raiz.getChildAt(raiz.childCount - 1))
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, video.layoutParams.width)

		// Back closes the fullscreen view and calls its callback instead of asking to exit.
		tecla(KeyEvent.KEYCODE_BACK)
		assertNull(video.parent)
		assertTrue(avisada)
		assertNull(ShadowAlertDialog.getLatestAlertDialog())
	}
}
