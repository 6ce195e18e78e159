/*
 * The start: Robolectric, standing in for Android, creates RaldaNiaApplication from the manifest;
 * this opens MainActivity and prints the notification channels, the alarms armed in AlarmManager
 * and the state of the periodic restore work. Run by the README's start command.
 */
package com.raldania.app

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Suppress("DEPRECATION") // ScheduledAlarm.operation has no getter.
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        println("application: ${app.javaClass.name}, opened: ${activity.javaClass.name}")
        val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        for (channel in nm.notificationChannels) {
            println("channel: ${channel.id} importance=${channel.importance} sound=${channel.sound}")
        }
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        for (alarm in shadowOf(am).scheduledAlarms) {
            val intent = shadowOf(alarm.operation).savedIntent
            val inMs = alarm.triggerAtMs - System.currentTimeMillis()
            println("alarm: ${intent.component?.shortClassName} ${intent.action} in ${inMs / 1000} s")
        }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("sabaidee_punch_restore").get()
        for (info in work) println("work sabaidee_punch_restore: ${info.state}")
    }
}
