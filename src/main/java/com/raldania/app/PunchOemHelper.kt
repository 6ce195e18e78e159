/*
 * Sends the user to system screens where battery optimization or background starts can be relaxed
 * for this app. requestIgnoreBatteryIfNeeded asks for the exemption directly.
 * openBackgroundSettings walks a fixed list of vendor activities, then the generic battery
 * optimization list, then the app's details page, and stops at the first that launches. Both
 * return true only when a screen actually started.
 */
package com.raldania.app

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

/**
 * Opens OEM autostart / protected-apps screens when possible.
 */
object PunchOemHelper {
    private const val TAG = "SabaideePunch"

    /**
     * Returns false without showing anything when the app is already exempt, and also returns
     * false when the launch throws.
     */
    fun requestIgnoreBatteryIfNeeded(context: Context): Boolean {
        val app = context.applicationContext
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (pm.isIgnoringBatteryOptimizations(app.packageName)) return false
        return try {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:${app.packageName}")
                    // NEW_TASK allows starting from a non-Activity context.
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                },
            )
            true
        } catch (e: Exception) {
            Log.w(TAG, "battery settings: $e")
            false
        }
    }

    fun openBackgroundSettings(context: Context): Boolean {
        val pkg = context.packageName
        // App details is appended last as the final fallback after the vendor and generic screens.
        val candidates =
            buildList {
                addAll(oemAutostartIntents(pkg))
                add(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                        data = Uri.parse("package:$pkg")
                    },
                )
            }
        for (intent in candidates) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Example: if the first two candidates do not resolve on this device, the third is
            // tried, and the first one that starts ends the loop.
            if (start(context, intent)) return true
        }
        return false
    }

    /**
     * List order sets preference. Each explicit component resolves only when that package and
     * activity exist on the device.
     */
    private fun oemAutostartIntents(pkg: String): List<Intent> =
        listOf(
            // Xiaomi / MIUI
            component("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
            Intent("miui.intent.action.OP_AUTO_START").addCategory(Intent.CATEGORY_DEFAULT),
            // Huawei
            component("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
            component("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity"),
            // Oppo / ColorOS
            component("com.coloros.safecenter", "com.coloros.safecenter.startupapp.StartupAppListActivity"),
            component("com.oplus.safecenter", "com.oplus.safecenter.startupapp.StartupAppListActivity"),
            // Vivo / iQOO
            component("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
            component("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager"),
            // Samsung
            component("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            component("com.samsung.android.sm", "com.samsung.android.sm.ui.battery.BatteryActivity"),
            // AOSP fallback
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS),
        )

    private fun component(
        pkg: String,
        cls: String,
    ): Intent = Intent().setComponent(ComponentName(pkg, cls))

    private fun start(context: Context, intent: Intent): Boolean {
        return try {
            // A null resolve means no installed activity matches, so the candidate is skipped.
            // Errors from a resolved activity that still refuses to launch are caught and logged.
            if (intent.resolveActivity(context.packageManager) == null) return false
            context.startActivity(intent)
            true
        } catch (e: Exception) {
            Log.w(TAG, "oem intent skipped: ${e.message}")
            false
        }
    }
}
