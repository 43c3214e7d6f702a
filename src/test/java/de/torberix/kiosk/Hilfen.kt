package de.torberix.kiosk

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.os.Looper
import android.os.UserManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.junit.Assert.assertEquals
import java.time.Duration

/** Shared steps of the tests: the app, its preferences, and what a person sees and taps. */
val app: Application get() = RuntimeEnvironment.getApplication()

fun merker() = app.getSharedPreferences("torberix_kiosk", Context.MODE_PRIVATE)

fun alleViews(v: View): List<View> =
    if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { alleViews(v.getChildAt(it)) } else listOf(v)

/** Texts that are shown (visible up to the window) in this activity. */
fun Activity.texte() =
    alleViews(window.decorView).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

fun Activity.tippe(text: String) =
    alleViews(window.decorView).filterIsInstance<Button>().first { it.isShown && it.text.toString() == text }.performClick()

fun Activity.tippeOben(rechts: Boolean = true) {
    val x = if (rechts) window.decorView.width - 10f else 10f
    dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10f, 0))
}

fun dialog(): AlertDialog? = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

/** Types the entries into the open PIN dialog's fields and taps its positive button. */
fun pinEingeben(vararg eingaben: String) {
    laufen()
    val d = dialog()!!
    val felder = alleViews(d.window!!.decorView).filterIsInstance<EditText>()
    eingaben.forEachIndexed { i, pin -> felder[i].setText(pin) }
    d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

fun laufen(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** Lets the main looper run until the condition holds (work of other threads posts to it). */
fun warteAuf(ms: Long = 15_000, bedingung: () -> Boolean): Boolean {
    val ende = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < ende) {
        laufen()
        if (bedingung()) return true
        Thread.sleep(20)
    }
    return false
}

fun geraeteinhaber() = shadowOf(GeraeteVerwaltung.dpm(app)).setDeviceOwner(ComponentName(app, KioskAdmin::class.java))

/** StartActivity as the launcher starts it, after the first start (no wizard). */
fun startActivity(): ActivityController<StartActivity> {
    merker().edit().putBoolean("einrichtung_erledigt", true).apply()
    return Robolectric.buildActivity(StartActivity::class.java, app.packageManager.getLaunchIntentForPackage(app.packageName)).setup()
}

fun StartActivity.web() = alleViews(window.decorView).filterIsInstance<WebView>().single()

fun naechsteActivity() = shadowOf(app).nextStartedActivity

/** The JavaScript bridge that StartActivity hands to its WebView, as the page sees it. */
fun bruecke(a: StartActivity) = shadowOf(a.web()).getJavascriptInterface("TorbeRixKiosk") as KioskBruecke

private val einschraenkungen = listOf("no_install_apps", "no_uninstall_apps", "no_install_unknown_sources",
    "no_factory_reset", "no_add_user", "no_safe_boot")

/** Whether the six kiosk user restrictions and the lock-task packages are set (all or none). */
fun gesperrt(): Boolean {
    val nutzer = app.getSystemService(Context.USER_SERVICE) as UserManager
    val alle = einschraenkungen.all { nutzer.hasUserRestriction(it) }
    assertEquals(alle, einschraenkungen.any { nutzer.hasUserRestriction(it) })
    val pakete = try {
        GeraeteVerwaltung.dpm(app).getLockTaskPackages(GeraeteVerwaltung.admin(app)).toList()
    } catch (e: SecurityException) { emptyList() }
    assertEquals(alle, pakete.contains(app.packageName))
    return alle
}
