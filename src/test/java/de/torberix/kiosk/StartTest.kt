package de.torberix.kiosk

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The tablet's launcher starts the kiosk: StartActivity shows the web app with its loading hint. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launcherStartetWebAppMitLadehinweis() {
        val app = RuntimeEnvironment.getApplication()
        val start = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(StartActivity::class.java.name, start.component!!.className)

        val activity = Robolectric.buildActivity(StartActivity::class.java, start).setup().get()
        val rahmen = activity.window.decorView.findViewById<android.view.ViewGroup>(android.R.id.content).getChildAt(0) as android.view.ViewGroup
        val web = (0 until rahmen.childCount).map { rahmen.getChildAt(it) }.filterIsInstance<WebView>().single()
        assertEquals("https://app.kalender-kiosk.example", shadowOf(web).lastLoadedUrl)
        val oben = rahmen.getChildAt(rahmen.childCount - 1) as TextView
        assertEquals("TorbeRix wird geladen …", oben.text.toString())
        assertTrue(oben.visibility == View.VISIBLE)
    }
}
