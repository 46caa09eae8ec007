// Stand-in for androidx.webkit, which the registry does not serve: only the members that the app
// calls. The WebView here has no renderer: each document-start script is kept with its WebView,
// with the origins it is for, and none is run.
package androidx.webkit

import android.webkit.WebView
import java.util.WeakHashMap

object WebViewCompat {
	private val scripts = WeakHashMap<WebView, MutableList<Pair<String, Set<String>>>>()

	@JvmStatic
	fun addDocumentStartJavaScript(webView: WebView, script: String, allowedOriginRules: Set<String>) {
		// Only records it; the library injects it.
		scripts.getOrPut(webView) { mutableListOf() } += script to allowedOriginRules
	}

	/** Los scripts guardados para [webView], en el orden en que se agregaron. */
	@JvmStatic
	fun documentStartScripts(webView: WebView): List<Pair<String, Set<String>>> =
		scripts[webView].orEmpty()
}
