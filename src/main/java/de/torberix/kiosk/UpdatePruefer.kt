package de.torberix.kiosk

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL

/**
 * Prüft im Hintergrund, ob eine neuere App-Version auf dem Server liegt.
 * Wenn ja, wird ein Hinweis angezeigt – mit der Download-Adresse zur APK-Datei.
 * Die Installation selbst muss einmal per Tippen bestätigt werden.
 */
object UpdatePruefer {

    private const val VERSION_URL = "https://downloads.tafelapp.example/kiosk-version.json"
    private const val BASIS_URL = "https://downloads.tafelapp.example/"
    // Höchstens einmal pro Tag prüfen
    private const val ABSTAND_MS = 24L * 60 * 60 * 1000

    fun pruefeImHintergrund(activity: Activity) {
        val merker = activity.getSharedPreferences("torberix_kiosk", Context.MODE_PRIVATE)
        val zuletzt = merker.getLong("update_zuletzt_geprueft", 0L)
        val jetzt = System.currentTimeMillis()
        if (jetzt - zuletzt < ABSTAND_MS) return
        merker.edit().putLong("update_zuletzt_geprueft", jetzt).apply()
        pruefe(activity)
    }

    /** Prüfung auf Wunsch (Brücke), ohne die Tages-Wartezeit. */
    fun jetztPruefen(activity: Activity) = pruefe(activity)

    /**
     * Download-Adresse für ein gewünschtes Update: eine volle Adresse bleibt, ein bloßer
     * Dateiname gilt wie „apk“ in der Versionsdatei relativ zu BASIS_URL.
     */
    fun passendeApkUrl(activity: Activity, gewuenschteUrl: String): String {
        val url = gewuenschteUrl.trim()
        return if (url.contains("://")) url else BASIS_URL + url
    }

    private fun pruefe(activity: Activity) {
        Thread {
            try {
                val verbindung = (URL(VERSION_URL).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 8000
                    readTimeout = 8000
                    requestMethod = "GET"
                    setRequestProperty("Cache-Control", "no-cache")
                }
                val text = try {
                    if (verbindung.responseCode != HttpURLConnection.HTTP_OK) return@Thread
                    verbindung.inputStream.bufferedReader().use { it.readText() }
                } finally {
                    verbindung.disconnect()
                }

                val daten = JSONObject(text)
                val serverCode = daten.optInt("versionCode", 0)
                val serverName = daten.optString("version", "")
                val apkDatei = daten.optString("apk", "torberix-kiosk.apk")
                val hinweis = daten.optString("hinweis", "")

                val eigenerCode = try {
                    activity.packageManager
                        .getPackageInfo(activity.packageName, 0).versionCode
                } catch (e: Exception) { 0 }

                if (serverCode > eigenerCode) {
                    Handler(Looper.getMainLooper()).post {
                        if (!activity.isFinishing) {
                            zeigeAngebot(activity, serverName, hinweis, BASIS_URL + apkDatei)
                        }
                    }
                }
            } catch (e: Exception) {
                // Fehler bei Abruf oder Auswertung – dann still überspringen
            }
        }.start()
    }

    private fun zeigeAngebot(activity: Activity, version: String, hinweis: String, apkUrl: String) {
        val text = StringBuilder()
        text.append("Für die Tablet-App liegt Version ").append(version).append(" bereit.\n\n")
        if (hinweis.isNotEmpty()) {
            text.append(hinweis).append("\n\n")
        }
        text.append("Nach dem Herunterladen einmal auf „Installieren\" tippen. Deine Anmeldung bleibt erhalten.")

        try {
            AlertDialog.Builder(activity)
                .setTitle("Neue Version verfügbar")
                .setMessage(text.toString())
                .setPositiveButton("Jetzt laden") { _, _ ->
                    try {
                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl)))
                    } catch (e: Exception) {
                        // Adresse lässt sich nicht öffnen – dann überspringen
                    }
                }
                .setNegativeButton("Später", null)
                .show()
        } catch (e: Exception) {
            // Falls das Fenster nicht angezeigt werden kann, wird es übersprungen
        }
    }
}
