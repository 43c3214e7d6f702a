/*
 * Shows a web app full screen in a WebView and keeps the device in kiosk mode: system bars hidden,
 * screen kept on, and lock task started on resume when GeraeteVerwaltung asks for it. A root
 * FrameLayout stacks three layers: the hidden emergency page, the WebView and a loading hint.
 * Visibility plus bringToFront decide which layer is on top. Five quick taps in the top right
 * corner switch to the emergency page, and its button switches back. Page load errors and
 * JavaScript errors are collected, and after timed checks they are shown on the loading hint.
 * Public methods near the end are entry points for the JavaScript bridge and open setup, printing
 * and the PIN-protected maintenance menu.
 */
package de.torberix.kiosk

import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.Settings
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import org.json.JSONObject

class StartActivity : AppCompatActivity() {

    /**
     * Root container. Children are added in the order auskunft, webView, ladeHinweis, so without
     * bringToFront calls the loading hint lies on top.
     */
    private lateinit var rahmen: FrameLayout
    private lateinit var auskunft: ScrollView
    /**
     * Both stay null until the first oeffneTorbeRix call creates them. After that they are reused
     * and never recreated.
     */
    private var webView: WebView? = null
    private var ladeHinweis: TextView? = null
    /**
     * Cleared when the corner gesture opens the emergency page and set again by oeffneTorbeRix.
     * onResume hides the system bars only while this is true.
     */
    private var kioskAktiv = true

    /**
     * Counts corner taps in a row; letzterEckenTap holds the time of the last one in milliseconds,
     * compared against ECKE_ZEITFENSTER_MS.
     */
    private var eckenTaps = 0
    private var letzterEckenTap = 0L
    // JS-Fehler, die die Web-App beim Laden geworfen hat
    private val webFehler = mutableListOf<String>()
    // Die Hauptseite ist nicht geladen; der Fehlerhinweis bleibt bis zum nächsten Tippen.
    private var ladeFehler = false
    // Die Druck-WebView muss leben, bis PrintManager ihren Adapter hat.
    internal var druckWebView: WebView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any view is built, so FehlerMelder is set up before the rest of onCreate
        // runs.
        FehlerMelder.einrichten(this)
        try { GeraeteVerwaltung.richtlinienAnwendenFallsNoetig(this) } catch (e: Exception) {}

        // rahmen must exist before baueAuskunft, because that method adds the emergency page to
        // it.
        rahmen = FrameLayout(this)
        rahmen.setBackgroundColor(Color.parseColor("#7c3aed"))
        setContentView(rahmen)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        baueAuskunft()

        val merker = getSharedPreferences("torberix_kiosk", MODE_PRIVATE)
        // The flag is written right after setup is started, not when setup ends. Setup therefore
        // opens automatically on one start only, even if it is left early.
        val ersterStart = !merker.getBoolean("einrichtung_erledigt", false)
        if (ersterStart) {
            // Einrichtung einmal starten; danach direkt zur App
            try { startActivity(Intent(this, EinrichtungActivity::class.java)) } catch (e: Exception) {}
            merker.edit().putBoolean("einrichtung_erledigt", true).apply()
        }

