/*
 * Walks EinrichtungActivity by tapping buttons by their visible label and reading the texts on
 * screen. Each permission the wizard asks for (drawing over other apps, the battery optimisation
 * exemption, notifications) is granted or withheld through Robolectric shadows. Granted steps are
 * passed over, and the manufacturer autostart step is remembered in hersteller_geprueft. A
 * pause/resume cycle makes the wizard check the permissions again, which is how a revoked one is
 * caught.
 */
package de.torberix.kiosk

import android.Manifest
import android.content.Context
import android.os.PowerManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings

/** The setup wizard, step by step. */
@RunWith(RobolectricTestRunner::class)
class EinrichtungTest {

    private fun assistent() = Robolectric.buildActivity(EinrichtungActivity::class.java).setup()

    /**
     * Grants the three permissions the wizard asks for, so only the manufacturer step is left.
     */
    private fun allesErlaubt() {
        ShadowSettings.setCanDrawOverlays(true)
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
            .setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test
    fun ohneErlaubnisseFuehrtUeberspringenDurchAlleSchritte() {
        val a = assistent().get()
        a.tippe("Los geht's")
        assertTrue(a.texte().contains("Über anderen Apps anzeigen"))
        a.tippe("Überspringen")
        assertTrue(a.texte().contains("Akku-Optimierung ausnehmen"))
        a.tippe("Überspringen")
        assertTrue(a.texte().contains("Benachrichtigungen erlauben"))
        a.tippe("Überspringen")
        assertTrue(a.texte().contains("Autostart beim Hersteller"))
    }

    @Test
    fun allesErlaubtFuehrtZumHerstellerUndZumFertigBildschirm() {
        allesErlaubt()
        val a = assistent().get()
        a.tippe("Los geht's")
        assertTrue(a.texte().contains("Autostart beim Hersteller"))
        a.tippe("Gibt es hier nicht — weiter")
        assertTrue(merker().getBoolean("hersteller_geprueft", false))
        assertTrue(a.texte().contains("✓ Fertig"))
        // Three check-marked lines, one per granted permission; the two spaces after the mark are
        // part of the expected text.
        assertEquals(3, a.texte().count { it.startsWith("✓  ") })

        a.tippe("Autostart jetzt testen")
        // The test button starts KioskStartService directly, the same service the boot broadcast
        // starts.
        assertEquals(KioskStartService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(a.texte().any { it.startsWith("Test läuft") })
    }

    @Test
    fun entzogeneErlaubnisZeigtDieWarnung() {
        allesErlaubt()
        merker().edit().putBoolean("hersteller_geprueft", true).apply()
        val steuerung = assistent()
        steuerung.get().tippe("Los geht's")
        // Revoked after the wizard is already showing; only the following pause/resume makes it
        // show the warning.
        ShadowSettings.setCanDrawOverlays(false)
        steuerung.pause().resume()
        val texte = steuerung.get().texte()
        assertTrue(texte.any { it.startsWith("Ein Punkt ist noch offen") })
        assertTrue(texte.contains("✗  Über anderen Apps anzeigen"))
    }

    @Test
    fun vonVornUndFixierungsschalter() {
        allesErlaubt()
        merker().edit().putBoolean("hersteller_geprueft", true).apply()
        val a = assistent().get()
        a.tippe("Los geht's")
        a.tippe("Fixierung einschalten")
        assertTrue(merker().getBoolean("pinning_an", false))
        assertTrue(a.texte().contains("Bildschirm fixieren: AN"))
        a.tippe("Fixierung ausschalten")
        assertFalse(merker().getBoolean("pinning_an", true))

        // Starting over clears hersteller_geprueft, so the manufacturer step appears again.
        a.tippe("Nochmal von vorn")
        assertFalse(merker().getBoolean("hersteller_geprueft", true))
        assertTrue(a.texte().contains("Einrichtung"))
        a.tippe("Los geht's")
        assertTrue(a.texte().contains("Autostart beim Hersteller"))
    }
}
