package ar.com.oblalio

/** Perfil de flixer. */
object SiteProfile : Profile {
	override val defaultHosts = listOf("flixer.gd", "flixer.cx", "flixer.su", "flixor.ru")

	override val playerHosts = emptyList<String>()

	override val harvestBrands = listOf("flixer", "flixor")

	// Apaga los anuncios, da por vistos el banner de backup y la intro, y cierra
	// los avisos de "turn off ads" y "Backup Domains" cada vez que aparecen.
	override val prepareJs = """
		localStorage.setItem('ads_enabled', 'false');
		localStorage.setItem('ads_status_last_tracked', 'disabled');
		sessionStorage.setItem('backupBannerDismissed', 'true');
		sessionStorage.setItem('hasShownIntro', 'true');
		if (!window.__siteObserver) {
		  var cerrar = function () {
		    var panels = document.querySelectorAll('div.fixed');
		    for (var i = 0; i < panels.length; i++) {
		      var p = panels[i];
		      if (!/turn off ads|Backup Domains/i.test(p.textContent || '')) continue;
		      var btn = p.querySelector('button[aria-label="Cerrar"], button[aria-label="Close"]');
		      if (btn) { btn.click(); return; }
		    }
		  };
		  window.__siteObserver = new MutationObserver(cerrar);
		  window.__siteObserver.observe(document.documentElement, { childList: true, subtree: true });
		  cerrar();
		}
	""".trimIndent()

}
