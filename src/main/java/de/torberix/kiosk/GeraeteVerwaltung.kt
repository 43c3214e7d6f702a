/*
 * Applies and removes the device-owner policies that turn the device into a kiosk, and keeps a
 * small state in shared preferences. richtlinienAnwenden sets each policy and records the policy
 * level. freigeben undoes part of it and marks the device as released, and wiederSperren clears
 * that mark and applies the policies again. richtlinienAnwendenFallsNoetig applies them again only
 * when the stored level or app version code is out of date. Each policy call sits in its own try,
 * so one failure does not stop the others.
 */
package de.torberix.kiosk

import android.app.admin.DevicePolicyManager
import android.app.admin.SystemUpdatePolicy
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build

/**
 * Geräteinhaber-Richtlinien für den Kiosk-Betrieb.
 * Ist die App als Device Owner gesetzt, werden Android-Rechte
 * gesperrt: App-Installation/-Deinstallation, fremde Quellen, Werkseinstellungs-Reset, Sicherer
 * Modus und Benutzeranlage werden untersagt; die App wird persistenter HOME-Launcher;
 * die Android-Sperrbildschirme werden abgeschaltet.
 *
 * Das Flag 'kiosk_freigegeben' hebt die Sperren auf; mit wiederSperren() werden sie erneut gesetzt.
 */
object GeraeteVerwaltung {
    private const val PREFS = "torberix_kiosk"
    private const val SCHLUESSEL_FREI = "kiosk_freigegeben"
    /**
     * The level is recorded after each application and reset to 0 by freigeben. Raising
     * RICHTLINIEN_STAND makes richtlinienAnwendenFallsNoetig apply the policies once more on any
     * device with a lower stored value.
     */
    private const val SCHLUESSEL_STAND = "richtlinien_stand"
    private const val RICHTLINIEN_STAND = 2

    /**
     * These strings are the UserManager restriction keys. freigeben clears exactly this list, so
     * adding and clearing stay in step.
     */
    private val EINSCHRAENKUNGEN = listOf(
        "no_install_apps", "no_uninstall_apps", "no_install_unknown_sources",
        "no_factory_reset", "no_add_user", "no_safe_boot"
    )

    fun admin(ctx: Context) = ComponentName(ctx, KioskAdmin::class.java)
    /**
     * The component is built from the package name rather than a class reference. It is enabled
     * when the policies are applied and disabled by freigeben.
     */
    private fun home(ctx: Context) =
        ComponentName(ctx.packageName, "${ctx.packageName}.KioskHome")

    fun dpm(ctx: Context): DevicePolicyManager =
        ctx.getSystemService(Context.DEVICE_POLICY_SERVICE) as DevicePolicyManager

    /**
     * Any exception counts as not being device owner, which makes every policy method in this
     * object return without doing anything.
     */
    fun istGeraeteinhaber(ctx: Context): Boolean = try {
        dpm(ctx).isDeviceOwnerApp(ctx.packageName)
    } catch (e: Exception) {
        false
    }

    fun istFreigegeben(ctx: Context): Boolean =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(SCHLUESSEL_FREI, false)

    /** Soll die Kiosk-Sperre aktiv sein? */
    fun sperreGewuenscht(ctx: Context): Boolean = if (istGeraeteinhaber(ctx)) {
        !istFreigegeben(ctx)
    } else {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean("pinning_an", false)
    }

    /**
     * Richtlinien erneut anwenden, wenn der gespeicherte Richtlinienstand veraltet ist
     * oder sich der Versionscode der App geändert hat.
     */
    fun richtlinienAnwendenFallsNoetig(ctx: Context) {
        // A released device is left alone here; only wiederSperren or a direct call to
        // richtlinienAnwenden locks it again.
        if (!istGeraeteinhaber(ctx) || istFreigegeben(ctx)) return
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val appCode = try {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionCode
        } catch (e: Exception) {
            0
        }
        // Example: after freigeben the stored level is 0, and 0 < 2 triggers a new run. After an
        // update from version code 5 to 6, the stored 5 differs from the new code. On first run,
        // the default -1 differs from the fallback 0 and from any positive code.
        val staleStand = prefs.getInt(SCHLUESSEL_STAND, 0) < RICHTLINIEN_STAND ||
            prefs.getInt("richtlinien_app_code", -1) != appCode
        if (staleStand) {
            richtlinienAnwenden(ctx)
            prefs.edit().putInt("richtlinien_app_code", appCode).apply()
        }
    }

