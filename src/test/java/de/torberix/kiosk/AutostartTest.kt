/*
 * Drives the autostart chain under Robolectric: each start broadcast must start KioskStartService,
 * which shows a foreground notification, waits on the paused main looper, then opens StartActivity
 * in a new task and stops itself. The wait is checked from both sides, once 100 ms before the
 * deadline and once at it, for an unlocked user and for a locked one.
 */
package de.torberix.kiosk

import android.content.Context
import android.content.Intent
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Autostart: boot broadcast -> BootReceiver -> KioskStartService -> StartActivity. */
@RunWith(RobolectricTestRunner::class)
class AutostartTest {

    /**
     * Takes the next recorded service start off the application, so each call uses up one entry
     * and null means none is left.
     */
    private fun dienstGestartet() = shadowOf(app).nextStartedService?.component?.className

    @Test
    fun startAktionenStartenDenDienstAndereNicht() {
        for (aktion in listOf(Intent.ACTION_BOOT_COMPLETED, "android.intent.action.QUICKBOOT_POWERON",
                "com.htc.intent.action.QUICKBOOT_POWERON", Intent.ACTION_MY_PACKAGE_REPLACED)) {
            app.sendBroadcast(Intent(aktion))
            laufen()
            assertEquals(aktion, KioskStartService::class.java.name, dienstGestartet())
        }
        // Calls the receiver directly, so its own check of the action is what gets tested; no
        // service may start.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_SCREEN_ON))
        assertNull(dienstGestartet())
    }

    private fun dienstLaeuft() = Robolectric.buildService(KioskStartService::class.java).create()
        .also { it.get().onStartCommand(null, 0, 1) }.get()

    @Test
    fun dienstZeigtHinweisUndOeffnetNachAchtSekunden() {
        val dienst = dienstLaeuft()
        assertNotNull(shadowOf(dienst).lastForegroundNotification)
        // 7,900 ms plus 100 ms makes the 8 s delay: nothing opens at 7,900 ms, and StartActivity
        // opens at 8,000 ms.
        laufen(7_900)
        assertNull(naechsteActivity())
        laufen(100)
        val start = naechsteActivity()
        assertEquals(StartActivity::class.java.name, start.component!!.className)
        assertTrue(start.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(shadowOf(dienst).isStoppedBySelf)
    }

    @Test
    fun gesperrterNutzerWartetZehnSekundenLaenger() {
        shadowOf(app.getSystemService(Context.USER_SERVICE) as UserManager).setUserUnlocked(false)
        val dienst = dienstLaeuft()
        // A locked user adds 10 s: nothing opens at 17,900 ms, and StartActivity opens at 18,000
        // ms.
        laufen(17_900)
        assertNull(naechsteActivity())
        laufen(100)
        assertEquals(StartActivity::class.java.name, naechsteActivity().component!!.className)
        assertTrue(shadowOf(dienst).isStoppedBySelf)
    }
}
