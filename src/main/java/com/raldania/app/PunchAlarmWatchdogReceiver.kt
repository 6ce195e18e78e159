/*
 * Handles the watchdog broadcast by re-arming saved alarms and scheduling the next watchdog, so
 * each delivery continues the chain.
 */
package com.raldania.app

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class PunchAlarmWatchdogReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions return before goAsync, so nothing needs finishing.
        if (intent?.action != PunchAlarmScheduler.ACTION_WATCHDOG) return
        val pending = goAsync()
        try {
            val app = context.applicationContext
            PunchAlarmScheduler.ensureChannel(app)
            // The next watchdog is armed before restore, so a restore that throws does not end
            // the chain.
            PunchAlarmScheduler.scheduleWatchdog(app)
            PunchAlarmScheduler.restore(app)
        } catch (e: Exception) {
            Log.w("SabaideePunch", "watchdog: $e")
        } finally {
            pending.finish()
        }
    }
}
