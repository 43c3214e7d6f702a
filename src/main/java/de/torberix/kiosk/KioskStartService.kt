package de.torberix.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.UserManager

/**
 * Kurzlebiger Vordergrund-Dienst, der nach einem Neustart des Tablets die App oeffnet:
 * Hochfahren -> BootReceiver -> dieser Dienst -> kurz warten -> App oeffnen.
 *
 * Ist der Nutzer nach der Wartezeit noch nicht entsperrt, wird noch einmal
 * laenger gewartet und die App dann geoeffnet.
 */
class KioskStartService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // startForeground has to run first in onStartCommand, because a service started with
        // startForegroundService that never calls it can be stopped by the system.
        starteAlsVordergrundDienst()
        // Nach kurzer Wartezeit die App oeffnen.
        Handler(Looper.getMainLooper()).postDelayed({
            val userManager = getSystemService(Context.USER_SERVICE) as? UserManager
            // A missing UserManager is treated as unlocked, so the app opens after WARTEN_MS
            // alone.
            if (userManager != null && !userManager.isUserUnlocked) {
                // Noch nicht entsperrt -> nach zehn Sekunden ohne erneute Pruefung oeffnen
                Handler(Looper.getMainLooper()).postDelayed({
                    try {
                        val spaeter = Intent(this, StartActivity::class.java)
                        spaeter.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        startActivity(spaeter)
                    } catch (e: Exception) { }
                    stopSelf()
                }, 10_000)
                // This return ends only the lambda, so the immediate open below is skipped and
                // stopSelf runs only in the delayed path.
                return@postDelayed
            }
            try {
                val oeffnen = Intent(this, StartActivity::class.java)
                oeffnen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                startActivity(oeffnen)
            } catch (e: Exception) {
            }
            // The service stops even when the start attempt fails, so the notification never stays
            // behind.
            stopSelf()
        }, WARTEN_MS)
        // Wird der Dienst beendet, ist er erledigt — nicht neu starten lassen.
        return START_NOT_STICKY
    }

    private fun starteAlsVordergrundDienst() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val kanal = NotificationChannel(KANAL_ID, "TorbeRix wird gestartet",
                NotificationManager.IMPORTANCE_LOW)
            kanal.description = "Kurze Meldung, waehrend TorbeRix nach einem Neustart geoeffnet wird."
            // Creating a channel that already exists with the same ID makes no new channel, so
            // this can safely run on every start.
            manager.createNotificationChannel(kanal)
        }
        // Symbol aus dem Android-System, das es auf jedem Geraet gibt.
        val hinweis = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, KANAL_ID)
                .setContentTitle("TorbeRix wird geoeffnet")
                .setContentText("Das Tablet wurde neu gestartet.")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .build()
            else
            @Suppress("DEPRECATION")
            Notification.Builder(this)
                .setContentTitle("TorbeRix wird geoeffnet")
                .setContentText("Das Tablet wurde neu gestartet.")
                .setSmallIcon(android.R.drawable.ic_popup_sync)
                .build()
        try {
            // The ID must not be 0, because startForeground does not accept 0 as a notification
            // ID.
            startForeground(BENACHRICHTIGUNG_ID, hinweis)
        } catch (e: Exception) {
            // Selbst wenn die Meldung nicht erscheint — die App wird trotzdem geoeffnet.
        }
    }

    companion object {
        private const val KANAL_ID = "torberix_kiosk_start"
        private const val BENACHRICHTIGUNG_ID = 4711
        // Wartezeit vor dem Oeffnen der App
        private const val WARTEN_MS = 8_000L
    }
}
