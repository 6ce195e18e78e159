/*
 * Job 1: the app start that Robolectric runs from the manifest creates both channels, arms the
 * watchdog and enqueues the periodic restore work.
 */
package com.raldania.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkInfo
import androidx.work.WorkManager
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Suppress("DEPRECATION") // ScheduledAlarm.operation has no getter.
    @Test
    fun startCreatesChannelsArmsWatchdogAndEnqueuesRestoreWork() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is RaldaNiaApplication)
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertNotNull(nm.getNotificationChannel(AlertChannels.FCM_CHANNEL_ID))
        assertNotNull(nm.getNotificationChannel("sabaidee_hr_punch_chime"))

        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).scheduledAlarms
        val watchdog = alarms.single {
            shadowOf(it.operation).savedIntent.action == "com.raldania.app.PUNCH_WATCHDOG"
        }
        val ahead = watchdog.triggerAtMs - System.currentTimeMillis()
        assertTrue(ahead in 60_000L..120_000L)

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sabaidee_punch_restore").get()
        // WorkManager may already be running the first period, as on a device.
        assertTrue(work.single().state in setOf(WorkInfo.State.ENQUEUED, WorkInfo.State.RUNNING))
    }
}
