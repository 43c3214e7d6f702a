/*
 * Checks StartActivity as the launcher opens it: the WebView loads the start address behind a
 * loading notice, and the tests cover which links stay inside, how a main-frame error is shown and
 * retried, back navigation and the one-time handover to the setup wizard. A hidden info screen
 * opens after five quick taps at the top right. The crash test goes through the default
 * uncaught-exception handler that is in place once StartActivity has started, and reads the record
 * back from that screen.
 */
package de.torberix.kiosk

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The kiosk web shell as the launcher starts it, its hidden info page and the crash record. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    private val startUrl = "https://app.kalender-kiosk.example"

    /**
     * The notice is a TextView in the WebView's own container, found by its leading app name.
     */
    private fun hinweis(a: StartActivity) = alleViews(a.window.decorView).filterIsInstance<TextView>()
        .first { it.parent == a.web().parent && it.text.startsWith("TorbeRix") }

    /**
     * Minimal request in which only the address and the main-frame flag vary; the client always
     * sees a GET with a gesture and no redirect.
     */
    private fun anfrage(url: String, hauptseite: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = hauptseite
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun launcherStartetWebAppMitLadehinweis() {
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartActivity::class.java.name, start.component!!.className)
        val a = startActivity().get()
        assertEquals(startUrl, shadowOf(a.web()).lastLoadedUrl)
        val hinweis = hinweis(a)
        assertEquals("TorbeRix wird geladen …", hinweis.text.toString())
        assertTrue(hinweis.isShown)
        val rahmen = a.web().parent as ViewGroup
        // The notice is the container's last child, so it is drawn over the WebView.
        assertEquals(hinweis, rahmen.getChildAt(rahmen.childCount - 1))
    }

    @Test
    fun jedesFeldVonRStehtInDerRessourcentabelle() {
        var anzahl = 0
        // Reflects over every nested class of R and each of its fields; every id must resolve to
        // the same type, the same entry name (dots as underscores) and this package. The count
        // fixes the table at 8 entries, so adding or removing a resource breaks this test.
        for (art in R::class.java.declaredClasses) for (feld in art.declaredFields) {
            val id = feld.getInt(null)
            assertEquals(art.simpleName, app.resources.getResourceTypeName(id))
            assertEquals(feld.name, app.resources.getResourceEntryName(id).replace('.', '_'))
            assertEquals(app.packageName, app.resources.getResourcePackageName(id))
            anzahl++
        }
        assertEquals(8, anzahl)
    }

    @Test
    fun eigenerHostBleibtFremderGehtHinaus() {
        val a = startActivity().get()
        val client = shadowOf(a.web()).webViewClient
        assertFalse(client.shouldOverrideUrlLoading(a.web(), anfrage("$startUrl/termine")))
        // The parent domain of the start host also stays in the WebView; a host outside it is
        // handed to an ACTION_VIEW intent and the load is overridden.
        assertFalse(client.shouldOverrideUrlLoading(a.web(), anfrage("https://kalender-kiosk.example/")))
        assertNull(naechsteActivity())
        assertTrue(client.shouldOverrideUrlLoading(a.web(), anfrage("https://www.example.org/x")))
        val raus = naechsteActivity()
        assertEquals(Intent.ACTION_VIEW, raus.action)
        assertEquals("www.example.org", raus.data!!.host)
    }

    @Test
    fun ladefehlerDerSeiteZeigtGrundUndTippenLaedtNeu() {
        val a = startActivity().get()
        val web = a.web()
        val client = shadowOf(web).webViewClient
        client.onPageFinished(web, startUrl)
        assertFalse(hinweis(a).isShown)
        val fehler = object : WebResourceError() {
            override fun getErrorCode() = -2
            override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
        }
        // An error for a sub-resource such as an image leaves the notice hidden; only a main-frame
        // error shows it, with the error description.
        client.onReceivedError(web, anfrage("$startUrl/bild.png", hauptseite = false), fehler)
        assertFalse(hinweis(a).isShown)
        client.onReceivedError(web, anfrage(startUrl), fehler)
        val hinweis = hinweis(a)
        assertTrue(hinweis.isShown)
        assertTrue(hinweis.text.contains("net::ERR_NAME_NOT_RESOLVED"))
        // Once an error is shown, a finished page does not hide it; only a tap reloads the start
        // address, and the next finished page then hides it.
        client.onPageFinished(web, startUrl)
        assertTrue(hinweis.isShown)
        // Navigates away first, so the tap is seen to load the start address rather than the
        // current page.
        web.loadUrl("$startUrl/anderswo")
        hinweis.performClick()
        assertEquals(startUrl, shadowOf(web).lastLoadedUrl)
        client.onPageFinished(web, startUrl)
        assertFalse(hinweis.isShown)
    }

    @Test
    fun zurueckGehtDurchDenVerlaufUndSchliesstNicht() {
        val a = startActivity().get()
        shadowOf(a.web()).setCanGoBack(true)
        // Back goes back in history when it can; otherwise it does nothing and the activity stays
        // open.
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        shadowOf(a.web()).setCanGoBack(false)
        a.onBackPressed()
        assertEquals(1, shadowOf(a.web()).goBackInvocations)
        assertFalse(a.isFinishing)
    }

    @Test
    fun ersterStartOeffnetDieEinrichtungEinmal() {
        // Without einrichtung_erledigt the first StartActivity opens the wizard and the second
        // opens nothing, so the first start stores the flag itself.
        Robolectric.buildActivity(StartActivity::class.java).setup()
        assertEquals(EinrichtungActivity::class.java.name, naechsteActivity().component!!.className)
        Robolectric.buildActivity(StartActivity::class.java).setup()
        assertNull(naechsteActivity())
    }

    @Test
    fun fuenfSchnelleTapsObenRechtsZeigenDieAuskunft() {
        val a = startActivity().get()
        // Four taps and then one at the top left breaks the streak; four more and then a wait over
        // 3 s breaks it too. The tap after the wait starts a new count, which reaches five with
        // the next four.
        repeat(4) { a.tippeOben() }
        a.tippeOben(rechts = false)
        repeat(4) { a.tippeOben() }
        Thread.sleep(3100)
        a.tippeOben()
        assertFalse(a.texte().contains("Version 1.0"))
        repeat(4) { a.tippeOben() }
        assertTrue(a.texte().contains("Version 1.0"))
        // The info screen replaces the WebView; going back shows the WebView again, and a single
        // tap afterwards leaves it visible.
        assertFalse(a.web().isShown)

        a.tippe("Zurück zu TorbeRix")
        assertTrue(a.web().isShown)
        a.tippeOben()
        assertEquals(View.VISIBLE, a.web().visibility)
    }

    @Test
    fun absturzStehtEinmalAufDerNaechstenAuskunft() {
        val vorher = Thread.getDefaultUncaughtExceptionHandler()
        // The previous handler is restored in finally whether or not the call throws, so later
        // tests keep their own handler.
        Thread.setDefaultUncaughtExceptionHandler { _, _ -> }
        try {
            startActivity()
            Thread.getDefaultUncaughtExceptionHandler()!!
                .uncaughtException(Thread.currentThread(), IllegalStateException("Testabsturz"))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(vorher)
        }
        // Each call builds a fresh StartActivity and opens the info screen with five taps; the
        // crash text is there on the first call and gone on the second.
        fun auskunft() = startActivity().get().apply { repeat(5) { tippeOben() } }.texte()
        assertTrue(auskunft().any { it.contains("IllegalStateException: Testabsturz") })
        assertFalse(auskunft().any { it.contains("Testabsturz") })
    }
}
