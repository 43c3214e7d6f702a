/*
 * Downloads an update APK into the cache folder on a worker thread and installs it. A device owner
 * installs silently through a PackageInstaller session; otherwise the system installer is opened
 * with a FileProvider URI. mitDialog drives the flow: it checks the resolved URL prefix, shows a
 * non-cancelable progress dialog, downloads, then posts back to the main thread to choose the
 * install path. Errors are kept under one preferences key until letzterFehler returns them once,
 * and the result of a silent install arrives later in UpdateErgebnisReceiver. Without the
 * unknown-sources permission the APK path is stored, and wartendesFortsetzen resumes after the
 * user returns from settings.
 */
package de.torberix.kiosk

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import android.provider.Settings
import android.widget.Toast

import androidx.core.content.FileProvider

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

/**
 * Lädt die Update-APK herunter und installiert sie — still per PackageInstaller
 * oder über den Systemdialog „Installieren". Der Update-Ablauf mit Dialog
 * akzeptiert nur Quellen der eigenen Server-Domain.
 */
object UpdateInstaller {

    /**
     * UpdateErgebnisReceiver writes its failure messages into this same preferences file.
     */
    private const val PREFS = "torberix_kiosk"
    /**
     * Holds the absolute path of an APK waiting for the install permission; installerOeffnen sets
     * and clears it, and wartendesFortsetzen reads it.
     */
    private const val SCHLUESSEL_WARTEND = "update_wartende_datei"
    private const val SCHLUESSEL_FEHLER = "update_fehler"
    /**
     * The trailing slash makes the prefix check cover the full host, so a host that only begins
     * with the same name does not pass.
     */
    private const val ERLAUBTE_BASIS = "https://app.heimplaner.example/"

    private fun merker(ctx: Context) =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Ziel für heruntergeladene APKs im Cache-Ordner. */
    private fun zielDatei(ctx: Context): File {
        val ordner = File(ctx.cacheDir, "updates")
        if (!ordner.exists()) ordner.mkdirs()
        // The fixed file name means every download overwrites the previous one.
        return File(ordner, "torberix-kiosk-update.apk")
    }

    /** Liegt ein Fehler aus der Hintergrund-Installation vor? (einmalig anzeigen, dann gelöscht) */
    fun letzterFehler(ctx: Context): String? {
        val merker = merker(ctx)
        val meldung = merker.getString(SCHLUESSEL_FEHLER, null)
        // Read and clear: the message is removed as soon as it is returned, so a second call gives
        // null until a new error is stored.
        if (meldung != null) merker.edit().remove(SCHLUESSEL_FEHLER).apply()
        return meldung
    }

    private fun fehlerMerken(ctx: Context, meldung: String) {
        merker(ctx).edit().putString(SCHLUESSEL_FEHLER, meldung).apply()
        // The FehlerMelder call is guarded so that a failure there cannot undo the message already
        // stored in preferences.
        try { FehlerMelder.merke(ctx, "Update: $meldung") } catch (_: Exception) {}
    }

