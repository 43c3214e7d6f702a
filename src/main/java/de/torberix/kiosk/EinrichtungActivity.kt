/*
 * A step-by-step Android setup wizard that leads the user through letting the app draw over other
 * apps, exempting it from battery optimization, allowing notifications and ticking a manufacturer
 * autostart step, then offers a test start of KioskStartService. One vertical LinearLayout is
 * cleared and rebuilt by zeichne() whenever the current step changes or the activity resumes, and
 * small builder helpers append text, spacing and buttons to it. Buttons that open a system screen
 * set wartetAufRueckkehr, so the next onResume jumps to the first step whose live check still
 * fails. The manufacturer tick and a screen-pinning switch are stored as booleans in the
 * "torberix_kiosk" shared preferences.
 */
package de.torberix.kiosk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Einrichtungs-Assistent, schrittweise statt alles auf einem Bildschirm.
 *
 * Pro Schritt: eine Erklaerung und EIN Knopf. Kommt man per Zurueck-Taste
 * aus der Systemseite wieder, geht es automatisch weiter zum naechsten
 * noch offenen Schritt.
 */
class EinrichtungActivity : AppCompatActivity() {

    /**
     * Container that every builder helper appends to; it is assigned in onCreate before the first
     * zeichne(), so calling any helper earlier would throw because of lateinit.
     */
    private lateinit var inhalt: LinearLayout
    // Nach Klick auf einen Systemknopf merken wir, dass wir gleich aus der
    // Systemseite zurueckkehren - dann ruecken wir automatisch einen Schritt
    // weiter.
    private var wartetAufRueckkehr = false

    /**
     * The declaration order is also the order in which weiterZumNaechstenOffenenSchritt tests the
     * checks; the "Schritt x von 3" labels count only ANZEIGE, AKKU and MELDUNGEN.
     */
    private enum class Schritt { WILLKOMMEN, ANZEIGE, AKKU, MELDUNGEN, HERSTELLER, FERTIG }

