/*
 * Runs the update check and download against UpdateServer, which serves files from the temporary
 * folder laid out as host/path. The work runs on other threads and posts back, so results are
 * awaited with warteAuf, which polls the main looper for a dialog, a started activity or a stored
 * update_fehler. Two paths are covered: the daily version check, which offers a newer release and
 * opens its download, and updateLaden. updateLaden accepts only one host, saves to the cache, and
 * then either opens the system installer or, as device owner, installs through a PackageInstaller
 * session.
 */
package de.torberix.kiosk

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.core.content.FileProvider
import de.torberix.kiosk.stubs.UpdateServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

/** Update check and install against the update server's replacement (stubs/) on this machine. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    @get:Rule val ordner = TemporaryFolder()
    private lateinit var server: UpdateServer
    /**
     * 120,000 bytes in a repeating pattern, large enough to pass the size check that refuses a
     * 500-byte file.
     */
    private val apk = ByteArray(120_000) { it.toByte() }
    /**
     * The only host updateLaden accepts; other hosts and bare file names are refused with a toast.
     */
    private val erlaubt = "https://app.heimplaner.example/kiosk.apk"

    @Before fun starte() {
        server = UpdateServer(ordner.root)
        // Static state that outlives a test here, not on a tablet: the install permission, and
        // FileProvider's roots, cached for an earlier test's cache folder.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }
    @After fun stoppe() = server.close()

    /**
     * Files are served by host and path, so the first folder name is the host part of the address.
     */
    private fun lege(host: String, pfad: String, inhalt: ByteArray) =
        File(ordner.root, "$host/$pfad").apply { parentFile!!.mkdirs(); writeBytes(inhalt) }

    /**
     * Version file as the checker reads it: versionCode decides whether to offer (2 is offered, 1
     * is not), version and hinweis appear in the dialog, and apk is resolved against the version
     * file's host.
     */
    private fun versionsdatei(code: Int) = lege("downloads.tafelapp.example", "kiosk-version.json",
        """{"versionCode":$code,"version":"2.0","apk":"kiosk-2.apk","hinweis":"Neue Farben"}""".toByteArray())

    private fun angebot(ms: Long = 15_000) = warteAuf(ms) { dialog() != null }

    /**
     * Polls until an activity start is recorded; returns null after the 15 s default.
     */
    private fun gestartet(): Intent? { var i: Intent? = null; warteAuf { naechsteActivity().also { i = it } != null }; return i }

    /**
     * Waits for the error key, then reads it through letzterFehler, which also clears it.
     */
    private fun fehler(): String? { warteAuf { merker().contains("update_fehler") }; return UpdateInstaller.letzterFehler(app) }

    private fun zielDatei() = File(app.cacheDir, "updates/torberix-kiosk-update.apk")

    @Test
    fun taeglichePruefungBietetNeuereVersionAnUndFragtEinmalAmTag() {
        versionsdatei(2)
        val a = startActivity().get()
        // 15 s of looper time lets the delayed daily check run.
        laufen(15_000)
        assertTrue(angebot())
        val text = shadowOf(dialog()!!).message.toString()
        assertTrue(text.contains("Version 2.0") && text.contains("Neue Farben"))
        // Drains earlier recorded activity starts, so gestartet() sees only the download.
        while (naechsteActivity() != null) continue
        dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val laden = gestartet()!!
        assertEquals(Intent.ACTION_VIEW, laden.action)
        assertEquals("https://downloads.tafelapp.example/kiosk-2.apk", laden.dataString)

        // A second background check on the same day offers nothing; an explicit check through the
        // bridge is not held back by that.
        UpdatePruefer.pruefeImHintergrund(a)
        assertFalse(angebot(1500))
        bruecke(a).updatePruefen()
        assertTrue(angebot())
    }

    @Test
    fun gleicheVersionUndHttpFehlerBleibenStill() {
        versionsdatei(1)
        val a = startActivity().get()
        UpdatePruefer.pruefeImHintergrund(a)
        assertFalse(angebot(1500))
        // With the version file gone the server answers with an error, and even jetztPruefen stays
        // silent.
        File(ordner.root, "downloads.tafelapp.example/kiosk-version.json").delete()
        UpdatePruefer.jetztPruefen(a)
        assertFalse(angebot(1500))
    }

    @Test
    fun updateLadenOeffnetDenSystemInstallerMitContentAdresse() {
        lege("app.heimplaner.example", "kiosk.apk", apk)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Spaces around the address are accepted; the install intent carries a FileProvider
        // content address with a read grant, and the cached file matches the served bytes.
        bruecke(startActivity().get()).updateLaden(" $erlaubt ")
        val installer = gestartet()!!
        assertEquals(Intent.ACTION_VIEW, installer.action)
        assertEquals("content", installer.data!!.scheme)
        assertEquals("de.torberix.kiosk.files", installer.data!!.authority)
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        assertArrayEquals(apk, zielDatei().readBytes())
    }

    @Test
    fun ohneInstallErlaubnisErstEinstellungenDannGehtEsWeiter() {
        lege("app.heimplaner.example", "kiosk.apk", apk)
        val steuerung = startActivity()
        bruecke(steuerung.get()).updateLaden(erlaubt)
        val einstellungen = gestartet()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, einstellungen.action)
        assertEquals("package:de.torberix.kiosk", einstellungen.dataString)
        // While the permission is missing, resuming starts nothing; once it is granted, the next
        // resume opens the installer once and a later resume does not repeat it.
        steuerung.pause().resume()
        assertNull(naechsteActivity())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        steuerung.pause().resume()
        assertEquals("content", naechsteActivity().data!!.scheme)
        steuerung.pause().resume()
        assertNull(naechsteActivity())
    }

    @Test
    fun alsGeraeteinhaberStillInstallierenUndErgebnisEmpfangen() {
        lege("app.heimplaner.example", "kiosk.apk", apk)
        geraeteinhaber()
        val b = bruecke(startActivity().get())
        val ergebnis = Intent(app, UpdateErgebnisReceiver::class.java).setAction(UpdateInstaller.AKTION_ERGEBNIS)
        for (status in listOf(PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_INVALID)) {
            b.updateLaden(erlaubt)
            // Robolectric's session answers the commit at once, without the status Android's installer fills in.
            assertEquals("Installation fehlgeschlagen: Status 1", fehler())
            // Sends the real outcome through the result PendingIntent already registered under
            // request code 4711; FLAG_NO_CREATE returns that one instead of making a new one.
            PendingIntent.getBroadcast(app, 4711, ergebnis, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
                .send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "ungültig"))
            laufen()
            if (status == PackageInstaller.STATUS_SUCCESS) assertNull(UpdateInstaller.letzterFehler(app))
        }
        // One session per attempt; the second attempt's failure message is the stored error, the
        // policies are locked again and no activity was started.
        assertEquals(2, app.packageManager.packageInstaller.mySessions.size)
        assertEquals("Installation fehlgeschlagen: ungültig", UpdateInstaller.letzterFehler(app))
        assertTrue(gesperrt())
        assertNull(naechsteActivity())
    }

    @Test
    fun fremdeAdresseUndBloßerDateinameLadenNichts() {
        lege("downloads.tafelapp.example", "kiosk.apk", apk)
        val b = bruecke(startActivity().get())
        // A foreign host and a bare name are both refused before any download, so no dialog
        // appears and no file is written.
        for (url in listOf("https://downloads.tafelapp.example/kiosk.apk", "kiosk.apk")) {
            b.updateLaden(url)
            assertEquals("Update nur von app.heimplaner.example erlaubt.", ShadowToast.getTextOfLatestToast())
        }
        assertFalse(angebot(500))
        assertFalse(zielDatei().exists())
    }

    @Test
    fun zuKleineDateiUndHttpFehlerSindFehlgeschlageneDownloads() {
        lege("app.heimplaner.example", "klein.apk", ByteArray(500))
        val b = bruecke(startActivity().get())
        b.updateLaden("https://app.heimplaner.example/klein.apk")
        // A 500-byte file is refused by size and a missing file by HTTP status; both are stored as
        // download failures, and FehlerMelder holds the 404 message.
        assertEquals("Download fehlgeschlagen: Datei zu klein (500 Bytes)", fehler())
        b.updateLaden("https://app.heimplaner.example/fehlt.apk")
        assertEquals("Download fehlgeschlagen: HTTP 404", fehler())
        assertTrue(FehlerMelder.holeUndLoesche(app)!!.contains("HTTP 404"))
        assertNull(naechsteActivity())
    }
}
