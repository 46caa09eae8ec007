// Stand-in for androidx.webkit, which the registry does not serve: only the members that the app
// calls. The WebView here has no renderer, so every feature counts as there.
package androidx.webkit

object WebViewFeature {
	const val DOCUMENT_START_SCRIPT = "DOCUMENT_START_SCRIPT"

	/**
	 * Always true, unlike the library's check.
	 */
	@JvmStatic
	fun isFeatureSupported(feature: String): Boolean = true
}
