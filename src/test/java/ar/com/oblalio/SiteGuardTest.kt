/*
 * Exercises SiteGuard with four setups: the app's own client taken from the launched WebView, one
 * with a fixed player host, one that learns player hosts, and one with strict player scripts.
 * navega turns shouldOverrideUrlLoading into whether the WebView may load the URL. bloquea runs
 * shouldInterceptRequest and checks that every block is an empty 204. The tests cover navigation,
 * blocking by Sec-Fetch-Dest, Accept and Referer, error callbacks for main and player frames, and
 * use from several threads at once.
 */
package ar.com.oblalio

import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.ConcurrentLinkedQueue
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class SiteGuardTest {
	private val webView = lanzarApp().get().vistaWeb()
	/** El filtro que instala la app: flixer.gd, sin reproductores ni aprendizaje. */
	private val app = shadowOf(webView).webViewClient as SiteGuard
	private val conReproductor = SiteGuard("flixer.gd", listOf("player.tv"))
	private val queAprende = SiteGuard("flixer.gd", emptyList(), subdomainFramesArePlayers = true)
	private val estricto = SiteGuard("flixer.gd", listOf("player.tv"), strictPlayerScripts = true)

	private fun SiteGuard.navega(url: String, principal: Boolean = true, redireccion: Boolean = false) =
		!shouldOverrideUrlLoading(webView, pedido(url, principal, redireccion))

	/** ¿Se bloquea el subrecurso? Un bloqueo es siempre un 204 vacío. */
	private fun SiteGuard.bloquea(url: String, principal: Boolean = false, vararg encabezados: Pair<String, String>): Boolean {
		// A null response means the WebView fetches the resource itself.
		val respuesta = shouldInterceptRequest(webView, pedido(url, principal, encabezados = mapOf(*encabezados)))
			?: return false
		assertEquals(204, respuesta.statusCode)
		// A read of -1 proves the body is empty.
		assertEquals(-1, respuesta.data.read())
		return true
	}

	@Test
	fun navegacion() {
		// Non-web schemes are never loaded in the WebView.
		assertFalse(app.navega("intent://abrir#Intent;scheme=app;end"))
		assertFalse(app.navega("market://details?id=otra.app"))
		assertTrue(app.navega("https://flixer.gd/movie/1"))
		// A subdomain of the site is accepted and becomes the new site host.
		assertTrue(app.navega("https://www.flixer.gd/"))
		assertEquals("www.flixer.gd", app.siteHost)
		assertFalse(app.navega("https://anuncios.com/"))
		// An unrelated host is refused even as a subframe redirect.
		assertFalse(app.navega("https://anuncios.com/", principal = false, redireccion = true))

		// El sitio se muda por redirección: se sigue y desde ahí es propio.
		assertTrue(app.navega("https://flixer.nuevo/", redireccion = true))
		assertEquals("flixer.nuevo", app.siteHost)
		assertTrue(app.isFirstParty("cdn.flixer.nuevo"))
		assertTrue(app.navega("https://flixer.nuevo/movie/2"))

		// Player hosts and their subdomains may load in frames, but not in the main frame.
		assertTrue(conReproductor.navega("https://embed.player.tv/e/1", principal = false))
		assertFalse(conReproductor.navega("https://player.tv/e/1"))

		// The learning guard takes a frame redirect to an unknown host as a player, so a later
		// frame to that host is allowed.
		assertTrue(queAprende.navega("https://nuevo.tv/e/1", principal = false, redireccion = true))
		assertTrue(queAprende.navega("https://nuevo.tv/e/2", principal = false))
	}

	@Test
	fun pedidos() {
		assertFalse(app.bloquea("https://flixer.gd/app.js", false, "Sec-Fetch-Dest" to "script"))
		for (destino in listOf("script", "iframe", "worker")) {
			// The header name is matched in any case; scripts, frames and workers from third
			// parties are blocked.
			assertTrue(app.bloquea("https://anuncios.com/x", false, "sec-fetch-dest" to destino))
		}
		assertFalse(app.bloquea("https://anuncios.com/x.png", false, "Sec-Fetch-Dest" to "image"))
		// Sin Sec-Fetch-Dest: el HTML de un subframe se bloquea, el resto pasa.
		assertTrue(app.bloquea("https://anuncios.com/", false, "Accept" to "text/html,*/*"))
		assertFalse(app.bloquea("https://anuncios.com/", true, "Accept" to "text/html,*/*"))
		assertFalse(app.bloquea("https://anuncios.com/x.png", false, "Accept" to "image/png"))

		// Lo que pide o sirve un reproductor pasa.
		assertFalse(conReproductor.bloquea("https://player.tv/p.js", false, "Sec-Fetch-Dest" to "script"))
		// A Referer from the player lets a third-party script through.
		assertFalse(conReproductor.bloquea("https://stats.com/s.js", false, "Sec-Fetch-Dest" to "script", "Referer" to "https://player.tv/e/1"))

		// Se aprende del Referer, pero nunca un CDN de librerías.
		assertFalse(queAprende.bloquea("https://api.com/v.m3u8", false, "Referer" to "https://nuevo.tv/e/1"))
		assertTrue(queAprende.navega("https://nuevo.tv/e/1", principal = false))
		queAprende.bloquea("https://api.com/x.js", false, "Referer" to "https://cdn.jsdelivr.net/npm/x")
		assertFalse(queAprende.navega("https://cdn.jsdelivr.net/", principal = false))
		// Y de los frames que embebe un subdominio del sitio, no uno de sus hosts.
		assertFalse(queAprende.bloquea("https://embed.tv/e/1", false, "Sec-Fetch-Dest" to "iframe", "Referer" to "https://ver.flixer.gd/"))
		assertTrue(queAprende.navega("https://embed.tv/e/2", principal = false))
		assertTrue(queAprende.bloquea("https://otro.tv/e/1", false, "Sec-Fetch-Dest" to "iframe", "Referer" to "https://flixer.gd/"))
		// El aprendizaje está apagado en la app.
		app.bloquea("https://api.com/v.m3u8", false, "Referer" to "https://nuevo.tv/e/1")
		assertFalse(app.navega("https://nuevo.tv/e/1", principal = false))

		// Scripts estrictos: el reproductor no trae scripts de terceros, salvo de un CDN de librerías.
		val delReproductor = "Referer" to "https://player.tv/e/1"
		// With strict scripts, a third-party script from the player is blocked unless it comes
		// from a library CDN.
		assertTrue(estricto.bloquea("https://stats.com/s.js", false, "Sec-Fetch-Dest" to "script", delReproductor))
		assertFalse(estricto.bloquea("https://cdn.jsdelivr.net/hls.js", false, "Sec-Fetch-Dest" to "script", delReproductor))
	}

	@Test
	fun errores() {
		val caidas = mutableListOf<String>()
		val reproductores = mutableListOf<Pair<String, String>>()
		for (guard in listOf(app, conReproductor)) {
			// Both guards report into the same lists, so the counts below also show which guard
			// reported nothing.
			guard.onMainFrameFailed = { url, detalle -> caidas += "$url $detalle" }
			guard.onPlayerFrameFailed = { host, detalle -> reproductores += host to detalle }
		}
		val error = object : WebResourceError() {
			override fun getErrorCode() = -6
			override fun getDescription() = "net::ERR_CONNECTION_REFUSED"
		}
		fun http(codigo: Int) = WebResourceResponse("text/html", "utf-8", codigo, "x", emptyMap(), null)

		app.onReceivedError(webView, pedido("https://flixer.gd/"), error)
		app.onReceivedHttpError(webView, pedido("https://flixer.gd/"), http(502))
		app.onReceivedHttpError(webView, pedido("https://flixer.gd/"), http(404))
		app.onReceivedHttpError(webView, pedido("https://flixer.gd/x.js", principal = false), http(500))
		// Only main-frame failures are reported: the network error and the 502, but not the 404 or
		// the subresource 500.
		assertEquals(listOf("https://flixer.gd/ -6 net::ERR_CONNECTION_REFUSED", "https://flixer.gd/ HTTP 502"), caidas)

		val html = mapOf("Accept" to "text/html")
		conReproductor.onReceivedError(webView, pedido("https://player.tv/e/1", false, encabezados = html), error)
		conReproductor.onReceivedError(webView, pedido("https://player.tv/poster.jpg", false, encabezados = mapOf("Accept" to "image/*")), error)
		conReproductor.onReceivedError(webView, pedido("https://anuncios.com/", false, encabezados = html), error)
		// Only the player's HTML frame is reported; its image and a non-player frame are not, and
		// caidas stays at two.
		assertEquals(listOf("player.tv" to "-6 net::ERR_CONNECTION_REFUSED"), reproductores)
		assertEquals(2, caidas.size)
	}

	@Test
	fun hilos() {
		// La WebView pide los subrecursos desde sus hilos mientras el sitio se muda y se aprenden reproductores.
		val fallas = ConcurrentLinkedQueue<Throwable>()
		// Three threads run 2000 rounds each: one learns players through Referer, one moves the
		// site by redirects, and one checks that scripts stay blocked.
		val hilos = (0 until 3).map { n ->
			thread {
				try {
					for (i in 0 until 2000) when (n) {
						0 -> queAprende.bloquea("https://api.com/v$i.m3u8", false, "Referer" to "https://r$i.tv/")
						1 -> queAprende.navega("https://sitio$i.tv/", redireccion = true)
						else -> assertTrue(queAprende.bloquea("https://otro$i.tv/x.js", false, "Sec-Fetch-Dest" to "script"))
					}
				} catch (e: Throwable) {
					// An assertion thrown in a worker thread would not fail the test, so it is
					// collected and checked after the joins.
					fallas += e
				}
			}
		}
		hilos.forEach { it.join() }
		assertEquals(emptyList<Throwable>(), fallas.toList())
		// The last learned player and the last site host remain in effect once all threads are
		// done.
		assertTrue(queAprende.navega("https://r1999.tv/e/1", principal = false))
		assertTrue(queAprende.isFirstParty("sitio1999.tv"))
	}
}
