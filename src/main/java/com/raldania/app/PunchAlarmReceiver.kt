/*
 * Handles a scheduled punch alarm broadcast. onReceive takes the alarm's id, title, body, payload
 * and tag from the intent extras, fills gaps from the scheduler's saved record, and passes them to
 * show. show posts a full-screen alarm notification and starts a tone. It skips a slot that has
 * already fired, then removes the saved record and asks the scheduler to chain the next alarm.
 * onReceive keeps the broadcast open with goAsync and a partial wake lock, and when the tone
 * started it keeps both alive a few seconds longer on the main looper.
 */
package com.raldania.app

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat

class PunchAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // goAsync keeps the broadcast alive after onReceive returns, so every path must end in
        // pending.finish(). The finally block ensures this, including on the early return below.
        val pending = goAsync()
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        val wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "raldania:punch")
        var toneStarted = false
        try {
            // The 15 s timeout limits the lock even if the delayed release never runs. The delayed
            // release below at 12 s normally comes first.
            wl.acquire(15_000L)
            val app = context.applicationContext
            var id = intent.getIntExtra(PunchAlarmScheduler.EXTRA_ID, 0)
            var title = intent.getStringExtra(PunchAlarmScheduler.EXTRA_TITLE)
            var body = intent.getStringExtra(PunchAlarmScheduler.EXTRA_BODY)
            var payload = intent.getStringExtra(PunchAlarmScheduler.EXTRA_PAYLOAD)
            var tag = intent.getStringExtra(PunchAlarmScheduler.EXTRA_TAG)

            // Fall back to persisted alarm data when extras are missing
            if (id <= 0 || title.isNullOrEmpty()) {
                // The saved record can only be looked up by a positive id, so a missing id is
                // never recovered and only missing text fields get filled. Non-empty extras always
                // win over saved values.
                val saved = if (id > 0) PunchAlarmScheduler.savedExtras(app, id) else null
                if (saved != null) {
                    // If the record has no id, the id already in hand is kept.
                    id = saved.optInt("id", id)
                    if (title.isNullOrEmpty()) title = saved.optString("title")
                    if (body.isNullOrEmpty()) body = saved.optString("body")
                    if (payload.isNullOrEmpty()) payload = saved.optString("payload")
                    if (tag.isNullOrEmpty()) tag = saved.optString("tag")
                }
            }
            if (id <= 0) {
                Log.w("SabaideePunch", "receiver missing id")
                // Returning here still runs finally with toneStarted false, so the lock is
                // released and the broadcast finishes at once.
                return
            }
            try {
                toneStarted = show(
                    app,
                    id,
                    title ?: "SABAIDEE HR",
                    body ?: "",
                    payload ?: "",
                    tag ?: "sabaidee_punch",
                )
            } catch (e: Exception) {
                // A failure in show is logged and swallowed, so toneStarted stays false and
                // finally cleans up immediately.
                Log.e("SabaideePunch", "show failed: $e")
            }
        } finally {
            if (toneStarted) {
                val main = Handler(Looper.getMainLooper())
                // Keep the broadcast and wake lock alive a while longer while the tone plays
                main.postDelayed({ pending.finish() }, 5000L)
                main.postDelayed({
                    try {
                        // The isHeld check and the catch stop a release on a lock that has already
                        // timed out from throwing on the main thread.
                        if (wl.isHeld) wl.release()
                    } catch (_: Exception) {
                    }
                }, 12000L)
            } else {
                if (wl.isHeld) wl.release()
                pending.finish()
            }
        }
    }

    companion object {
        /**
         * FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so a
         * later fire opens with its own payload.
         */
        private fun pendingFlags(): Int =
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

        /**
         * @return true if the tone started playing (caller delays wake-lock release)
         */
        fun show(
            context: Context,
            id: Int,
            title: String,
            body: String,
            payload: String,
            tag: String,
            triggerAtMillis: Long = 0L,
        ): Boolean {
            val app = context.applicationContext
            try {
                // A channel failure is only logged, and the notification is still posted.
                PunchAlarmScheduler.ensureChannel(app)
            } catch (e: Exception) {
                Log.e("SabaideePunch", "ensureChannel: $e")
            }
            // The record is read before removeSaved below, so its "at" and next_work_date values
            // still reach chainAfterFire.
            val saved = PunchAlarmScheduler.savedExtras(app, id)
            // An explicit triggerAtMillis wins. Otherwise the saved "at" is used, and 0 if neither
            // exists.
            val triggerAt = if (triggerAtMillis > 0) triggerAtMillis else saved?.optLong("at", 0L) ?: 0L
            val nextWorkDate = saved?.optString("next_work_date")?.takeIf { it.isNotBlank() }
            // The slot is checked and then marked by id, tag and triggerAt. A second delivery for
            // the same slot returns false with no notification and no tone.
            if (PunchAlarmScheduler.alreadyFired(app, id, tag, triggerAt)) {
                Log.i("SabaideePunch", "skip duplicate id=$id token=${PunchAlarmScheduler.firedToken(triggerAt)}")
                return false
            }
            PunchAlarmScheduler.markSlotFired(app, id, tag, triggerAt)
            val openIntent =
                Intent(app, MainActivity::class.java).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    putExtra("payload", payload)
                }
            val pi =
                PendingIntent.getActivity(
                    app,
                    id,
                    openIntent,
                    pendingFlags(),
                )
            val fullOpen =
                Intent(app, MainActivity::class.java).apply {
                    addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    )
                }
            // The two intents differ only in extras and flags, which PendingIntent matching
            // ignores, so separate request codes keep them apart. Example: id 7 gives 7 and 50007.
            val fullPi =
                PendingIntent.getActivity(app, 50000 + id, fullOpen, pendingFlags())

            val notification =
                NotificationCompat.Builder(app, PunchAlarmScheduler.channelIdFor(app))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setAutoCancel(true)
                    .setVibrate(longArrayOf(0, 80, 50, 80, 50, 220))
                    .setContentIntent(pi)
                    .setFullScreenIntent(fullPi, true)
                    .setTicker("SABAIDEE HR")
                    .setDefaults(0)
                    .setOnlyAlertOnce(false)
                    .setSound(PunchAlarmScheduler.soundUri(app))
                    .build()

            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Tag and id together identify the notification, so the same pair replaces an earlier
            // one.
            nm.notify(tag, id, notification)
            PunchAlarmScheduler.removeSaved(app, id)
            // This becomes show's return value, which decides whether onReceive delays its
            // cleanup.
            val toneStarted = PunchAlarmScheduler.playTone(app)
            PunchAlarmScheduler.chainAfterFire(
                app,
                id,
                tag,
                triggerAt,
                title,
                body,
                payload,
                nextWorkDate,
            )
            Log.i(
                "SabaideePunch",
                "notified id=$id tag=$tag tone=$toneStarted"
            )
            return toneStarted
        }
    }
}
