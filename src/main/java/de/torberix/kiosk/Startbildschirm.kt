/*
 * Offers or withdraws this app as home screen by switching a second launcher component, named by
 * the package name plus ".KioskHome", on or off and then opening the system's home-app settings.
 * All methods build that component name through alias. auswahlOeffnen enables the component before
 * opening the chooser, and zurueckgeben disables it before opening the settings. Every platform
 * call is wrapped so that failures are swallowed, and the status queries then return false.
 */
package de.torberix.kiosk

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings

/**
 * Steuert, ob diese App als Startbildschirm angeboten wird.
 * Dafür wird ein Zwillingsstarter (KioskHome) ein- oder ausgeschaltet und
 * die Startbildschirm-Auswahl des Systems geöffnet.
 */
object Startbildschirm {

    /**
     * The name is built from the running package's name, so the same component is addressed
     * whatever package the app runs as.
     */
    private fun alias(ctx: Context) =
        ComponentName(ctx.packageName, ctx.packageName + ".KioskHome")

    /** Aktiviert oder deaktiviert den Zwillingsstarter. */
    fun aliasSetzen(ctx: Context, an: Boolean) {
        try {
            // DONT_KILL_APP keeps the running process alive while the component state changes; any
            // exception, such as an undeclared component, is swallowed so callers never see a
            // failure.
            ctx.packageManager.setComponentEnabledSetting(
                alias(ctx),
                if (an) PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                else PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        } catch (_: Exception) {}
    }

    /**
     * Only an explicitly enabled state counts: the default state set in the manifest compares
     * unequal to ENABLED and yields false, as does any exception.
     */
    fun aliasIstAn(ctx: Context): Boolean = try {
        ctx.packageManager.getComponentEnabledSetting(alias(ctx)) ==
            PackageManager.COMPONENT_ENABLED_STATE_ENABLED
    } catch (_: Exception) { false }

    /** Ist diese App aktuell der Standard-Startbildschirm? */
    fun istStandard(ctx: Context): Boolean {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME)
            // A null result, or an activity from another package, makes the comparison false, so
            // only a home activity of this very package gives true.
            val res = ctx.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY)
            res?.activityInfo?.packageName == ctx.packageName
        } catch (_: Exception) {
            false
        }
    }

    /** Zwillingsstarter einschalten und die Startbildschirm-Auswahl öffnen. */
    fun auswahlOeffnen(activity: Activity) {
        // Enabling comes first so that this app already appears as a candidate when the chooser
        // below lists home apps.
        aliasSetzen(activity, true)
        try {
            activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS))
        } catch (_: Exception) {
            // Fallback: Standard-Home-Auswahl über die MAIN/HOME-Intent-Resolution
            try {
                // If the home settings screen is missing, the HOME intent is fired directly, which
                // leaves it to the system to show its picker or go to the current home app.
                val intent = Intent(Intent.ACTION_MAIN)
                    .addCategory(Intent.CATEGORY_HOME)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                activity.startActivity(intent)
            } catch (_: Exception) {}
        }
    }

    /** Zwillingsstarter wieder ausschalten und die Startbildschirm-Auswahl öffnen. */
    fun zurueckgeben(activity: Activity) {
        // Disabling before opening the settings keeps this app's second launcher out of the
        // candidates shown there.
        aliasSetzen(activity, false)
        try { activity.startActivity(Intent(Settings.ACTION_HOME_SETTINGS)) } catch (_: Exception) {}
    }
}