        // Also runs on the first start, so the web app loads underneath the setup activity.
        oeffneTorbeRix()
    }

    override fun onResume() {
        super.onResume()
        // Requires an existing WebView, so a resume before the first oeffneTorbeRix leaves the
        // bars alone.
        if (kioskAktiv && webView != null) hideSystemBars()
        // Bildschirm fixieren (Einrichtung) oder Geräteinhaber, solange nicht freigegeben
        try { if (GeraeteVerwaltung.sperreGewuenscht(this)) startLockTask() } catch (e: Exception) {}
        // Wartet ein Update auf „Aus dieser Quelle zulassen“, geht es nach der Rückkehr weiter.
        try { UpdateInstaller.wartendesFortsetzen(this) } catch (e: Exception) {}
    }

    // ----- Eigene Auskunfts-/Nothilfesseite (verborgen, nur per 5x-Ecke) -----

    private fun baueAuskunft() {
        // Built once in onCreate. Because it is added to rahmen first, it is the bottom layer
        // until zeigeAuskunft brings it to the front.
        auskunft = ScrollView(this)
        auskunft.setBackgroundColor(Color.parseColor("#7c3aed"))
        val spalte = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(56, 72, 56, 72)
        }
        auskunft.addView(spalte)
        rahmen.addView(auskunft, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

        var version = "?"
        // If the package info or versionName cannot be read, "?" is shown instead.
        try { version = packageManager.getPackageInfo(packageName, 0).versionName ?: "?" } catch (e: Exception) {}

        title(spalte, "TorbeRix-Kiosk")
        text(spalte, "Version $version", 18, "#e9d5ff")
        spacer(spalte, 24)

        text(spalte, "Android ${Build.VERSION.RELEASE} · ${Build.MANUFACTURER} ${Build.MODEL}", 14, "#e9d5ff")
        text(spalte, pruefeWebView(), 14, "#e9d5ff")
        spacer(spalte, 24)

        // The block is added only when holeUndLoesche returns a non-null text. Only the first 900
        // characters are shown.
        FehlerMelder.holeUndLoesche(this)?.let { f ->
            text(spalte, "Fehler beim letzten Start:", 16, "#fecaca")
            spacer(spalte, 6)
            text(spalte, f.take(900), 12, "#fecaca")
            spacer(spalte, 20)
        }

        // Calls oeffneTorbeRix, which hides this page and brings back the existing WebView without
        // reloading it.
        button(spalte, "Zurück zu TorbeRix") { oeffneTorbeRix() }
        spacer(spalte, 12)
        button(spalte, "Einrichtung öffnen") {
            try { startActivity(Intent(this, EinrichtungActivity::class.java)) } catch (e: Exception) {}
        }
        spacer(spalte, 20)
        text(spalte, "Diese Seite ist nur für den Notfall gedacht. Sie erscheint nicht von selbst — nur wenn jemand 5× schnell in die obere rechte Ecke tippt.", 13, "#e9d5ff")
    }

    /**
     * On API 26 and newer it reports the current WebView package and its version, or "FEHLT" when
     * there is none. Older versions report OK without checking. Any Throwable becomes an error
     * line instead of crashing the page.
     */
    private fun pruefeWebView(): String = try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val p = WebView.getCurrentWebViewPackage()
            if (p == null) "WebView: FEHLT" else "WebView: OK (${p.versionName})"
        } else "WebView: OK"
    } catch (t: Throwable) { "WebView: FEHLER ${t.message ?: ""}" }

    // ----- WebView mit der TorbeRix-App aufbauen -----

    private fun oeffneTorbeRix() {
        // Only the first call builds the WebView, the hint and the first load. Every call then
        // runs the visibility switch and schedules the delayed checks below.
        if (webView == null) {
            // Ladehinweis; ein Tipp darauf lädt die App neu
            ladeHinweis = TextView(this).apply {
                text = "TorbeRix wird geladen …"
                setTextColor(Color.WHITE)
                textSize = 24f
                gravity = Gravity.CENTER
                setBackgroundColor(Color.parseColor("#7c3aed"))
                // The tap loads the start page again and forgets the failed load and the JS errors
                // of earlier loads. Before the WebView exists, webView is null and the tap does
                // nothing.
                setOnClickListener { ladeFehler = false; webFehler.clear(); webView?.loadUrl(START_URL) }
            }

            webView = WebView(this).apply {
                setBackgroundColor(Color.parseColor("#1e1e2e"))
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                settings.setSupportZoom(false)
                settings.builtInZoomControls = false
                settings.loadWithOverviewMode = true
                settings.useWideViewPort = true
                settings.mediaPlaybackRequiresUserGesture = false
                var version = "?"
                try { version = packageManager.getPackageInfo(packageName, 0).versionName ?: "?" } catch (e: Exception) {}
                // The agent string gains " TorbeRixKiosk/" plus versionName, for example "
                // TorbeRixKiosk/2.1", or " TorbeRixKiosk/?" when the version cannot be read.
                settings.userAgentString = settings.userAgentString + " TorbeRixKiosk/" + version
                // Page scripts reach the KioskBruecke instance under the global name
                // TorbeRixKiosk.
                addJavascriptInterface(KioskBruecke(this@StartActivity), "TorbeRixKiosk")
                webChromeClient = object : WebChromeClient() {
                    // JS-Fehler sammeln, um eine leere Seite erklären zu können
                    override fun onConsoleMessage(msg: ConsoleMessage?): Boolean {
                        // Each ERROR message is stored with its line number and schedules its own
                        // check 4 s later, so three errors lead to three checks. Returning true
                        // marks the message as handled.
                        if (msg != null && msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                            webFehler.add("${msg.message()}  (Zeile ${msg.lineNumber()})")
                            // Kurz warten, dann pruefen, ob die Seite leer bleibt
                            Handler(Looper.getMainLooper())
                                .postDelayed({ pruefeObSeiteLeerIst() }, 4000)
                        }
                        return true
                    }
                }
                webViewClient = object : WebViewClient() {
                    override fun onPageFinished(view: WebView?, url: String?) {
                        super.onPageFinished(view, url)
                        // about:blank is skipped so an empty placeholder load does not hide the
                        // loading hint, and after a failed main page the error hint stays.
                        if (url != null && url != "about:blank") {
                            if (!ladeFehler) ladeHinweis?.visibility = View.GONE
                            hideSystemBars()
                            // Erst nach kurzer Zeit auf leere Seite pruefen
                            Handler(Looper.getMainLooper())
                                .postDelayed({ pruefeObSeiteLeerIst() }, 5000)
                        }
                    }
                    override fun onReceivedError(
                        view: WebView?,
                        request: WebResourceRequest?,
                        error: WebResourceError?
                    ) {
                        super.onReceivedError(view, request, error)
                        // Failures of subresources such as images or scripts are ignored. Only a
                        // failed main frame sets ladeFehler and replaces the hint text.
                        if (request?.isForMainFrame != true) return
                        ladeFehler = true
                        // The description may be null, and then the line with the reason is left
                        // out of the message.
                        val grund = try { error?.description?.toString() ?: "" } catch (e: Exception) { "" }
                        ladeHinweis?.apply {
                            text = "TorbeRix konnte nicht geladen werden.\n\n" +
                                (if (grund.isNotEmpty()) "$grund\n\n" else "") +
                                "Meist fehlt das WLAN.\n\nZum erneuten Versuchen hier tippen."
                            visibility = View.VISIBLE
                            bringToFront()
                        }
                    }
                    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                        val host = request.url.host ?: ""
                        // The dot keeps look-alike hosts out. With TARGET_HOST "a.example",
                        // "app.a.example" and "a.example" stay in the WebView, while "xa.example"
                        // is handed to another app. Data and other URLs without a host have an
                        // empty host and are handed off too.
                        return if (host == TARGET_HOST || host.endsWith(".$TARGET_HOST")) {
                            false  // innerhalb der App bleiben
                        } else {
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, request.url))
                                true
                            } catch (e: Exception) {
                                // If no app can open the link, false lets the WebView load it
                                // itself.
                                false
                            }
                        }
                    }
                }
            }
            // The hint is added after the WebView so it covers the page until onPageFinished hides
            // it.
            rahmen.addView(webView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            rahmen.addView(ladeHinweis, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            webView!!.loadUrl(START_URL)
        }
        // Works on both the first and later calls: the emergency page is hidden and the WebView
        // and hint are raised. The hint is raised last, so an error hint that is still visible
        // stays on top.
        auskunft.visibility = View.GONE
        webView?.visibility = View.VISIBLE
        webView?.bringToFront(); ladeHinweis?.bringToFront()
        kioskAktiv = true
        hideSystemBars()

        // Scheduled on every call, including each press of the "Zurück zu TorbeRix" button, so the
        // setup checks and the update check can run again. The isFinishing test skips them once
        // the activity is closing.
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) einrichtungPruefen()
        }, 4000)
        Handler(Looper.getMainLooper()).postDelayed({
            if (!isFinishing) try { UpdatePruefer.pruefeImHintergrund(this) } catch (e: Exception) {}
        }, 15000)
    }

    // Erkennt eine weiße/leere Seite: nach dem Laden keine sichtbaren Zeichen
    private fun pruefeObSeiteLeerIst() {
        // Runs only from delayed callbacks and returns early without a WebView.
        val web = webView ?: return
        try {
            web.evaluateJavascript("(document.body ? document.body.innerText.trim().length : 0)") { wert ->
                val anzahl = wert?.trim()?.toIntOrNull() ?: -1
                // Needs both conditions. Example: body text "" gives "0", and with one stored
                // error the hint appears. A page with 37 characters or one with no errors leaves
                // the hint hidden. Only the first three errors are listed.
                if (anzahl in 0..5 && webFehler.isNotEmpty()) {
                    ladeHinweis?.apply {
                        text = "Die Seite wurde geladen, zeigt aber nichts an.\n\n" +
                               "Fehler:\n" + webFehler.take(3).joinToString("\n\n") +
                               "\n\nZum erneuten Versuchen hier tippen."
                        textSize = 15f
                        visibility = View.VISIBLE
                        bringToFront()
                    }
                }
            }
        } catch (e: Exception) {}
    }

    /**
     * The WebView is only hidden, so its page and history stay loaded for the way back.
     */
    private fun zeigeAuskunft() {
        webView?.visibility = View.GONE
        ladeHinweis?.visibility = View.GONE
        auskunft.visibility = View.VISIBLE
        auskunft.bringToFront()
        zeigeSystemBars()
    }

    private fun hideSystemBars() {
        try {
            // On API 30 and newer the bars hide through the insets controller. A swipe shows them
            // briefly, and they hide again on their own.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                window.insetsController?.let { c ->
                    c.hide(WindowInsets.Type.systemBars())
                    c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Before API 30, sticky immersive flags hide the status and navigation bars and
                // lay the content out behind them.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                    View.SYSTEM_UI_FLAG_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                )
            }
        } catch (e: Exception) {}
    }

    private fun zeigeSystemBars() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Undoes hideSystemBars so the emergency page shows the bars. The next
                // oeffneTorbeRix hides them again.
                window.insetsController?.show(WindowInsets.Type.systemBars())
            } else {
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
            }
        } catch (e: Exception) {}
    }

    // 5x schnell in die obere rechte Ecke tippen = Notfall-Auskunft
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Only ACTION_DOWN counts, and a touch outside the corner resets the count. The window
        // applies between consecutive taps: taps at 0, 2500, 5000, 7500 and 10000 ms open the
        // page, while a gap of 3001 ms starts the count again at one.
        if (ev.action == MotionEvent.ACTION_DOWN) {
            val breite = window.decorView.width
            // ECKE_PX is compared with raw pixel coordinates, so the corner area is 140 by 140
            // pixels whatever the screen density.
            if (ev.x > breite - ECKE_PX && ev.y < ECKE_PX) {
                val jetzt = System.currentTimeMillis()
                if (jetzt - letzterEckenTap > ECKE_ZEITFENSTER_MS) eckenTaps = 0
                letzterEckenTap = jetzt
                eckenTaps++
                if (eckenTaps >= ECKE_TAPS_NOETIG) {
                    eckenTaps = 0
                    kioskAktiv = false
                    Toast.makeText(this, "Zurück zur Übersicht", Toast.LENGTH_SHORT).show()
                    zeigeAuskunft()
                }
            } else {
                eckenTaps = 0
            }
        }
        // The event is always passed on, so corner taps also reach the web page underneath.
        return super.dispatchTouchEvent(ev)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        val web = webView
        // While the WebView is visible, Back only steps back through its history and never leaves
        // the activity. Behind the emergency page, the default Back behaviour applies.
        if (web != null && web.visibility == View.VISIBLE) {
            if (web.canGoBack()) web.goBack()
        } else {
            super.onBackPressed()
        }
    }

    // ----- Für die JavaScript-Brücke (KioskBruecke) -----

    fun webJs(code: String) {
        // The code runs without a result callback. Errors, and the case of no WebView, are
        // ignored.
        try { webView?.evaluateJavascript(code, null) } catch (e: Exception) {}
    }

    fun einrichtungPerBruecke() {
        try { startActivity(Intent(this, EinrichtungActivity::class.java)) } catch (e: Exception) {}
    }

    /** Zustand für die Web-App; läuft im Thread der Brücke, darum ohne Views. */
    fun brueckenStatus(): String = JSONObject()
        .put("version", try { packageManager.getPackageInfo(packageName, 0).versionName ?: "?" } catch (e: Exception) { "?" })
        .put("geraeteinhaber", GeraeteVerwaltung.istGeraeteinhaber(this))
        .put("freigegeben", GeraeteVerwaltung.istFreigegeben(this))
        .put("pinGesetzt", ElternPin.istGesetzt(this))
        .put("startbildschirm", Startbildschirm.istStandard(this))
        .put("startbildschirmAngeboten", Startbildschirm.aliasIstAn(this))
        .put("updateFehler", UpdateInstaller.letzterFehler(this) ?: JSONObject.NULL)
        .toString()

    /** Lädt das HTML in eine eigene WebView und druckt sie, sobald die Seite fertig ist. */
    fun druckenPerBruecke(html: String, titel: String) {
        // Kept in a field so the WebView stays referenced while it loads. A second call before the
        // first page finishes replaces the reference.
        druckWebView = WebView(this).apply {
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView, url: String?) {
                    try {
                        val drucker = getSystemService(PRINT_SERVICE) as PrintManager
                        drucker.print(titel, view.createPrintDocumentAdapter(titel), PrintAttributes.Builder().build())
                    } catch (e: Exception) {
                        Toast.makeText(this@StartActivity, "Drucken nicht möglich: ${e.message}", Toast.LENGTH_LONG).show()
                    }
                    // Cleared after both a successful print call and a failure.
                    druckWebView = null
                }
            }
            // Loads the given HTML with no base URL, and onPageFinished above then starts
            // printing.
            loadDataWithBaseURL(null, html, "text/html", "UTF-8", null)
        }
    }

    /** Wartungsmenü hinter der Eltern-PIN: die Aktionen des Besitzers. */
    fun wartungPerBruecke() {
        // The menu opens only inside the callback that abfragenDialog is given.
        ElternPin.abfragenDialog(this) {
            val frei = GeraeteVerwaltung.istFreigegeben(this)
            // The index order must match the when branch below. frei is read once, so the label
            // and the action of item 1 always agree for this dialog.
            val punkte = arrayOf(
                "Eltern-PIN ändern",
                if (frei) "Kiosk wieder sperren" else "Kiosk freigeben",
                "Als Startbildschirm wählen",
                "Startbildschirm zurückgeben"
            )
            try {
                AlertDialog.Builder(this)
                    .setTitle("Wartung")
                    .setItems(punkte) { _, welcher ->
                        when (welcher) {
                            0 -> ElternPin.festlegenDialog(this, true) {}
                            1 -> if (frei) GeraeteVerwaltung.wiederSperren(this) else GeraeteVerwaltung.freigeben(this)
                            2 -> Startbildschirm.auswahlOeffnen(this)
                            3 -> Startbildschirm.zurueckgeben(this)
                        }
                    }
                    .setNegativeButton("Schließen", null)
                    .show()
            } catch (e: Exception) {}
        }
    }

    // ----- Freundliche Helfer für den Notfall-Bildschirm -----

    private fun title(eltern: LinearLayout, t: String) {
        // textSize values in these helpers are in sp, while spacer heights and padding are plain
        // pixels.
        eltern.addView(TextView(this).apply { text = t; textSize = 30f; setTextColor(Color.WHITE) })
    }
    private fun text(eltern: LinearLayout, t: String, groesse: Int, farbe: String) {
        eltern.addView(TextView(this).apply {
            text = t; textSize = groesse.toFloat()
            setTextColor(Color.parseColor(farbe)); setLineSpacing(0f, 1.3f)
        })
    }
    private fun spacer(eltern: LinearLayout, hoehe: Int) {
        eltern.addView(View(this), LinearLayout.LayoutParams(MATCH_PARENT, hoehe))
    }
    private fun button(eltern: LinearLayout, t: String, aktion: () -> Unit) {
        eltern.addView(Button(this).apply {
            text = t; textSize = 18f; gravity = Gravity.CENTER
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
            setOnClickListener { aktion() }
        })
    }

    /**
     * Runs 4 s after each oeffneTorbeRix. Steps 1 and 2 ask again on every run as long as the
     * permission or exemption is still missing. Step 3 asks only once, through a stored flag.
     */
    private fun einrichtungPruefen() {
        // 1. Benachrichtigungen erlauben (Android 13+)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(arrayOf(android.Manifest.permission.POST_NOTIFICATIONS), 1001)
            }
        } catch (e: Exception) {}

        // 2. Akku-Spar-Ausnahme fordern
        try {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                val i = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                i.data = Uri.parse("package:$packageName")
                startActivity(i)
            }
        } catch (e: Exception) {}

        // 3. Anzeigen ueber anderen Apps (nur einmal fragen)
        try {
            if (!Settings.canDrawOverlays(this)) {
                val merker = getSharedPreferences("torberix_kiosk", MODE_PRIVATE)
                if (!merker.getBoolean("overlay_gefragt", false)) {
                    // The flag is saved before the settings screen opens, so a failed start does
                    // not lead to a second request.
                    merker.edit().putBoolean("overlay_gefragt", true).apply()
                    startActivity(Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:$packageName")))
                }
            }
        } catch (e: Exception) {}
    }

    companion object {
        private const val START_URL = "https://app.kalender-kiosk.example"
        private const val TARGET_HOST = "kalender-kiosk.example"
        /**
         * Side length of the corner tap area in pixels. Five taps are needed, and at most 3000 ms
         * may pass between two of them.
         */
        private const val ECKE_PX = 140
        private const val ECKE_TAPS_NOETIG = 5
        private const val ECKE_ZEITFENSTER_MS = 3000L
    }
}
