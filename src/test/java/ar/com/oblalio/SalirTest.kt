/*
 * Tests the Salir helper on its own: the exit confirmation on a plain Activity, the home-page
 * check against a set of site hosts, and the comparison of two URLs as the same page.
 */
package ar.com.oblalio

import android.app.Activity
import android.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class SalirTest {
	private fun preguntar(activity: Activity): AlertDialog {
		Salir.preguntar(activity)
		// Idling lets the dialog show before the latest one is fetched.
		ShadowLooper.idleMainLooper()
		return ShadowAlertDialog.getLatestAlertDialog()
	}

	@Test
	fun preguntarConfirmaConElNombreDeLaAppYArrancaEnCancelar() {
		val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
		val dialogo = preguntar(activity)
		assertEquals("¿Salir de OblaLio?", shadowOf(dialogo).title)
		// The test expects the negative button to hold focus as soon as the dialog shows.
		assertTrue(dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).isFocused)

		dialogo.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
		ShadowLooper.idleMainLooper()
		assertFalse(dialogo.isShowing)
		assertFalse(activity.isFinishing)

		// A fresh dialog is needed because the first was closed by Cancel.
		preguntar(activity).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
		ShadowLooper.idleMainLooper()
		assertTrue(activity.isFinishing)
	}

	@Test
	fun esPortadaSoloEnLaRaizDeUnHostDelSitio() {
		val hosts = setOf("flixer.gd")
		// The root counts with or without a slash; a path, another host or null does not.
		assertTrue(Salir.esPortada("https://flixer.gd", hosts))
		assertTrue(Salir.esPortada("https://flixer.gd/", hosts))
		assertFalse(Salir.esPortada("https://flixer.gd/movie/1", hosts))
		assertFalse(Salir.esPortada("https://otro.com/", hosts))
		assertFalse(Salir.esPortada(null, hosts))
	}

	@Test
	fun mismaPaginaIgnoraElNumeralYLasBarrasFinales() {
		// A fragment and a final slash are ignored, but a different path is not.
		assertTrue(Salir.mismaPagina("https://flixer.gd/movie/1#t", "https://flixer.gd/movie/1/"))
		assertFalse(Salir.mismaPagina("https://flixer.gd/movie/1", "https://flixer.gd/movie/2"))
	}
}
