/*
 * Creates the notification channel that pushed alerts are posted on, at high importance, on
 * Android O and later.
 */
package com.raldania.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

object AlertChannels {
    const val FCM_CHANNEL_ID = "sabaidee_hr_alerts"

    fun ensureFcm(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel(FCM_CHANNEL_ID, "SABAIDEE HR", NotificationManager.IMPORTANCE_HIGH),
        )
    }
}
