/*
 * Covers the device-owner side: provisioning through PolicyComplianceActivity, the policies
 * StartActivity applies again on start, and the broadcast that reports a PackageInstaller result.
 * Owner status is set through the device policy shadow. The policies are read through gesperrt(),
 * the KioskHome component state and the persistent preferred home activity. Install results are
 * sent as broadcasts to UpdateErgebnisReceiver, and the main looper is run so the receiver's work
 * is done before the assertions.
 */
package de.torberix.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.os.UserManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Device-owner provisioning, the kiosk policies and the result of a silent install. */
@RunWith(RobolectricTestRunner::class)
class GeraeteTest {

    /**
     * Home alias that provisioning enables and registers as the persistent preferred home
     * activity.
     */
    private val home = ComponentName("de.torberix.kiosk", "de.torberix.kiosk.KioskHome")

    private fun bereitstellen() = Robolectric.buildActivity(PolicyComplianceActivity::class.java,
        Intent(DevicePolicyManager.ACTION_ADMIN_POLICY_COMPLIANCE).setPackage(app.packageName)).setup().get()

    @Test
    fun bereitstellungSetztRichtlinienUndFragtDiePin() {
        geraeteinhaber()
        val a = bereitstellen()
        assertTrue(gesperrt())
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(home))
        val filter = mutableListOf<IntentFilter>()
        val ziele = mutableListOf<ComponentName>()
        shadowOf(app.packageManager).getPersistentPreferredActivities(filter, ziele, app.packageName)
        assertEquals(listOf(home), ziele)
        assertTrue(filter.single().hasCategory(Intent.CATEGORY_HOME))

        // Runs 400 ms of posted work, so the PIN dialog opened after provisioning is showing.
        laufen(400)
        // Fewer than 4 digits, or two differing entries, are refused with a toast and store
        // nothing; a matching valid pair stores the PIN, marks setup as done and moves on to
        // StartActivity.
        pinEingeben("123", "123")
        assertEquals("Mindestens 4 Ziffern.", ShadowToast.getTextOfLatestToast())
        pinEingeben("1234", "1243")
        assertEquals("Die beiden Eingaben sind verschieden.", ShadowToast.getTextOfLatestToast())
        assertFalse(ElternPin.istGesetzt(app))
        pinEingeben("1234", "1234")
        assertTrue(ElternPin.pruefen(app, "1234"))
        assertFalse(ElternPin.pruefen(app, "4321"))
        assertTrue(merker().getBoolean("einrichtung_erledigt", false))
        assertEquals(StartActivity::class.java.name, naechsteActivity().component!!.className)
        assertTrue(a.isFinishing)
    }

    @Test
    fun ohneGeraeteinhaberWirdNichtsGesetzt() {
        bereitstellen()
        assertFalse(gesperrt())
        // Without a device owner no restriction is set and the alias keeps its default state.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, app.packageManager.getComponentEnabledSetting(home))
    }

    @Test
    fun richtlinienWerdenBeimStartNurNachgezogenWennVeraltet() {
        geraeteinhaber()
        startActivity()
        assertTrue(gesperrt())
        // A cleared restriction stays cleared on the next start while the stored policy code is
        // unchanged; setting richtlinien_app_code to 0 makes the following start apply every
        // policy again.
        GeraeteVerwaltung.dpm(app).clearUserRestriction(GeraeteVerwaltung.admin(app), "no_add_user")
        startActivity()
        assertFalse((app.getSystemService(Context.USER_SERVICE) as UserManager).hasUserRestriction("no_add_user"))
        merker().edit().putInt("richtlinien_app_code", 0).apply()
        startActivity()
        assertTrue(gesperrt())
    }

    private fun ergebnis(status: Int, block: Intent.() -> Unit = {}) {
        app.sendBroadcast(Intent(app, UpdateErgebnisReceiver::class.java).setAction(UpdateInstaller.AKTION_ERGEBNIS)
            .putExtra(PackageInstaller.EXTRA_STATUS, status).apply(block))
        laufen()
    }

    @Test
    fun fehlgeschlageneInstallationWirdGemerktUndSperrtWieder() {
        geraeteinhaber()
        // A failure shows up in three places: the stored update error (read once), a FehlerMelder
        // message that also appears as a toast, and the policies locked again.
        ergebnis(PackageInstaller.STATUS_FAILURE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "kaputt") }
        assertEquals("Installation fehlgeschlagen: kaputt", UpdateInstaller.letzterFehler(app))
        assertNull(UpdateInstaller.letzterFehler(app))
        assertEquals("Update fehlgeschlagen: kaputt", FehlerMelder.holeUndLoesche(app))
        assertEquals("Update fehlgeschlagen: kaputt", ShadowToast.getTextOfLatestToast())
        assertTrue(gesperrt())
    }

    @Test
    fun bestaetigungStartetDenSystemdialogErfolgTutNichts() {
        val bestaetigen = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Pending user action launches the intent carried in EXTRA_INTENT; success starts nothing,
        // records no error and sets no policy.
        ergebnis(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, bestaetigen) }
        assertEquals("android.content.pm.action.CONFIRM_INSTALL", naechsteActivity().action)

        ergebnis(PackageInstaller.STATUS_SUCCESS)
        assertNull(naechsteActivity())
        assertNull(UpdateInstaller.letzterFehler(app))
        assertFalse(gesperrt())
    }
}
