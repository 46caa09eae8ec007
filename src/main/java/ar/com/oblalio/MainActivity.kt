/*
 * Wraps the site in a full-screen WebView that tries each host from the profile in order. A new
 * SiteGuard is installed per host, and a single timeout runnable advances to the next host when a
 * main-frame load stalls or fails. Before the first load, the three scripts are registered to run
 * at document start in every frame, where they talk to each other through postMessage. They reach
 * the app in one way only: a console line that matches PEDIDO_TOQUE, which the app turns into a
 * real touch on the WebView. The app reaches them through evaluateJavascript calls for remote
 * media keys and for blocked-player reports. The back key first closes any custom full-screen
 * view, then walks the history, and otherwise asks before leaving.
 */
package ar.com.oblalio

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject

/**
 * This is how long a main-frame load may run between SiteGuard's start and finish callbacks before
 * probarSiguienteHost gives up on the current host.
 */
private const val LOAD_TIMEOUT_MS = 20000L

// Pide pantalla completa cuando arranca un video en un iframe (subiendo al padre
// si el permiso del iframe no alcanza) y, mientras dura, lleva el scroll a 0 y
// encuadra el video en el viewport.
internal val AUTO_FULLSCREEN_JS = """
(function () {
  // Pedir pantalla completa a un padre: el iframe que contiene al que pide
  // va a pantalla completa desde el documento de arriba. Hace falta cuando
  // el permiso del iframe no alcanza al documento (el sitio escribe
  // `allow="fullscreen"` sin origen, que vale solo para el origen del `src`,
  // y el reproductor redirige a otro dominio: "Disallowed by permissions
  // policy"). El clic en el iframe activa también a los ancestros, así que
  // el padre tiene el gesto que la pantalla completa exige.
  var pedirAlPadre = function () {
    try { window.parent.postMessage({ __ftv: 'fullscreenFrame' }, '*'); } catch (e) {}
  };
  var pedir = function () {
    if (document.fullscreenElement) return;
    var el = document.documentElement;
    if (!el || !el.requestFullscreen) return;
    el.requestFullscreen().catch(function (e) {
      console.log('[OblaLio] pantalla completa rechazada en ' + location.host + ': ' + e);
      if (window !== window.top && /permissions policy/i.test(String(e))) pedirAlPadre();
    });
  };
  if (window !== window.top) {
    document.addEventListener('play', function (e) {
      if (e.target && e.target.tagName === 'VIDEO') setTimeout(pedir, 0);
    }, true);
    // Si el video arrancó solo (sin gesto, la pantalla completa se rechazó),
    // el primer clic sobre el reproductor ya reproduciendo la pide.
    document.addEventListener('click', function () {
      var v = document.querySelector('video');
      if (v && !v.paused && v.currentTime > 0 && !document.fullscreenElement) setTimeout(pedir, 0);
    }, true);
  }
  // Un hijo que no pudo: se pone a pantalla completa el iframe que lo
  // contiene; si acá tampoco se puede, se sube un nivel más.
  window.addEventListener('message', function (e) {
    var d = e.data;
    if (!d || d.__ftv !== 'fullscreenFrame' || document.fullscreenElement) return;
    var marcos = document.querySelectorAll('iframe'), marco = null;
    for (var i = 0; i < marcos.length; i++) { if (marcos[i].contentWindow === e.source) { marco = marcos[i]; break; } }
    if (!marco || !marco.requestFullscreen) { if (window !== window.top) pedirAlPadre(); return; }
    marco.requestFullscreen().then(function () {
      var rm = marco.getBoundingClientRect(), cs = getComputedStyle(marco);
      console.log('[OblaLio] iframe a pantalla completa desde ' + location.host + ': rect ' + Math.round(rm.left) + ',' + Math.round(rm.top) + ' ' + Math.round(rm.width) + 'x' + Math.round(rm.height) + ' viewport ' + window.innerWidth + 'x' + window.innerHeight + ' transform=' + cs.transform + ' margin=' + cs.marginTop + ' top=' + cs.top + ' pos=' + cs.position + ' clip=' + cs.clipPath);
      // El documento del hijo no se entera (la pantalla completa la tiene
      // el iframe, acá): que resetee su scroll igual que si fuera propia.
      try { e.source.postMessage({ __ftv: 'fullscreenOn' }, '*'); } catch (err) {}
    }).catch(function (err) {
      console.log('[OblaLio] pantalla completa del iframe rechazada en ' + location.host + ': ' + err);
      if (window !== window.top) pedirAlPadre();
    });
  });
  // Lo que va a pantalla completa (el documento del reproductor, o un
  // contenedor de la página principal si el sitio tiene botón propio) queda
  // corrido si su documento estaba desplazado: capa a y=-126 y franja negra
  // abajo, visto el 21/9/2026. Al entrar vuelve a 0 y el scroll queda
  // bloqueado hasta salir. En todos los frames, también el principal.
  var overflowAntes = null, ventanaAntes = null, videoFijado = null, estiloAntes = '';
  // Un reproductor con caja de otra proporción (streamxhd: 4:3 centrada en
  // el viewport, el video 16:9 en el medio) queda en pantalla completa con
  // 181 px cortados arriba y una banda negra abajo. Si el video no coincide
  // con el viewport, se lo fija al viewport mientras dure.
  var ajustarVideo = function () {
    // El video que importa: el que reproduce, o el más grande (el del
    // anuncio previo suele quedar en el DOM con 0x0).
    var todos = document.querySelectorAll('video'), v = null, area = -1, resumen = [];
    for (var i = 0; i < todos.length; i++) {
      var c = todos[i], rc = c.getBoundingClientRect(), a = rc.width * rc.height;
      resumen.push(Math.round(rc.left) + ',' + Math.round(rc.top) + ' ' + Math.round(rc.width) + 'x' + Math.round(rc.height) + ' paused=' + c.paused + ' t=' + Math.round(c.currentTime) + ' natural=' + c.videoWidth + 'x' + c.videoHeight + ' fit=' + getComputedStyle(c).objectFit + ' src=' + (c.currentSrc || '').slice(0, 30));
      if (!c.paused && c.currentTime > 0) { v = c; break; }
      if (a > area && a > 0) { area = a; v = c; }
    }
    if (!v) return;
    console.log('[OblaLio] videos en ' + location.host + ' (viewport ' + window.innerWidth + 'x' + window.innerHeight + '): ' + resumen.join(' | '));
    var r = v.getBoundingClientRect();
    var mal = Math.abs(r.top) > 2 || Math.abs(r.left) > 2 || Math.abs(r.width - window.innerWidth) > 2 || Math.abs(r.height - window.innerHeight) > 2;
    if (!mal) {
      // Encaja, pero con `object-fit: cover` la capa del video del WebView
      // se escala y se corre (streamxhd, 4:3 natural en 16:9): contain.
      if (getComputedStyle(v).objectFit !== 'contain') {
        console.log('[OblaLio] object-fit ' + getComputedStyle(v).objectFit + ' en pantalla completa: contain');
        videoFijado = v; estiloAntes = v.getAttribute('style') || '';
        v.style.cssText += ';object-fit:contain !important;';
      }
      return;
    }
    console.log('[OblaLio] video fuera del viewport en pantalla completa (' + Math.round(r.left) + ',' + Math.round(r.top) + ' ' + Math.round(r.width) + 'x' + Math.round(r.height) + '), lo fijo');
    videoFijado = v; estiloAntes = v.getAttribute('style') || '';
    v.style.cssText += ';position:fixed !important;top:0 !important;left:0 !important;width:100vw !important;height:100vh !important;max-width:none !important;max-height:none !important;object-fit:contain !important;background:#000 !important;';
  };
  // La capa del video del WebView arrastra el scroll de CUALQUIER contenedor
  // entre el video y el documento (no solo el del documento): pos=(0,-181)
  // con iframe y video en 0,0. Se anota y se lleva a 0 cada ancestro con
  // scroll, y se restaura al salir.
  var scrollsAntes = [];
  var resetearScrolls = function () {
    var el = document.fullscreenElement || document.querySelector('video');
    for (var n = el; n; n = n.parentElement) {
      if (n.scrollTop || n.scrollLeft) { scrollsAntes.push([n, n.scrollTop, n.scrollLeft]); n.scrollTop = 0; n.scrollLeft = 0; }
    }
    var todos = document.querySelectorAll('*');
    for (var i = 0; i < todos.length; i++) {
      var c = todos[i];
      if (c.scrollTop && c.contains(el)) { scrollsAntes.push([c, c.scrollTop, c.scrollLeft]); c.scrollTop = 0; c.scrollLeft = 0; }
    }
    if (scrollsAntes.length) console.log('[OblaLio] scroll a 0 en ' + scrollsAntes.length + ' contenedor(es) de ' + location.host);
  };
  var fijar = function (activo) {
    var html = document.documentElement, body = document.body;
    if (activo) {
      if (overflowAntes) return;
      overflowAntes = [html.style.overflow, body ? body.style.overflow : ''];
      // Se anota dónde estaba la página: al salir vuelve ahí. Si queda
      // arriba, el scroll del WebView Android (que no se entera) no coincide
      // y la próxima pantalla completa sale corrida (194 px abajo al volver
      // de segundo plano, 1/10/2026).
      ventanaAntes = [window.scrollX, window.scrollY];
      window.scrollTo(0, 0); html.scrollTop = 0; if (body) body.scrollTop = 0;
      resetearScrolls();
      html.style.overflow = 'hidden'; if (body) body.style.overflow = 'hidden';
      setTimeout(ajustarVideo, 300);
    } else if (overflowAntes) {
      html.style.overflow = overflowAntes[0]; if (body) body.style.overflow = overflowAntes[1];
      overflowAntes = null;
      if (ventanaAntes) { window.scrollTo(ventanaAntes[0], ventanaAntes[1]); ventanaAntes = null; }
      for (var i = 0; i < scrollsAntes.length; i++) { try { scrollsAntes[i][0].scrollTop = scrollsAntes[i][1]; scrollsAntes[i][0].scrollLeft = scrollsAntes[i][2]; } catch (e) {} }
      scrollsAntes = [];
      if (videoFijado) { videoFijado.setAttribute('style', estiloAntes); videoFijado = null; }
    }
  };
  document.addEventListener('fullscreenchange', function () {
    fijar(!!document.fullscreenElement);
    if (!document.fullscreenElement) {
      var hijos = document.querySelectorAll('iframe');
      for (var i = 0; i < hijos.length; i++) { try { hijos[i].contentWindow.postMessage({ __ftv: 'fullscreenOff' }, '*'); } catch (e) {} }
    }
  });
  window.addEventListener('message', function (e) {
    var d = e.data;
    if (d && d.__ftv === 'fullscreenOn') fijar(true);
    else if (d && d.__ftv === 'fullscreenOff') fijar(false);
  });
})();
""".trimIndent()