    /**
     * Vollautomatischer Update-Ablauf: zeigt einen kleinen Fortschrittsdialog
     * (der Nutzer sieht, dass etwas passiert), lädt im Hintergrund und installiert —
     * bei Geräteinhaber-Tablets still, sonst über den Systemdialog.
     */
    fun mitDialog(activity: Activity, gewuenschteUrl: String) {
        // The prefix check applies to the URL that UpdatePruefer returns, not to the one the
        // caller asked for.
        val apkUrl = UpdatePruefer.passendeApkUrl(activity, gewuenschteUrl)
        if (!apkUrl.startsWith(ERLAUBTE_BASIS)) {
            Toast.makeText(activity, "Update nur von app.heimplaner.example erlaubt.", Toast.LENGTH_LONG).show()
            return
        }
        // If the dialog cannot be shown it becomes null, and melde and fertig then do nothing
        // through their safe calls.
        val dialog = try {
            AlertDialog.Builder(activity)
                .setTitle("Tablet-App wird aktualisiert")
                .setMessage("Update wird geladen …")
                .setCancelable(false)
                .show()
        } catch (e: Exception) { null }

        fun melde(text: String) {
            // The download thread calls this, so the change is posted to the main looper, the only
            // thread allowed to touch the dialog.
            Handler(Looper.getMainLooper()).post { try { dialog?.setMessage(text) } catch (_: Exception) {} }
        }
        fun fertig() {
            Handler(Looper.getMainLooper()).post { try { dialog?.dismiss() } catch (_: Exception) {} }
        }

        // Network I/O runs on this thread; everything that touches views or starts activities is
        // posted back to the main looper.
        Thread {
            val zieldatei = zielDatei(activity)
            try {
                herunterladen(apkUrl, zieldatei, ::melde)
            } catch (e: Exception) {
                fertig()
                fehlerMerken(activity, "Download fehlgeschlagen: ${e.message ?: e.toString()}")
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(
                        activity,
                        "Update konnte nicht geladen werden. Bitte WLAN prüfen und erneut versuchen.",
                        Toast.LENGTH_LONG
                    ).show()
                }
                // Leaves only the thread lambda, so nothing is installed after a failed download.
                return@Thread
            }
            Handler(Looper.getMainLooper()).post {
                // If the activity closed during the download, nothing is installed and the file
                // stays in the cache.
                if (activity.isFinishing) return@post
                if (GeraeteVerwaltung.istGeraeteinhaber(activity)) {
                    // For a device owner the dialog stays open with the restart note; only if the
                    // session cannot even be committed does it close and fall back to the system
                    // dialog.
                    melde("Wird installiert … die App startet gleich von selbst neu.")
                    if (!stillInstallieren(activity, zieldatei)) {
                        // Stille Installation nicht möglich → klassischer Systemdialog
                        fertig()
                        installerOeffnen(activity, zieldatei)
                    }
                } else {
                    fertig()
                    installerOeffnen(activity, zieldatei)
                }
            }
        }.start()
    }

    private fun herunterladen(apkUrl: String, zieldatei: File, melde: (String) -> Unit) {
        // Removing the old file first means a leftover from an earlier run is never mistaken for
        // the new download.
        if (zieldatei.exists()) zieldatei.delete()
        val conn = (URL(apkUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15000
            readTimeout = 30000
            setRequestProperty("Cache-Control", "no-cache")
        }
        try {
            // Any status other than 200 aborts before a single byte is written.
            if (conn.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("HTTP ${conn.responseCode}")
            }
            // contentLength is -1 when the server sends no length, and then no percentage is
            // reported at all.
            val gesamt = conn.contentLength
            conn.inputStream.use { input ->
                zieldatei.outputStream().use { out ->
                    val puffer = ByteArray(64 * 1024)
                    var gelesen = 0L
                    var letztePct = -1
                    while (true) {
                        val n = input.read(puffer)
                        if (n < 0) break
                        out.write(puffer, 0, n)
                        gelesen += n
                        if (gesamt > 0) {
                            val pct = (gelesen * 100 / gesamt).toInt()
                            // Progress is reported only when a new 5-point band is entered:
                            // letztePct -1 falls in band 0 by integer division, so 3 % stays
                            // silent, 7 % reports and moves to band 1, 9 % stays silent, and
                            // 10 % reports.
                            if (pct / 5 != letztePct / 5) {
                                letztePct = pct
                                melde("Update wird geladen … $pct %")
                            }
                        }
                    }
                }
            }
        } finally {
            conn.disconnect()
        }
        // A file under 100,000 bytes throws, so mitDialog records the download as failed instead
        // of installing it.
        if (zieldatei.length() < 100_000L) {
            throw IllegalStateException("Datei zu klein (${zieldatei.length()} Bytes)")
        }
    }

    /** Stille Installation per PackageInstaller-Session. Rückgabe true = Auftrag erteilt. */
    private fun stillInstallieren(ctx: Context, apk: File): Boolean {
        // Scheitert Schreiben oder Commit, wird die Session verworfen, damit nichts liegen bleibt.
        var offeneSitzung: PackageInstaller.Session? = null
        return try {
            val dpm = GeraeteVerwaltung.dpm(ctx)
            val admin = GeraeteVerwaltung.admin(ctx)
            // Installationsbeschränkungen vorsorglich aufheben
            try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_APPS) } catch (_: Exception) {}
            try { dpm.clearUserRestriction(admin, UserManager.DISALLOW_INSTALL_UNKNOWN_SOURCES) } catch (_: Exception) {}

            val installer = ctx.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
            // Setting the app package name ties the session to this package.
            params.setAppPackageName(ctx.packageName)
            // Below API 31 the no-user-action flag is not set, so whether a confirmation appears
            // is left to the system.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                @Suppress("NewApi")
                params.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            offeneSitzung = session
            // The size is declared up front, and fsync before the stream closes makes sure the
            // bytes are written before commit.
            session.openWrite("torberix-kiosk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val callback = Intent(ctx, UpdateErgebnisReceiver::class.java)
                .setAction(AKTION_ERGEBNIS)
            // FLAG_MUTABLE from API 31 allows the installer to add its status extras to this
            // intent; FLAG_UPDATE_CURRENT with a fixed request code reuses one PendingIntent
            // across updates.
            val pi = PendingIntent.getBroadcast(
                ctx, 4711, callback,
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            )
            session.commit(pi.intentSender)
            session.close()
            // true means only that the commit was handed over; the real outcome arrives in
            // UpdateErgebnisReceiver.
            true
        } catch (e: Exception) {
            fehlerMerken(ctx, "Stille Installation nicht möglich: ${e.message ?: e.toString()}")
            try { offeneSitzung?.abandon() } catch (_: Exception) {}
            try {
                // Policies are reapplied on failure unless the device is released, because the
                // restrictions may already have been cleared above.
                if (!GeraeteVerwaltung.istFreigegeben(ctx)) GeraeteVerwaltung.richtlinienAnwenden(ctx)
            } catch (_: Exception) {}
            false
        }
    }

    const val AKTION_ERGEBNIS = "de.torberix.kiosk.UPDATE_ERGEBNIS"

    /** Öffnet den Installer der Systemoberfläche mit der heruntergeladenen APK. */
    fun installerOeffnen(activity: Activity, apk: File) {
        try {
            // Ab Android 8: erst die Erlaubnis „Aus dieser Quelle zulassen" holen —
            // der Nutzer wird direkt dorthin geschickt; die Datei wird gemerkt und
            // nach dem Erteilen per wartendesFortsetzen weiter installiert.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !activity.packageManager.canRequestPackageInstalls()) {
                // The path is stored before leaving for settings so that wartendesFortsetzen can
                // find the file on return.
                merker(activity).edit()
                    .putString(SCHLUESSEL_WARTEND, apk.absolutePath).apply()
                Toast.makeText(
                    activity,
                    "Bitte einmalig „Aus dieser Quelle zulassen“ einschalten und dann zurück – " +
                    "die Installation läuft dann weiter.",
                    Toast.LENGTH_LONG
                ).show()
                val settings = Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${activity.packageName}")
                )
                // Lock task mode is stopped because the settings and installer screens belong to
                // other packages and could otherwise be blocked.
                try { activity.stopLockTask() } catch (_: Exception) {}
                activity.startActivity(settings)
                return
            }
            // Clearing the pending path here stops a later resume from opening the installer a
            // second time.
            merker(activity).edit().remove(SCHLUESSEL_WARTEND).apply()
            // The authority packageName + ".files" must match the declared FileProvider; the read
            // grant lets the installer open the private cache file.
            val uri = FileProvider.getUriForFile(
                activity, activity.packageName + ".files", apk
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "application/vnd.android.package-archive")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            try { activity.stopLockTask() } catch (_: Exception) {}
            activity.startActivity(intent)
        } catch (e: Exception) {
            fehlerMerken(activity, "Installer nicht erreichbar: ${e.message ?: e.toString()}")
            Toast.makeText(
                activity,
                "Der Installer ließ sich nicht öffnen: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Nach Rückkehr aus den Einstellungen: weitermachen, falls eine Datei aussteht. */
    fun wartendesFortsetzen(activity: Activity) {
        // Without a stored path there is nothing to resume.
        val pfad = merker(activity).getString(SCHLUESSEL_WARTEND, null) ?: return
        val apk = File(pfad)
        // A file that has gone, for example after the cache was cleared, drops the stale entry.
        if (!apk.exists()) {
            merker(activity).edit().remove(SCHLUESSEL_WARTEND).apply()
            return
        }
        // If the permission is still missing the entry stays, so the next call tries again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || activity.packageManager.canRequestPackageInstalls()) {
            installerOeffnen(activity, apk)
        }
    }
}
