/*
 * Exercises KioskBruecke as the WebView page reaches it, and the maintenance menu it opens. The
 * tests set state through ElternPin, the shared preferences and the device-owner shadow, and build
 * StartActivity with the shared helpers. They then read the bridge's return values, the latest
 * dialog, toasts and the JavaScript the WebView last evaluated. The menu is a PIN dialog followed
 * by a list dialog, so each test types the PIN first and then reads or clicks items by position.
 */
package de.torberix.kiosk

import android.provider.Settings
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The JavaScript bridge as the page reaches it, the maintenance menu and the kiosk lock. */
@RunWith(RobolectricTestRunner::class)
class BrueckeTest {

    /**
     * Labels of the latest showing dialog's list, or null when that dialog has no list; after a
     * wrong PIN that null is what shows the menu stayed closed.
     */
    private fun menue() = dialog()!!.listView?.adapter?.let { l -> (0 until l.count).map { l.getItem(it).toString() } }

    @Test
    fun statusZeigtDenEchtenZustandUndDenUpdateFehlerEinmal() {
        geraeteinhaber()
        ElternPin.setzen(app, "1234")
        merker().edit().putString("update_fehler", "Installation fehlgeschlagen: kaputt").apply()
        val b = bruecke(startActivity().get())
        assertEquals("1.0", b.version())
        val status = JSONObject(b.status())
        assertEquals("1.0", status.getString("version"))
        assertTrue(status.getBoolean("geraeteinhaber"))
        assertFalse(status.getBoolean("freigegeben"))
        assertTrue(status.getBoolean("pinGesetzt"))
        assertTrue(status.getBoolean("startbildschirmAngeboten"))
        assertEquals(Startbildschirm.istStandard(app), status.getBoolean("startbildschirm"))
        assertEquals("Installation fehlgeschlagen: kaputt", status.getString("updateFehler"))
        // A second status call reports no update error, so the stored error is handed out once and
        // then dropped.
        assertTrue(JSONObject(b.status()).isNull("updateFehler"))
    }

    @Test
    fun einrichtungOeffnen() {
        bruecke(startActivity().get()).einrichtungOeffnen()
        assertEquals(EinrichtungActivity::class.java.name, naechsteActivity().component!!.className)
    }

    @Test
    fun pinPruefenFuehrtDenAusstiegNurMitRichtigerPinAus() {
        ElternPin.setzen(app, "1234")
        val a = startActivity().get()
        // The name alert opens no PIN dialog; the exit name does.
        bruecke(a).pinPruefen("alert")
        assertNull(dialog())
        bruecke(a).pinPruefen("exitDemenzKiosk")
        pinEingeben("9999")
        assertEquals("Falsche PIN.", ShadowToast.getTextOfLatestToast())
        // A wrong PIN gives a toast and evaluates no JavaScript; the right one calls the named
        // function, here exitDemenzKiosk().
        assertNull(shadowOf(a.web()).lastEvaluatedJavascript)
        pinEingeben("1234")
        assertEquals("exitDemenzKiosk()", shadowOf(a.web()).lastEvaluatedJavascript)
    }

    @Test
    fun wartungsmenueNurMitRichtigerPinUndPinAendern() {
        ElternPin.setzen(app, "1234")
        val b = bruecke(startActivity().get())
        b.wartungOeffnen()
        pinEingeben("0000")
        assertNull(menue())
        pinEingeben("1234")
        assertEquals(listOf("Eltern-PIN ändern", "Kiosk freigeben", "Als Startbildschirm wählen",
            "Startbildschirm zurückgeben"), menue())
        // Item 0 opens the change dialog, which takes the new PIN twice.
        shadowOf(dialog()!!).clickOnItem(0)
        pinEingeben("5678", "5678")
        assertTrue(ElternPin.pruefen(app, "5678"))
    }

    @Test
    fun alsGeraeteinhaberFreigebenUndWiederSperren() {
        geraeteinhaber()
        val b = bruecke(startActivity().get())
        assertTrue(gesperrt())
        b.wartungOeffnen()
        // Item 1 releases the kiosk; while it is released, the same item reads as re-lock and
        // locks it again.
        shadowOf(dialog()!!).clickOnItem(1)
        assertFalse(gesperrt())
        assertTrue(GeraeteVerwaltung.istFreigegeben(app))
        b.wartungOeffnen()
        assertEquals("Kiosk wieder sperren", menue()!![1])
        shadowOf(dialog()!!).clickOnItem(1)
        assertTrue(gesperrt())
    }

    @Test
    fun startbildschirmWaehlenUndZurueckgeben() {
        val b = bruecke(startActivity().get())
        b.wartungOeffnen()
        // Items 2 and 3 switch the home alias on and off, and each one then opens the system home
        // settings.
        shadowOf(dialog()!!).clickOnItem(2)
        assertTrue(Startbildschirm.aliasIstAn(app))
        assertEquals(Settings.ACTION_HOME_SETTINGS, naechsteActivity().action)
        b.wartungOeffnen()
        shadowOf(dialog()!!).clickOnItem(3)
        assertFalse(Startbildschirm.aliasIstAn(app))
        assertEquals(Settings.ACTION_HOME_SETTINGS, naechsteActivity().action)
    }

    @Test
    fun fixierungSperrtDieAufgabeNurWennAn() {
        assertFalse(shadowOf(startActivity().get()).isLockTask)
        // Lock task follows the pinning_an preference as it stands when StartActivity is built.
        merker().edit().putBoolean("pinning_an", true).apply()
        assertTrue(shadowOf(startActivity().get()).isLockTask)
    }

    @Test
    fun druckenGibtDasHtmlEinerEigenenWebView() {
        val a = startActivity().get()
        bruecke(a).drucken("<h1>Einkauf</h1>", "Liste")
        val druck = a.druckWebView!!
        assertEquals("<h1>Einkauf</h1>", shadowOf(druck).lastLoadDataWithBaseURL.data)
        // When the print WebView finishes its page, the activity lets go of it (druckWebView
        // becomes null) and shows no toast.
        shadowOf(druck).webViewClient.onPageFinished(druck, "about:blank")
        assertNull(a.druckWebView)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