// Detecta en los iframes un reproductor que no sirve (marcadores en su texto,
// recargas en bucle, video sin imagen) y se lo avisa a la página principal, que
// llama a window.__ftvSourceBlocked. `__MARKERS__` es la lista de marcadores.
internal val BLOCKED_PLAYER_JS = """
(function () {
  var marcadores = __MARKERS__;
  if (!marcadores.length) return;
  if (window !== window.top) {
    var avisar = function (motivo) {
      try { window.top.postMessage({ __ftv: 'sourceBlocked', host: location.host, motivo: motivo }, '*'); } catch (e) {}
    };
    // Un reproductor que no consigue el video se recarga solo cada pocos
    // segundos (Clappr en streamxhd: "PLAYER ERROR" y reload). Cuatro cargas
    // del mismo frame en 30 s son ese bucle, no una reproducción. El
    // sessionStorage es de todo el origen: la clave lleva la dirección del frame.
    try {
      var clave = '__ftvCargas' + location.href, ahora = Date.now();
      var cargas = JSON.parse(sessionStorage.getItem(clave) || '[]').filter(function (t) { return ahora - t < 30000; });
      cargas.push(ahora);
      sessionStorage.setItem(clave, JSON.stringify(cargas));
      if (cargas.length >= 4) { sessionStorage.removeItem(clave); avisar('el reproductor se recarga en bucle sin video'); return; }
    } catch (e) {}
    // Un reproductor puede negarse recién al intentar el stream (tvf90:
    // "Could not play video" a los pocos segundos): se vuelve a mirar
    // durante 40 s, y una sola vez avisa.
    var avisado = false, intentos = 0;
    var revisarVarias = function () {
      if (avisado) return;
      var texto = (document.body && document.body.innerText) || '';
      for (var i = 0; i < marcadores.length; i++) {
        if (texto.indexOf(marcadores[i]) !== -1) { avisado = true; avisar(marcadores[i]); return; }
      }
      if (++intentos < 20) setTimeout(revisarVarias, 2000);
    };
    if (document.readyState === 'complete') revisarVarias();
    else window.addEventListener('load', function () { setTimeout(revisarVarias, 300); });
    // Video que reproduce sin imagen: el WebView no decodifica ese códec
    // (tvf90 con MPEG-2, 21/9/2026): suena, pero videoWidth queda en 0. Si
    // lleva 8 s reproduciendo así, es una fuente que no sirve.
    // La página principal avisa que esta fuente la eligió un salto
    // automático: hay que darle play sin nadie. Se guarda y se reenvía a
    // los iframes de adentro (tvf90: online.php → 5.php).
    window.addEventListener('message', function (e) {
      var d = e.data;
      if (d && d.__ftv === 'autoPlay') {
        try { sessionStorage.setItem('__ftvAutoPlay', '1'); } catch (err) {}
        for (var k = 0; k < window.frames.length; k++) { try { window.frames[k].postMessage({ __ftv: 'autoPlay' }, '*'); } catch (err) {} }
      }
    });
    var sinImagen = 0, esperandoPlay = 0;
    setInterval(function () {
      if (avisado) return;
      var v = document.querySelector('video');
      var cuadros = -1;
      try { if (v && v.getVideoPlaybackQuality) cuadros = v.getVideoPlaybackQuality().totalVideoFrames; } catch (err) {}
      if (v && !v.paused && v.currentTime > 2 && (v.videoWidth === 0 || cuadros === 0)) {
        if (++sinImagen >= 4) { avisado = true; avisar('reproduce sin imagen (codec de video no soportado)'); }
        else if (sinImagen === 1) console.log('[OblaLio] sin imagen en ' + location.host + ': videoWidth=' + v.videoWidth + ' cuadros=' + cuadros + ' t=' + Math.round(v.currentTime));
      } else sinImagen = 0;
      // Fuente elegida por un salto automático (la anterior falló): el
      // reproductor espera un clic en play que nadie va a dar; se lo da la
      // app, a los 6 s, para que la cadena de fuentes siga sola.
      if (v && v.paused && sessionStorage.getItem('__ftvAutoPlay') === '1') {
        if (++esperandoPlay >= 3) {
          esperandoPlay = 0;
          try { sessionStorage.removeItem('__ftvAutoPlay'); } catch (err) {}
          var r = v.getBoundingClientRect();
          var el = document.elementFromPoint(r.left + r.width / 2, r.top + r.height / 2) || v;
          try { el.dispatchEvent(new MouseEvent('click', { bubbles: true, cancelable: true, clientX: r.left + r.width / 2, clientY: r.top + r.height / 2 })); } catch (e) {}
          var p = v.play(); if (p && p.catch) p.catch(function () {});
          console.log('[OblaLio] play automático en ' + location.host);
          // El play automático no es un gesto: la pantalla completa se
          // rechaza y el video suena con la pantalla en negro (fuera de
          // pantalla completa el WebView no muestra la capa del video,
          // 1/10/2026). Se le pide a la app un toque en el centro del video.
          setTimeout(function () {
            if (document.fullscreenElement || v.paused || !window.__ftvPedirToque) return;
            var rv = v.getBoundingClientRect();
            window.__ftvPedirToque(window, rv.left + rv.width / 2, rv.top + rv.height / 2);
          }, 2000);
        }
      }
    }, 2000);
    return;
  }
  window.addEventListener('message', function (e) {
    var d = e.data;
    if (d && d.__ftv === 'sourceBlocked' && window.__ftvSourceBlocked) {
      console.log('[OblaLio] reproductor negado en ' + d.host + ': ' + d.motivo);
      window.__ftvSourceBlocked(String(d.host || ''), String(d.motivo || ''));
    }
  });
})();
""".trimIndent()