    /**
     * Not saved in the Bundle, so a recreated activity starts again at WILLKOMMEN, and
     * wartetAufRueckkehr is reset to false as well.
     */
    private var aktuell = Schritt.WILLKOMMEN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The ScrollView lets the long ANZEIGE instructions scroll; a ScrollView takes a single
        // child, which is why every view goes into inhalt rather than into rahmen.
        val rahmen = ScrollView(this)
        rahmen.setBackgroundColor(Color.parseColor("#1e1e2e"))
        inhalt = LinearLayout(this)
        inhalt.orientation = LinearLayout.VERTICAL
        inhalt.setPadding(56, 72, 56, 72)
        rahmen.addView(inhalt)
        setContentView(rahmen)
        // onResume runs right after onCreate and draws again, so this first screen is built twice
        // on start.
        zeichne()
    }

    override fun onResume() {
        super.onResume()
        // The step is recomputed from the live checks, so a permission granted on the system page
        // is skipped. Example: overlay now allowed but battery still optimized gives AKKU, and
        // zeichne() below shows that screen.
        if (wartetAufRueckkehr) {
            wartetAufRueckkehr = false
            weiterZumNaechstenOffenenSchritt()
        }
        zeichne()
    }

    // -------- Pruefungen --------

    private fun anzeigeOk(): Boolean =
        Settings.canDrawOverlays(this)

    /**
     * Asks PowerManager on every call whether this package is exempt, so the result always
     * reflects the current system setting; nothing is cached.
     */
    private fun akkuOk(): Boolean {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        return pm.isIgnoringBatteryOptimizations(packageName)
    }

    private fun meldungenOk(): Boolean {
        // Below Android 13 there is no runtime notification permission, so the check passes and
        // MELDUNGEN is never chosen by the step logic.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
        return checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) ==
                PackageManager.PERMISSION_GRANTED
    }

    /**
     * The first failing check wins and WILLKOMMEN is never returned. Example: overlay ok, battery
     * ok, notifications denied gives MELDUNGEN even if the manufacturer step is not ticked; when
     * all four pass the result is FERTIG.
     */
    private fun weiterZumNaechstenOffenenSchritt() {
        aktuell = when {
            !anzeigeOk() -> Schritt.ANZEIGE
            !akkuOk() -> Schritt.AKKU
            !meldungenOk() -> Schritt.MELDUNGEN
            !herstellerAbgehakt() -> Schritt.HERSTELLER
            else -> Schritt.FERTIG
        }
    }

    /**
     * Wir koennen Autostart-Schalter der Hersteller nicht PRUEFEN. Darum
     * merken wir uns nur, ob der Nutzer den Schritt abgehakt hat
     * (kein entsprechender Schalter vorhanden).
     */
    private fun herstellerAbgehakt(): Boolean =
        getSharedPreferences("torberix_kiosk", MODE_PRIVATE)
            .getBoolean("hersteller_geprueft", false)

    /**
     * Only ever writes true here; the reset to false happens in the "Nochmal von vorn" button.
     * apply() writes to disk later, but herstellerAbgehakt() sees the new value at once.
     */
    private fun merkeHerstellerGeprueft() {
        getSharedPreferences("torberix_kiosk", MODE_PRIVATE).edit()
            .putBoolean("hersteller_geprueft", true).apply()
    }

    // -------- Anzeige --------

    private fun zeichne() {
        // Every redraw starts empty, so views added outside zeichne(), such as the test result
        // line, stay only until the next redraw.
        inhalt.removeAllViews()
        when (aktuell) {
            Schritt.WILLKOMMEN -> {
                gross("Einrichtung")
                abstand(20)
                normal(
                    "Damit das Tablet nach einem Neustart von selbst wieder " +
                    "TorbeRix anzeigt, sind ein paar Erlaubnisse nötig.\n\n" +
                    "Ich führe dich durch — Schritt für Schritt. Du musst nichts suchen."
                )
                abstand(40)
                // Goes straight to the first open step; when every check already passes this lands
                // directly on FERTIG.
                grosserKnopf("Los geht's") { weiterZumNaechstenOffenenSchritt(); zeichne() }
            }
            Schritt.ANZEIGE -> {
                klein("Schritt 1 von 3")
                abstand(10)
                gross("Über anderen Apps anzeigen")
                abstand(16)
                normal(
                    "Die wichtigste Erlaubnis: Ohne sie darf sich TorbeRix nach " +
                    "einem Neustart nicht von selbst öffnen."
                )
                abstand(20)

                klein("Teil 1: Erlaubnis freigeben")
                abstand(8)
                normal(
                    "1. Gleich öffnet sich die App-Info\n" +
                    "2. Oben rechts auf die drei Punkte ⋮ tippen\n" +
                    "3. „Eingeschränkte Einstellungen zulassen“ antippen\n" +
                    "4. Falls gefragt: PIN oder Muster eingeben\n" +
                    "5. Mit der Zurück-Taste hierher zurück"
                )
                abstand(16)
                // Both ANZEIGE buttons set the flag, so returning from either page recomputes the
                // step; if the overlay is still not allowed, the recomputation picks ANZEIGE
                // again.
                grosserKnopf("App-Info öffnen") {
                    wartetAufRueckkehr = true
                    oeffneAppInfo()
                }
                abstand(28)

                klein("Teil 2: Erlaubnis einschalten")
                abstand(8)
                normal(
                    "1. Gleich öffnet sich eine Liste von Apps\n" +
                    "2. Dort „TorbeRix Kiosk“ suchen und antippen\n" +
                    "3. Den Schalter einschalten\n" +
                    "4. Mit der Zurück-Taste hierher zurück"
                )
                abstand(16)
                grosserKnopf("Zur Erlaubnis") {
                    wartetAufRueckkehr = true
                    // If this settings action cannot be started, oeffneMitPaket falls back to the
                    // app info page.
                    oeffneMitPaket(Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                }
                abstand(20)
                hinweisZeile(
                    "Lässt sich der Schalter nicht umlegen? Dann fehlt noch Teil 1. " +
                    "Bei manchen Tablets heißt der Punkt auch „Weitere Berechtigungen“ " +
                    "oder „Erweiterte Berechtigungen“."
                )
                abstand(20)
                // Skipping uses weiterNachUeberspringen instead of the full recomputation, which
                // would pick ANZEIGE again while the overlay is still missing.
                flacherKnopf("Überspringen") { weiterNachUeberspringen(); zeichne() }
            }
            // schrittBildschirm sets wartetAufRueckkehr before running the lambda, so the AKKU
            // lambda only has to open the page.
            Schritt.AKKU -> schrittBildschirm(2, "Akku-Optimierung ausnehmen",
                erklaerung =
                    "Sonst friert Android die App ein, wenn das Tablet länger nicht " +
                    "benutzt wird — dann kommen keine Erinnerungen mehr.\n\n" +
                    "1. Gleich fragt Android, ob die App im Hintergrund laufen darf\n" +
                    "2. Auf „Zulassen“ tippen\n\n" +
                    "Kommt statt der Frage eine Liste: oben auf „Alle Apps“ umschalten, " +
                    "„TorbeRix Kiosk“ suchen und auf „Nicht eingeschränkt“ stellen.",
                knopf = "Erlaubnis öffnen") {
                    oeffneMitPaket(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                }
            Schritt.MELDUNGEN -> schrittBildschirm(3, "Benachrichtigungen erlauben",
                erklaerung =
                    "Beim Neustart zeigt die App kurz die Meldung „TorbeRix wird " +
                    "geöffnet“. Ohne diese Erlaubnis verbietet Android den Start.\n\n" +
                    "1. Gleich erscheint die Frage nach Benachrichtigungen\n" +
                    "2. Auf „Zulassen“ tippen\n\n" +
                    "Diese Meldung ist nur beim Hochfahren kurz zu sehen — sie stört " +
                    "im Alltag nicht.",
                knopf = "Erlaubnis öffnen") {
                    // On older versions the lambda does nothing; any exception from
                    // requestPermissions falls back to the app info page, where the user can
                    // switch notifications on by hand.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        wartetAufRueckkehr = true
                        try {
                            requestPermissions(
                                arrayOf(Manifest.permission.POST_NOTIFICATIONS), 1001)
                        } catch (e: Exception) { oeffneAppInfo() }
                    }
                }
            Schritt.HERSTELLER -> {
                klein("Letzter Schritt")
                abstand(10)
                gross("Autostart beim Hersteller")
                abstand(20)
                normal(
                    "Manche Tablets haben einen eigenen Autostart-Schalter, den " +
                    "Android nicht verrät — dann kann ich ihn auch nicht für dich setzen.\n\n" +
                    "Suche in den Einstellungen nach „Autostart\", „Automatischer Start\" " +
                    "oder „App-Start verwalten\" und erlaube dort TorbeRix Kiosk.\n\n" +
                    "Gibt es so etwas bei deinem Tablet nicht, ist alles in Ordnung — " +
                    "dann einfach auf „Gibt es hier nicht\" tippen."
                )
                abstand(32)
                // There is no specific target page, so the general settings open; a failed start
                // is ignored. On return the flag recomputes the step, which stays HERSTELLER until
                // the user ticks it below, unless an earlier check has started failing.
                grosserKnopf("Einstellungen öffnen") {
                    wartetAufRueckkehr = true
                    try {
                        startActivity(Intent(Settings.ACTION_SETTINGS))
                    } catch (e: Exception) {}
                }
                abstand(14)
                // The only way for HERSTELLER to count as done, because the manufacturer switch
                // cannot be checked.
                flacherKnopf("Gibt es hier nicht — weiter") {
                    merkeHerstellerGeprueft()
                    weiterZumNaechstenOffenenSchritt()
                    zeichne()
                }
            }
            Schritt.FERTIG -> {
                gross("✓ Fertig")
                abstand(20)
                // The manufacturer tick is left out here; FERTIG can be reached by skipping with
                // permissions still missing, and then the warning text is shown instead.
                if (anzeigeOk() && akkuOk() && meldungenOk()) {
                    normal(
                        "Alles eingestellt. TorbeRix sollte sich nach einem " +
                        "Neustart des Tablets von selbst öffnen.\n\n" +
                        "Probiere es gleich aus, ohne wirklich neu zu starten:"
                    )
                } else {
                    normalWarnung(
                        "Ein Punkt ist noch offen. Der Autostart kann deshalb " +
                        "fehlschlagen.\n\nÜber „Nochmal von vorn\" kannst du ihn nachholen."
                    )
                }
                abstand(32)
                // The result line is appended below the existing views, so each further tap adds
                // one more line until the next redraw.
                grosserKnopf("Autostart jetzt testen") {
                    // Nicht wirklich neu starten, sondern den Start-Dienst
                    // direkt starten.
                    val dienst = Intent(this, KioskStartService::class.java)
                    try {
                        // From Android 8 a service started like this must be started with
                        // startForegroundService, which requires the service to call
                        // startForeground soon after it starts.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(dienst)
                        else startService(dienst)
                        hinweisZeile(
                            "Test läuft — TorbeRix sollte sich in wenigen Sekunden " +
                            "von selbst öffnen."
                        )
                    } catch (e: Exception) {
                        // If the exception has no message, the template shows the text "null".
                        hinweisZeile("Test fehlgeschlagen: ${e.message}")
                    }
                }
                abstand(14)
                flacherKnopf("Weiter zu TorbeRix") { finish() }
                abstand(14)
                // Resets only the manufacturer tick; granted permissions stay, so "Los geht's"
                // then jumps straight to the first step that is still open.
                flacherKnopf("Nochmal von vorn") {
                    getSharedPreferences("torberix_kiosk", MODE_PRIVATE).edit()
                        .putBoolean("hersteller_geprueft", false).apply()
                    aktuell = Schritt.WILLKOMMEN; zeichne()
                }
                abstand(28)
                statusZeile("Über anderen Apps anzeigen", anzeigeOk())
                statusZeile("Akku-Optimierung", akkuOk())
                statusZeile("Benachrichtigungen", meldungenOk())

                abstand(28)
                // Read again on every redraw; the toggle below writes the inverse of this captured
                // value.
                val pinningAn = getSharedPreferences("torberix_kiosk", MODE_PRIVATE)
                    .getBoolean("pinning_an", false)
                klein("Bildschirm fixieren: ${if (pinningAn) "AN" else "AUS"}")
                abstand(8)
                hinweisZeile(
                    if (pinningAn)
                        "Die App laesst sich nicht mehr verlassen. Achtung: Android " +
                        "fragt bei jedem Start nach einer Bestaetigung - nach einem " +
                        "Neustart des Tablets erscheint der Demenz-Bildschirm dann " +
                        "erst, wenn jemand diese Bestaetigung antippt."
                    else
                        "Empfohlen so. Die App laeuft im Vollbild, die Zurueck-Taste " +
                        "ist abgeschaltet - das genuegt fuer den Alltag. Mit " +
                        "Fixierung fragt Android bei jedem Start nach und blockiert " +
                        "den automatischen Start."
                )
                abstand(12)
                flacherKnopf(
                    if (pinningAn) "Fixierung ausschalten" else "Fixierung einschalten"
                ) {
                    // Uses the value captured during this draw; the immediate zeichne() re-reads
                    // it, so the label and the next toggle stay consistent.
                    getSharedPreferences("torberix_kiosk", MODE_PRIVATE).edit()
                        .putBoolean("pinning_an", !pinningAn).apply()
                    zeichne()
                }
            }
        }
    }

    // -------- Bausteine --------

    private fun schrittBildschirm(nummer: Int, titel: String, erklaerung: String,
                                  knopf: String, aktion: () -> Unit) {
        // The total of 3 is fixed; only the current number comes from the caller.
        klein("Schritt $nummer von 3")
        abstand(10)
        gross(titel)
        abstand(20)
        normal(erklaerung)
        abstand(40)
        // The flag is set before aktion(), so returning from whatever page the action opens
        // recomputes the step in onResume.
        grosserKnopf(knopf) { wartetAufRueckkehr = true; aktion() }
        abstand(14)
        flacherKnopf("Überspringen") { weiterNachUeberspringen(); zeichne() }
    }

    /**
     * Moves only forward from the current step and never back to an earlier failing one. Example:
     * on AKKU with the overlay still missing and notifications denied, skipping gives MELDUNGEN,
     * not ANZEIGE. Every other step, including HERSTELLER, maps to FERTIG.
     */
    private fun weiterNachUeberspringen() {
        aktuell = when (aktuell) {
            Schritt.ANZEIGE -> when {
                !akkuOk() -> Schritt.AKKU
                !meldungenOk() -> Schritt.MELDUNGEN
                !herstellerAbgehakt() -> Schritt.HERSTELLER
                else -> Schritt.FERTIG
            }
            Schritt.AKKU -> when {
                !meldungenOk() -> Schritt.MELDUNGEN
                !herstellerAbgehakt() -> Schritt.HERSTELLER
                else -> Schritt.FERTIG
            }
            Schritt.MELDUNGEN -> if (!herstellerAbgehakt()) Schritt.HERSTELLER else Schritt.FERTIG
            else -> Schritt.FERTIG
        }
    }

    /**
     * Title line; textSize on a TextView is in sp, so it scales with the system font size.
     */
    private fun gross(t: String) {
        inhalt.addView(TextView(this).apply {
            text = t; textSize = 30f; setTextColor(Color.WHITE)
        })
    }

    /**
     * Small accent line used for step labels and section headings.
     */
    private fun klein(t: String) {
        inhalt.addView(TextView(this).apply {
            text = t; textSize = 15f; setTextColor(Color.parseColor("#a78bfa"))
        })
    }

    /**
     * Body text with 1.4 times line spacing for the longer explanations.
     */
    private fun normal(t: String) {
        inhalt.addView(TextView(this).apply {
            text = t; textSize = 18f; setTextColor(Color.parseColor("#c0c0d0"))
            setLineSpacing(0f, 1.4f)
        })
    }

    /**
     * Same layout as normal() but in amber, used for the open-point warning on FERTIG.
     */
    private fun normalWarnung(t: String) {
        inhalt.addView(TextView(this).apply {
            text = t; textSize = 18f; setTextColor(Color.parseColor("#f59e0b"))
            setLineSpacing(0f, 1.4f)
        })
    }

    /**
     * The top padding is in raw pixels and separates the hint from the view above.
     */
    private fun hinweisZeile(t: String) {
        inhalt.addView(TextView(this).apply {
            text = t; textSize = 15f; setTextColor(Color.parseColor("#8888a0"))
            setPadding(0, 18, 0, 0)
        })
    }

    /**
     * The green or amber colour and the tick or cross both follow ok, so the state shows even
     * without colour.
     */
    private fun statusZeile(t: String, ok: Boolean) {
        inhalt.addView(TextView(this).apply {
            text = if (ok) "✓  $t" else "✗  $t"
            textSize = 15f
            setTextColor(Color.parseColor(if (ok) "#4ade80" else "#f59e0b"))
            setPadding(0, 6, 0, 0)
        })
    }

    /**
     * The height is in raw pixels, not dp, so the gaps look smaller on denser screens.
     */
    private fun abstand(hoehe: Int) {
        inhalt.addView(View(this).apply {
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, hoehe)
        })
    }

    /**
     * Full-width main action with its own rounded purple background; the click runs aktion on the
     * main thread.
     */
    private fun grosserKnopf(t: String, aktion: () -> Unit) {
        inhalt.addView(Button(this).apply {
            text = t; textSize = 19f; setTextColor(Color.WHITE)
            setPadding(0, 36, 0, 36); gravity = Gravity.CENTER
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#8b5cf6")); cornerRadius = 24f
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { aktion() }
        })
    }

    /**
     * Secondary full-width button with muted colours for skip, reset and exit actions.
     */
    private fun flacherKnopf(t: String, aktion: () -> Unit) {
        inhalt.addView(Button(this).apply {
            text = t; textSize = 16f; setTextColor(Color.parseColor("#a0a0b8"))
            setPadding(0, 26, 0, 26)
            background = GradientDrawable().apply {
                setColor(Color.parseColor("#2a2a3e")); cornerRadius = 20f
            }
            layoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setOnClickListener { aktion() }
        })
    }

    /**
     * Adds a package: URI for this app, which pages such as the battery exemption request need; if
     * startActivity throws, for example because no activity handles the action, the app info page
     * opens instead.
     */
    private fun oeffneMitPaket(aktion: String) {
        try {
            startActivity(Intent(aktion).apply {
                data = Uri.parse("package:$packageName")
            })
        } catch (e: Exception) { oeffneAppInfo() }
    }

    /**
     * The last fallback; if even this fails the exception is dropped and the wizard stays on the
     * same screen.
     */
    private fun oeffneAppInfo() {
        try {
            startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                data = Uri.parse("package:$packageName")
            })
        } catch (e: Exception) {}
    }

    /**
     * The request code and the results are ignored; after 300 ms on the main looper the step is
     * recomputed from the live checks. Example: notifications granted and manufacturer not ticked
     * gives HERSTELLER.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Kurz warten, dann zum naechsten offenen Schritt.
        Handler(Looper.getMainLooper()).postDelayed({
            weiterZumNaechstenOffenenSchritt()
            zeichne()
        }, 300)
    }
}
