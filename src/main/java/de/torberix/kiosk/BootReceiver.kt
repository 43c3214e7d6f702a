package de.torberix.kiosk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

/**
 * Startet die App nach dem Einschalten (BOOT_COMPLETED) automatisch.
 *
 * Statt die App direkt aus diesem Receiver zu starten, wird ein kleiner
 * Vordergrund-Dienst gestartet, der die App nach einer Wartezeit oeffnet.
 */
class BootReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val aktion = intent.action ?: return
        // Normales Hochfahren, Schnellstart-Varianten und App-Aktualisierung
        val hochgefahren = aktion == Intent.ACTION_BOOT_COMPLETED ||
            aktion == "android.intent.action.QUICKBOOT_POWERON" ||
            aktion == "com.htc.intent.action.QUICKBOOT_POWERON" ||           // HTC
            aktion == Intent.ACTION_MY_PACKAGE_REPLACED                     // App wurde aktualisiert
        // Any other action that reaches this receiver ends here, so an intent without a matching
        // boot or replace action never starts the service.
        if (!hochgefahren) return

        val dienst = Intent(context, KioskStartService::class.java)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // From Android O on, a background start must use startForegroundService, and the
                // service then has to call startForeground promptly.
                context.startForegroundService(dienst)
            } else {
                context.startService(dienst)
            }
        } catch (e: Exception) {
            // Laesst sich der Dienst nicht starten, direkt die App-Startseite versuchen.
            try {
                // Fallback if the service start throws; FLAG_ACTIVITY_NEW_TASK is required because
                // a receiver context has no task of its own.
                val oeffnen = Intent(context, StartActivity::class.java)
                oeffnen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(oeffnen)
            } catch (e2: Exception) {
            }
        }
    }
}