// Reparte entre los frames las acciones del control remoto sobre los videos
// (window.__ftvMedia) y sube hasta la página principal los pedidos de un toque
// real sobre un punto de un frame.
internal val MEDIA_RELAY_JS = """
(function () {
  // Toque de verdad (con gesto de usuario) en un punto de este frame: el
  // punto sube de frame en frame sumando la posición de cada iframe, y la
  // página principal se lo pasa a la app por consola (onConsoleMessage).
  // Sin gesto, la pantalla completa se rechaza ("Permissions check failed").
  var pedirToque = function (origen, x, y) {
    if (origen !== window) {
      var marcos = document.querySelectorAll('iframe'), marco = null;
      for (var j = 0; j < marcos.length; j++) { if (marcos[j].contentWindow === origen) { marco = marcos[j]; break; } }
      if (!marco) return;
      var rm = marco.getBoundingClientRect();
      x += rm.left; y += rm.top;
    }
    if (window === window.top) console.log('[OblaLio] tocar ' + Math.round(x) + ' ' + Math.round(y) + ' ' + window.innerWidth);
    else { try { window.parent.postMessage({ __ftv: 'tocame', x: x, y: y }, '*'); } catch (e) {} }
  };
  window.__ftvPedirToque = pedirToque;
  // El video de este frame que importa: el que tiene medio y es más grande.
  var videoPrincipal = function () {
    var todos = document.querySelectorAll('video'), mejor = null, area = 0;
    for (var i = 0; i < todos.length; i++) {
      var r = todos[i].getBoundingClientRect(), a = r.width * r.height;
      if ((todos[i].currentSrc || todos[i].src) && a > area) { area = a; mejor = todos[i]; }
    }
    return mejor;
  };
  var aplicar = function (accion) {
    if (accion === 'tocar') {
      var vp = videoPrincipal();
      if (!vp) return null;
      // Tocar un video pausado no siempre lo reanuda (Clappr en streamxhd
      // no hace nada): el play va dentro del mismo clic, que es un gesto
      // de verdad, y el play con gesto entra solo a pantalla completa.
      if (vp.paused) {
        document.addEventListener('click', function () {
          var p = vp.play(); if (p && p.catch) p.catch(function () {});
        }, { capture: true, once: true });
      }
      var rv = vp.getBoundingClientRect();
      pedirToque(window, rv.left + rv.width / 2, rv.top + rv.height / 2);
      return 'toque pedido sobre el video';
    }
    var videos = document.querySelectorAll('video');
    var estado = null;
    for (var i = 0; i < videos.length; i++) {
      var v = videos[i];
      if (!v.currentSrc && !v.src) continue;
      if (accion === 'toggle') { v.paused ? v.play().catch(function () {}) : v.pause(); }
      else if (accion === 'pause') { v.pause(); }
      else if (accion === 'forward') { v.currentTime += 10; }
      else if (accion === 'rewind') { v.currentTime = Math.max(0, v.currentTime - 10); }
      estado = (v.paused ? 'pausado' : 'reproduciendo') + ' en ' + Math.round(v.currentTime) + 's';
    }
    return estado;
  };
  var difundir = function (accion) {
    var estado = aplicar(accion);
    // Pausar va a todos los frames: puede haber un video sonando en cada uno.
    if (estado && accion !== 'pause') return 'aplicado en ' + location.host + ': ' + estado;
    for (var i = 0; i < window.frames.length; i++) {
      try { window.frames[i].postMessage({ __ftv: 'media', accion: accion }, '*'); } catch (e) {}
    }
    return 'reenviado a ' + window.frames.length + ' frames desde ' + location.host;
  };
  window.addEventListener('message', function (e) {
    var d = e.data;
    if (d && d.__ftv === 'media' && typeof d.accion === 'string') {
      console.log('[OblaLio] ' + difundir(d.accion) + ' (videos: ' + document.querySelectorAll('video').length + ')');
    }
    if (d && d.__ftv === 'tocame') pedirToque(e.source, d.x, d.y);
  });
  window.__ftvMedia = difundir;
})();
""".trimIndent()