    /** Alle Kiosk-Richtlinien setzen (nur als Geräteinhaber-App). */
    fun richtlinienAnwenden(ctx: Context) {
        if (!istGeraeteinhaber(ctx)) return
        val d = dpm(ctx)
        val a = admin(ctx)
        // Erlaubte Lock-Task-Pakete: die App selbst, Einstellungen, Drucker-Dienste.
        try {
            d.setLockTaskPackages(
                a,
                arrayOf(
                    ctx.packageName,
                    "com.android.settings",
                    "com.android.printspooler",
                    "com.android.bips"
                )
            )
        } catch (e: Exception) {
        }
        // Keine Systemfunktionen im Lock-Task-Modus.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // LOCK_TASK_FEATURE_NONE enables no lock-task system UI features; this method is
                // available only from API 28.
                d.setLockTaskFeatures(a, DevicePolicyManager.LOCK_TASK_FEATURE_NONE)
            } catch (e: Exception) {
            }
        }
        // Benutzereinschränkungen gegen Nutzer-Eingriffe.
        for (r in EINSCHRAENKUNGEN) {
            try {
                // Each restriction has its own try, so one refused key does not skip the remaining
                // ones.
                d.addUserRestriction(a, r)
            } catch (e: Exception) {
            }
        }
        // Standard-Launcher (persistente bevorzugte Aktivität für ACTION_MAIN+HOME).
        try {
            // The component is enabled again first, because freigeben disables it.
            ctx.packageManager.setComponentEnabledSetting(
                home(ctx),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP
            )
            val filter = IntentFilter(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_HOME)
                addCategory(Intent.CATEGORY_DEFAULT)
            }
            // Registers the component as the persistent default handler for the MAIN/HOME intent
            // filter above.
            d.addPersistentPreferredActivity(a, filter, home(ctx))
        } catch (e: Exception) {
        }
        // System-Sperren abschalten.
        try {
            d.setKeyguardDisabled(a, true)
        } catch (e: Exception) {
        }
        try {
            d.setStatusBarDisabled(a, true)
        } catch (e: Exception) {
        }
        // Bildschirm bleibt an, solange das Gerät angeschlossen ist.
        try {
            d.setGlobalSetting(a, "stay_on_while_plugged_in", "7")
        } catch (e: Exception) {
        }
        // Systemupdates nur im Zeitfenster 02:00–05:00.
        try {
            // The arguments are minutes after midnight: 120 / 60 = 2 and 300 / 60 = 5.
            d.setSystemUpdatePolicy(a, SystemUpdatePolicy.createWindowedInstallPolicy(120, 300))
        } catch (e: Exception) {
        }
        try {
            d.setPermissionPolicy(a, DevicePolicyManager.PERMISSION_POLICY_AUTO_GRANT)
        } catch (e: Exception) {
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so it is granted explicitly
        // there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            try {
                d.setPermissionGrantState(
                    a,
                    ctx.packageName,
                    "android.permission.POST_NOTIFICATIONS",
                    DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED
                )
            } catch (e: Exception) {
            }
        }
        // These values are written after every step whatever its outcome, because failures are
        // caught above. Clearing the released flag here also covers callers other than
        // wiederSperren.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putInt(SCHLUESSEL_STAND, RICHTLINIEN_STAND)
            .putBoolean(SCHLUESSEL_FREI, false)
            .apply()
    }

    /** Alle Kiosk-Sperren aufheben (nur als Geräteinhaber-App). */
    fun freigeben(ctx: Context) {
        if (!istGeraeteinhaber(ctx)) return
        val d = dpm(ctx)
        val a = admin(ctx)
        for (r in EINSCHRAENKUNGEN) {
            try {
                d.clearUserRestriction(a, r)
            } catch (e: Exception) {
            }
        }
        try {
            // Drops the persistent preferred activities set for this package, including the HOME
            // entry added in richtlinienAnwenden.
            d.clearPackagePersistentPreferredActivities(a, ctx.packageName)
        } catch (e: Exception) {
        }
        try {
            ctx.packageManager.setComponentEnabledSetting(
                home(ctx),
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP
            )
        } catch (e: Exception) {
        }
        try {
            d.setStatusBarDisabled(a, false)
        } catch (e: Exception) {
        }
        try {
            d.setKeyguardDisabled(a, false)
        } catch (e: Exception) {
        }
        try {
            d.setLockTaskPackages(a, arrayOf())
        } catch (e: Exception) {
        }
        // Level 0 makes richtlinienAnwendenFallsNoetig apply the policies again once the released
        // flag is cleared. The stay-on, update, permission and lock-task feature settings are not
        // reverted by this method.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putBoolean(SCHLUESSEL_FREI, true)
            .putInt(SCHLUESSEL_STAND, 0)
            .apply()
    }

    /** Freigabe zurücknehmen und die Richtlinien erneut setzen. */
    fun wiederSperren(ctx: Context) {
        // The flag is written even without device owner, in which case richtlinienAnwenden returns
        // at once. For a device owner, richtlinienAnwenden writes false again at its end.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(SCHLUESSEL_FREI, false).apply()
        richtlinienAnwenden(ctx)
    }
}
