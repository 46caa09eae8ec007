package ar.com.oblalio

import android.net.Uri
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController

/** MainActivity arrancada con el intent del launcher, como la arranca el sistema. */
fun lanzarApp(): ActivityController<MainActivity> {
	val app = RuntimeEnvironment.getApplication()
	// The launcher intent gives the activity the same action and category that a real start from
	// the home screen would.
	val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
	return Robolectric.buildActivity(MainActivity::class.java, intent).setup()
}

/** La WebView de la app, dentro del marco que la contiene. */
fun MainActivity.vistaWeb(): WebView {
	// This is tied to the layout: the content view's first child is a frame whose first child is
	// the WebView, and any other hierarchy fails the casts.
	val raiz = findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
	return raiz.getChildAt(0) as WebView
}

/** Un pedido de la WebView a [url]. */
fun pedido(
	url: String,
	principal: Boolean = true,
	redireccion: Boolean = false,
	encabezados: Map<String, String> = emptyMap(),
) = object : WebResourceRequest {
	override fun getUrl() = Uri.parse(url)
	override fun isForMainFrame() = principal
	override fun isRedirect() = redireccion
	override fun hasGesture() = false
	override fun getMethod() = "GET"
	override fun getRequestHeaders() = encabezados
}
