package de.torberix.kiosk

import android.webkit.JavascriptInterface

/**
 * JavaScript-Brücke: ermöglicht der Kiosk-Web-UI im WebView das Starten von
 * App-eigenen Aktionen, die eine WebView allein nicht kann — APK-Aktualisierung, PIN-Dialog,
 * Druckdienst, Einrichtung und Wartungsmenü.
 */
class KioskBruecke(private val activity: StartActivity) {

    /** Installierte App-Version. */
    @JavascriptInterface
    fun version(): String = try {
        activity.packageManager.getPackageInfo(activity.packageName, 0).versionName ?: "?"
    } catch (e: Exception) { "?" }

    /** Manuelle Update-Prüfung starten. */
    @JavascriptInterface
    fun updatePruefen() {
        activity.runOnUiThread {
            try { UpdatePruefer.jetztPruefen(activity) } catch (e: Exception) {}
        }
    }

    /** APK-Aktualisierung von der angegebenen URL mit Dialog laden. */
    @JavascriptInterface
    fun updateLaden(url: String) {
        activity.runOnUiThread {
            try { UpdateInstaller.mitDialog(activity, url) } catch (e: Exception) {}
        }
    }

    /** HTML mit Titel über die Activity drucken. */
    @JavascriptInterface
    fun drucken(html: String, titel: String) {
        activity.runOnUiThread { try { activity.druckenPerBruecke(html, titel) } catch (e: Exception) {} }
    }

    /** Status für das Web-Frontend als JSON. */
    @JavascriptInterface
    fun status(): String = try { activity.brueckenStatus() } catch (e: Exception) { "{}" }

    /** Geräte-Einrichtung öffnen. */
    @JavascriptInterface
    fun einrichtungOeffnen() {
        activity.runOnUiThread { try { activity.einrichtungPerBruecke() } catch (e: Exception) {} }
    }

    /** Eltern-PIN abfragen; bei Erfolg die bekannte Web-Callback-Funktion ausführen. */
    @JavascriptInterface
    fun pinPruefen(aktion: String) {
        val erlaubt = setOf("exitDemenzKiosk")   // nur exakt diese Aktion darf über die Brücke ausgelöst werden
        if (aktion !in erlaubt) return
        activity.runOnUiThread {
            try { ElternPin.abfragenDialog(activity) { activity.webJs("$aktion()") } } catch (e: Exception) {}
        }
    }

    /** Wartungsmenü öffnen. */
    @JavascriptInterface
    fun wartungOeffnen() {
        activity.runOnUiThread { try { activity.wartungPerBruecke() } catch (e: Exception) {} }
    }
}