// Acciones de window.__ftvMedia para cada tecla multimedia del control remoto.
private val ACCIONES_MEDIA = mapOf(
	KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE to "toggle",
	KeyEvent.KEYCODE_MEDIA_PLAY to "tocar",
	KeyEvent.KEYCODE_MEDIA_PAUSE to "pause",
	KeyEvent.KEYCODE_MEDIA_FAST_FORWARD to "forward",
	KeyEvent.KEYCODE_MEDIA_REWIND to "rewind",
)

// Pedido de toque real de MEDIA_RELAY_JS: x e y en px CSS de la página y su innerWidth.
private val PEDIDO_TOQUE = Regex("""\[OblaLio] tocar (-?\d+) (-?\d+) (\d+)""")

/**
 * Abre el sitio a pantalla completa en una WebView, con su filtro, los scripts
 * de los frames, el control remoto y la actualización.
 */
class MainActivity : Activity() {
	// The profile decides the hosts, player rules, markers, cookies and optional scripts for
	// everything below.
	private val perfil: Profile = SiteProfile
	// Runs on the main looper, so the timeout runnable touches the WebView on the UI thread.
	private val handler = Handler(Looper.getMainLooper())
	// Parent of both the WebView and any custom full-screen view; later children of a FrameLayout
	// draw on top, so the full-screen view covers the page.
	private lateinit var raiz: FrameLayout
	private lateinit var webView: WebView
	// It is replaced on every abrirHost call, so knownHosts in onBackPressed always reflects the
	// host currently loaded.
	private lateinit var guard: SiteGuard
	private lateinit var actualizador: Actualizador
	// This is an index into perfil.defaultHosts; it is set only by abrirHost and read by
	// probarSiguienteHost to find the next one.
	private var hostActual = 0
	// A single stored instance, so that removeCallbacks(cargaVencida) cancels exactly the pending
	// timeout before a new one is posted.
	private val cargaVencida = Runnable { probarSiguienteHost("no cargó en $LOAD_TIMEOUT_MS ms") }

