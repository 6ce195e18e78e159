/*
 * Jobs 14 to 17: the exact-alarm permission, the battery exemption, the vendor background
 * settings and the foreground check, with Robolectric answering as the device would.
 */
package com.raldania.app

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowApplication

/**
 * Checks the scheduler and PunchOemHelper calls that read device state or open system settings
 * screens, with Robolectric shadows setting each answer. Activities started from the application
 * are queued on the ShadowApplication. assertStarted removes the next queued intent and checks its
 * action and its "package:com.raldania.app" data. Settings screens are added to the shadow package
 * manager one at a time, which shows the order in which openBackgroundSettings prefers them.
 */
@RunWith(RobolectricTestRunner::class)
class SystemScreensTest {
    private lateinit var app: Context
    /**
     * Holds the queue of activities started from the application; each read removes one entry.
     */
    private lateinit var started: ShadowApplication

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        started = shadowOf(RuntimeEnvironment.getApplication())
    }

    private fun assertStarted(action: String) {
        val intent = started.nextStartedActivity
        assertEquals(action, intent.action)
        // Each requested screen must name this app through a "package:" URI.
        assertEquals("package:com.raldania.app", intent.dataString)
    }

    /** Lets the settings app answer [action], as a device's does. */
    private fun addSettingsScreen(cls: String, action: String, scheme: String? = null) {
        val pm = shadowOf(app.packageManager)
        val component = ComponentName("com.android.settings", cls)
        pm.addActivityIfNotPresent(component)
        pm.addIntentFilterForActivity(
            component,
            IntentFilter(action).apply {
                // Implicit intents passed to startActivity are resolved with the default category,
                // so a filter without it would not match.
                addCategory(Intent.CATEGORY_DEFAULT)
                // The "package" scheme lets the filter match the "package:" URI the helper sends.
                if (scheme != null) addDataScheme(scheme)
            },
        )
    }

    @Test
    fun exactAlarmPermissionIsReadAndRequested() {
        // A static shadow setting, read back by canExactAlarms.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        assertFalse(PunchAlarmScheduler.canExactAlarms(app))
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        assertTrue(PunchAlarmScheduler.canExactAlarms(app))

        // Opening the request screen reports true.
        assertTrue(PunchAlarmScheduler.openExactAlarmSettings(app))
        assertStarted(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
    }

    @Test
    fun batteryExemptionIsRequestedOnlyWhenNotExempt() {
        val power = shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager)
        // While the app is not exempt, both helpers are expected to open the request screen.
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertTrue(PunchAlarmScheduler.requestIgnoreBattery(app))
        assertStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
        assertTrue(PunchOemHelper.requestIgnoreBatteryIfNeeded(app))
        assertStarted(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)

        power.setIgnoringBatteryOptimizations(app.packageName, true)
        // Once exempt, neither helper opens anything, so the queue is left empty.
        assertFalse(PunchAlarmScheduler.requestIgnoreBattery(app))
        assertFalse(PunchOemHelper.requestIgnoreBatteryIfNeeded(app))
        assertNull(started.nextStartedActivity)
    }

    @Test
    fun backgroundSettingsOpenTheFirstScreenThatTheDeviceHas() {
        // With activity checks on, starting an intent that no activity answers fails, so
        // openBackgroundSettings reports false while no screen exists.
        started.checkActivities(true)
        assertFalse(PunchOemHelper.openBackgroundSettings(app))

        addSettingsScreen("AppDetails", Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package")
        assertTrue(PunchOemHelper.openBackgroundSettings(app))
        assertStarted(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)

        // Once the battery list exists, it is opened in place of the app details screen.
        addSettingsScreen("BatteryList", Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
        assertTrue(PunchOemHelper.openBackgroundSettings(app))
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, started.nextStartedActivity.action)

        val huawei = ComponentName(
            "com.huawei.systemmanager",
            "com.huawei.systemmanager.optimize.process.ProtectActivity",
        )
        // The vendor screen, once present, is opened ahead of both settings screens.
        shadowOf(app.packageManager).addActivityIfNotPresent(huawei)
        assertTrue(PunchOemHelper.openBackgroundSettings(app))
        assertEquals(huawei, started.nextStartedActivity.component)
    }

    @Test
    fun appIsInForegroundOnlyWhenItsOwnProcessIs() {
        val am = shadowOf(app.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
        // Builds a process entry with a pid of 1 and the given importance.
        fun process(name: String, importance: Int) =
            RunningAppProcessInfo(name, 1, null).apply { this.importance = importance }

        am.setProcesses(listOf(process(app.packageName, RunningAppProcessInfo.IMPORTANCE_FOREGROUND)))
        assertTrue(PunchAlarmScheduler.isAppInForeground(app))
        // A foreground process of another app does not count; only this package's own importance
        // does.
        am.setProcesses(
            listOf(
                process(app.packageName, RunningAppProcessInfo.IMPORTANCE_CACHED),
                process("com.other.app", RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
            ),
        )
        assertFalse(PunchAlarmScheduler.isAppInForeground(app))
    }
}
