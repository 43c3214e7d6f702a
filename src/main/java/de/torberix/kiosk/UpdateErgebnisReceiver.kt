/*
 * Handles the status broadcast that the PackageInstaller session commit in UpdateInstaller sends
 * through its PendingIntent. Success needs nothing. A pending user action starts the confirmation
 * intent carried in the extras. Any other status is logged through FehlerMelder and stored under
 * the preferences key that UpdateInstaller.letzterFehler reads once and clears. Device policies
 * are then reapplied and a toast is shown. Each side effect has its own try block, so one failing
 * step does not stop the later ones.
 */
package de.torberix.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.widget.Toast

/**
 * Empfängt das Ergebnis der stillen Installation (PackageInstaller-Sessions).
 * Ein STATUS_PENDING_USER_ACTION bedeutet, dass doch der Systembestätigungsdialog
 * aufgehen muss — der wird dann gestartet. Fehlschläge werden gemerkt und angezeigt.
 */
class UpdateErgebnisReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Defaulting to STATUS_FAILURE means a broadcast without EXTRA_STATUS takes the error
        // branch.
        when (
            val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            )
        ) {
            PackageInstaller.STATUS_SUCCESS -> {}
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Selten: System fordert doch Bestätigung → jetzt den Systemdialog zeigen
                @Suppress("DEPRECATION")
                val intentDialog = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                intentDialog?.let {
                    // A broadcast receiver's context has no activity task, so NEW_TASK is needed
                    // to start the confirmation screen from here.
                    it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try { context.startActivity(it) } catch (_: Exception) {}
                }
            }
            else -> {
                // Without a status message the number itself is shown, e.g. status 3 becomes
                // "Status 3".
                val meldung = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                    ?: "Status $status"
                try {
                    FehlerMelder.merke(context, "Update fehlgeschlagen: $meldung")
                } catch (_: Exception) {}
                // Same file and key as PREFS and SCHLUESSEL_FEHLER in UpdateInstaller, so its
                // letzterFehler returns this text once and then removes it.
                context.getSharedPreferences("torberix_kiosk", Context.MODE_PRIVATE)
                    .edit().putString("update_fehler", "Installation fehlgeschlagen: $meldung").apply()
                // Geräterichtlinien wieder anwenden, solange das Gerät nicht freigegeben ist
                try {
                    // Only a device owner that has not been released gets its policies applied
                    // again, since stillInstallieren clears install restrictions before
                    // committing.
                    if (GeraeteVerwaltung.istGeraeteinhaber(context) &&
                        !GeraeteVerwaltung.istFreigegeben(context)
                    ) GeraeteVerwaltung.richtlinienAnwenden(context)
                } catch (_: Exception) {}
                try {
                    Toast.makeText(
                        context, "Update fehlgeschlagen: $meldung", Toast.LENGTH_LONG
                    ).show()
                } catch (_: Exception) {}
            }
        }
    }
}