	/** La vista a pantalla completa que mostró la página, y cómo avisarle que se cierra. */
	private var vistaCompleta: View? = null
	// It is set and cleared together with vistaCompleta, so it is non-null only while a custom
	// view is shown.
	private var alOcultarVista: WebChromeClient.CustomViewCallback? = null

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		webView = WebView(this)
		// JavaScript is needed by every injected script and by the evaluateJavascript calls for
		// keys, prepareJs and blocked players.
		webView.settings.javaScriptEnabled = true
		// DOM storage provides the sessionStorage that BLOCKED_PLAYER_JS uses to count reloads per
		// frame and to carry the auto-play flag.
		webView.settings.domStorageEnabled = true
		// Without this, the scripted v.play() calls in BLOCKED_PLAYER_JS and MEDIA_RELAY_JS would
		// be refused, because no user gesture backs them.
		webView.settings.mediaPlaybackRequiresUserGesture = false
		webView.webChromeClient = object : WebChromeClient() {
			override fun onConsoleMessage(mensaje: ConsoleMessage): Boolean {
				// The whole message must match; any other console output falls through to the
				// default handling. Example: "[OblaLio] tocar 480 270 960" gives the groups 480,
				// 270 and 960.
				val pedido = PEDIDO_TOQUE.matchEntire(mensaje.message())?.groupValues
					?: return super.onConsoleMessage(mensaje)
				// This converts CSS pixels to view pixels by the ratio of the view width to the
				// page's innerWidth. For a 1920 px wide WebView and innerWidth 960, the scale is
				// 2, so the point above becomes a touch at (960, 540).
				val escala = webView.width.toFloat() / pedido[3].toFloat()
				tocar(pedido[1].toFloat() * escala, pedido[2].toFloat() * escala)
				// Returning true consumes the touch request, so it is not logged like ordinary
				// console output.
				return true
			}

			override fun onShowCustomView(view: View, callback: CustomViewCallback) {
				// Any earlier custom view is removed first, so at most one overlay sits on top of
				// the WebView.
				ocultarVistaCompleta()
				raiz.addView(view, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
				vistaCompleta = view
				alOcultarVista = callback
			}

			// The page left full screen by itself, so only the overlay and the stored state are
			// dropped; the callback is not called here.
			override fun onHideCustomView() = ocultarVistaCompleta()
		}
		// The scripts are registered before loadUrl in abrirHost, so the very first document and
		// its frames already run them.
		inyectarEnFrames()
		// The FrameLayout is created before abrirHost starts loading, because onShowCustomView
		// adds to raiz and can only fire once a page plays.
		raiz = FrameLayout(this)
		raiz.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
		setContentView(raiz)
		// registrar here pairs with desregistrar in onDestroy; onResume calls revisar only after
		// onCreate has initialized this lateinit field.
		actualizador = Actualizador(this)
		actualizador.registrar()
		abrirHost(0)
	}

