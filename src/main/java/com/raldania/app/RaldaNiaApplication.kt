/*
 * Creates the notification channels at process start, then re-arms alarms, the watchdog and the
 * periodic restore job. It hands WorkManager its default configuration, which initialises
 * WorkManager on first use.
 */
package com.raldania.app

import android.app.Application
import androidx.work.Configuration

class RaldaNiaApplication : Application(), Configuration.Provider {
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    override fun onCreate() {
        super.onCreate()
        AlertChannels.ensureFcm(this)
        PunchAlarmScheduler.ensureChannel(this)

        // Re-arm the watchdog and saved alarms on process start. The watchdog goes first, so a
        // restore that throws cannot leave it unarmed.
        try {
            PunchAlarmScheduler.scheduleWatchdog(this)
            PunchAlarmScheduler.restore(this)
        } catch (_: Exception) {
        }
        // A separate try keeps a failed restore or watchdog from blocking the worker, and errors
        // here are dropped silently.
        try {
            PunchAlarmRestoreWorker.enqueue(this)
        } catch (_: Exception) {
        }
    }
}
