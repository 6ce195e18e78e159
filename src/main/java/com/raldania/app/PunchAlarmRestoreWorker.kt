/*
 * Runs a WorkManager job that recreates the channel and re-arms saved alarms as a periodic
 * backstop to the receivers. enqueue registers it under one unique name, so repeated calls keep a
 * single schedule.
 */
package com.raldania.app

import android.content.Context
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/** Periodic backup that re-arms saved alarms every 15 minutes. */
class PunchAlarmRestoreWorker(
    context: Context,
    params: WorkerParameters,
) : Worker(context, params) {

    override fun doWork(): Result {
        return try {
            PunchAlarmScheduler.ensureChannel(applicationContext)
            PunchAlarmScheduler.restore(applicationContext)
            Result.success()
        } catch (_: Exception) {
            // Any exception asks WorkManager to rerun after backoff rather than waiting a full
            // period.
            Result.retry()
        }
    }

    companion object {
        private const val NAME = "sabaidee_punch_restore"

        fun enqueue(context: Context) {
            val work =
                PeriodicWorkRequestBuilder<PunchAlarmRestoreWorker>(
                    15,
                    TimeUnit.MINUTES,
                ).build()
            WorkManager.getInstance(context.applicationContext)
                .enqueueUniquePeriodicWork(
                    NAME,
                    ExistingPeriodicWorkPolicy.UPDATE,
                    work,
                )
        }
    }
}