	override fun onResume() {
		super.onResume()
		actualizador.revisar()
	}

	override fun onDestroy() {
		// The pending timeout is dropped so it cannot call probarSiguienteHost and reload after
		// the activity is gone.
		handler.removeCallbacks(cargaVencida)
		actualizador.desregistrar()
		super.onDestroy()
	}

	/** Scripts de todos los frames, desde el comienzo de cada documento. */
	private fun inyectarEnFrames() {
		// Without document-start scripts, none of the three scripts exists in the pages. Key
		// presses then evaluate a guarded expression that does nothing, and no touch requests ever
		// arrive.
		if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
			Log.w(SiteGuard.TAG, "la WebView no inyecta scripts en los frames")
			return
		}
		// The markers are spliced in as a JSON array literal through JSONArray, so quotes inside
		// them are escaped. An empty marker list becomes [] and makes BLOCKED_PLAYER_JS return at
		// once.
		val scripts = mutableListOf(
			MEDIA_RELAY_JS,
			BLOCKED_PLAYER_JS.replace("__MARKERS__", JSONArray(perfil.blockedPlayerMarkers).toString()),
		)
		// The optional scripts are added only when the profile asks for them; an empty
		// reproductorDirectoJs adds nothing.
		if (perfil.autoFullscreenInFrames) scripts += AUTO_FULLSCREEN_JS
		if (perfil.reproductorDirectoJs.isNotEmpty()) scripts += perfil.reproductorDirectoJs
		// The "*" rule matches every origin, so each script also runs inside cross-origin player
		// iframes, not only in the main page.
		for (script in scripts) WebViewCompat.addDocumentStartJavaScript(webView, script, setOf("*"))
	}

	/** Abre el host [indice] de la lista, con un filtro nuevo que solo lo conoce a él. */
	private fun abrirHost(indice: Int) {
		hostActual = indice
		val host = perfil.defaultHosts[indice]
		// A fresh guard per host keeps its callbacks bound to this attempt; it becomes the
		// webViewClient below.
		guard = SiteGuard(
			host, perfil.playerHosts, perfil.subdomainFramesArePlayers,
			perfil.siteFramesArePlayers, perfil.strictPlayerScripts,
		)
		// Each main-frame navigation restarts the LOAD_TIMEOUT_MS timer, including later
		// navigations by the user, so any main-frame load that never finishes moves on to the next
		// host.
		guard.onMainFrameStarted = { _, _ ->
			handler.removeCallbacks(cargaVencida)
			handler.postDelayed(cargaVencida, LOAD_TIMEOUT_MS)
		}
		// A finished load cancels the timer and runs the profile's preparation script on every
		// main-frame page.
		guard.onMainFrameFinished = { vista, _ ->
			handler.removeCallbacks(cargaVencida)
			vista.evaluateJavascript(perfil.prepareJs, null)
		}
		// A failed main-frame load switches hosts at once, without waiting for the timeout.
		guard.onMainFrameFailed = { url, detalle -> probarSiguienteHost("$url: $detalle") }
		// Player-frame failures reach the page through the same window.__ftvSourceBlocked hook
		// that BLOCKED_PLAYER_JS calls. JSONObject.quote turns each argument into a quoted,
		// escaped JavaScript string literal.
		guard.onPlayerFrameFailed = { hostReproductor, detalle ->
			webView.evaluateJavascript(
				"if (window.__ftvSourceBlocked) window.__ftvSourceBlocked(" +
					"${JSONObject.quote(hostReproductor)}, ${JSONObject.quote(detalle)});",
				null,
			)
		}
		// The guard has to be installed before loadUrl, so that its start, finish and failure
		// callbacks see this load.
		webView.webViewClient = guard
		val cookies = CookieManager.getInstance()
		// Cookies are stored for the host's https root before the request, so the first load
		// already carries them.
		for (cookie in perfil.cookies(host)) cookies.setCookie("https://$host/", cookie)
		webView.loadUrl("https://$host/")
	}

	/** El host actual no anda: se pasa al siguiente; después del último, nada. */
	private fun probarSiguienteHost(motivo: String) {
		// The timer is cancelled first, so a timeout cannot fire again for a host that was already
		// abandoned.
		handler.removeCallbacks(cargaVencida)
		// hostActual still points at the failing host here, because abrirHost updates it only
		// after this line.
		Log.w(SiteGuard.TAG, "${perfil.defaultHosts[hostActual]} no anda: $motivo")
		// Past the last host nothing else is tried; the WebView stays on the failed page with only
		// this log line.
		if (hostActual + 1 < perfil.defaultHosts.size) abrirHost(hostActual + 1)
	}

	/** Un toque de verdad (ACTION_DOWN y ACTION_UP) en el punto (x, y) de la WebView. */
	private fun tocar(x: Float, y: Float) {
		// Both events share this downTime, which ties ACTION_UP to its ACTION_DOWN as one tap that
		// the page treats as a real user gesture.
		val inicio = SystemClock.uptimeMillis()
		for (accion in intArrayOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
			// Each event gets its own current eventTime, the view coordinates already scaled in
			// onConsoleMessage, and metaState 0.
			val evento = MotionEvent.obtain(inicio, SystemClock.uptimeMillis(), accion, x, y, 0)
			webView.dispatchTouchEvent(evento)
			// The event has been dispatched synchronously by the time it is recycled, so returning
			// it to the pool here is the required last step.
			evento.recycle()
		}
	}

	private fun ocultarVistaCompleta() {
		// Only the overlay view is removed; the WebView under it stays in raiz.
		vistaCompleta?.let { raiz.removeView(it) }
		vistaCompleta = null
		alOcultarVista = null
	}

	override fun dispatchKeyEvent(event: KeyEvent): Boolean {
		// Any key not in ACCIONES_MEDIA, including back and the D-pad, keeps the default dispatch.
		val accion = ACCIONES_MEDIA[event.keyCode] ?: return super.dispatchKeyEvent(event)
		// Only the first ACTION_DOWN fires, so holding a key does not repeat, for example, a 10 s
		// skip.
		if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
			// The action is always one of the fixed strings in ACCIONES_MEDIA. The && guard avoids
			// an error if MEDIA_RELAY_JS never ran.
			webView.evaluateJavascript("window.__ftvMedia && window.__ftvMedia('$accion');", null)
		}
		// Mapped keys are consumed on both down and up, so the WebView's own media-key handling
		// never sees them.
		return true
	}

	// This keeps the override of the deprecated method without a deprecation warning.
	@Deprecated("Atrás del control remoto; la app no usa OnBackInvokedCallback.")
	override fun onBackPressed() {
		// Primero se sale de la pantalla completa, avisándole a la página.
		vistaCompleta?.let {
			// The callback is read before ocultarVistaCompleta clears the field; after that,
			// onCustomViewHidden tells the WebView to leave full screen. Calling it first would
			// lose the reference.
			val callback = alOcultarVista
			ocultarVistaCompleta()
			callback?.onCustomViewHidden()
			return
		}
		// On the root page of a host that the guard knows, back asks to exit instead of stepping
		// through the history.
		if (Salir.esPortada(webView.url, guard.knownHosts)) return Salir.preguntar(this)
		// Se vuelve a la última página distinta de la actual (sin variantes con # o /).
		val historia = webView.copyBackForwardList()
		// currentItem can be null when the history is empty; mismaPagina treats null as an empty
		// string.
		val actual = historia.currentItem?.url
		// This scans backward from the entry just before the current one. Example: with the
		// history [A, B, B#x] at index 2, index 1 (B) counts as the same page and is skipped, so
		// index 0 (A) is chosen.
		val anterior = (historia.currentIndex - 1 downTo 0)
			.firstOrNull { !Salir.mismaPagina(historia.getItemAtIndex(it).url, actual) }
		// If every earlier entry is the same page, or there are none, the app asks before leaving.
		// Otherwise it jumps by the index difference, which is -2 in the example above.
		if (anterior == null) Salir.preguntar(this)
		else webView.goBackOrForward(anterior - historia.currentIndex)
	}
}
