/*
 * Schedules punch reminders as exact alarms that are delivered to PunchAlarmReceiver. Each alarm
 * is saved as JSON in device-protected SharedPreferences, so restore() can re-arm it or catch it
 * up after the process restarts. A saved alarm keeps its HH:mm and an optional next work date.
 * When a slot fires or is missed, chainAfterFire works out the next trigger and calls schedule
 * again. A per-slot fired map, keyed by date|HH:mm and mirrored into FlutterSharedPreferences,
 * stops one scheduled event from alerting twice. The object also manages the sound choice (a
 * bundled resource or a copied custom file), the notification channel whose id follows that
 * choice, and direct playback under transient alarm audio focus.
 */
package com.raldania.app

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import android.util.Log

import java.io.File
import java.util.HashMap

import org.json.JSONObject

/**
 * A singleton: chainingIds, alarmFocus and migratedPrefs are object-level fields, so every caller
 * in the process shares them.
 */
object PunchAlarmScheduler {
    private const val PREFS = "sabaidee_punch_alarms"
    /**
     * The value under this key is one JSON object keyed by id.toString(). Each entry holds id, at,
     * title, body, payload, tag, hm and, when known, next_work_date, as written by save().
     */
    private const val KEY = "items"

    /** Per-slot non-repeating "already fired for this event" guard (date|time). */
    private const val FIRED_KEY = "fired"

    /** Watchdog request code + interval. */
    private const val WATCHDOG_ID = 71999
    /**
     * 2 * 60 * 1000 = 120000 ms. Each arm uses the same request code and FLAG_UPDATE_CURRENT, so
     * every schedule() call replaces the one watchdog and pushes it to now plus two minutes.
     */
    private const val WATCHDOG_INTERVAL_MS = 2 * 60 * 1000L

    /** IDs currently being chained (guards against re-entrant chaining). */
    private val chainingIds = HashSet<Int>()

    /** Extras put on the alarm broadcast to PunchAlarmReceiver. */
    const val EXTRA_TITLE = "punch_title"
    const val EXTRA_BODY = "punch_body"
    const val EXTRA_PAYLOAD = "punch_payload"
    const val EXTRA_TAG = "punch_tag"
    /**
     * alarmPending writes all five extras. They do not take part in PendingIntent matching, so
     * cancel can rebuild the intent with blank values and still match.
     */
    const val EXTRA_ID = "punch_id"

    private const val TAG = "SabaideePunch"
    /**
     * 15 * 60 * 1000 = 900000 ms. A slot that passed at most this long ago and has no fired token
     * is still shown; an older one is only chained forward.
     */
    private const val CATCH_UP_MS = 15 * 60 * 1000L

    private const val SOUND_KEY = "sound"
    private const val CUSTOM_STAMP_KEY = "custom_stamp"
    /**
     * The only sound id that is not bundled. isUsableSound accepts it only while customFile()
     * finds a real, non-empty file.
     */
    private const val CUSTOM_ID = "punch_custom"
    /**
     * Each bundled id maps to its own R.raw resource in soundResId.
     */
    private val BUNDLED_IDS = setOf("punch_chime", "punch_scan", "punch_bell", "punch_melody", "punch_beep")

    /**
     * The channel id follows the sound because a channel's sound cannot be changed once the
     * channel exists. For example, punch_bell gives "sabaidee_hr_punch_bell", and the custom
     * choice always gives the fixed custom id.
     */
    fun channelIdFor(context: Context): String {
        return if (soundName(context) == CUSTOM_ID) {
            "sabaidee_hr_punch_custom"
        } else {
            "sabaidee_hr_punch_${soundName(context).removePrefix("punch_")}"
        }
    }

    /**
     * Resolution order is this object's own prefs, then the Flutter mirror key, then
     * "punch_chime". A value counts only if isUsableSound accepts it, so a custom id whose file
     * has vanished falls through to the next source.
     */
    fun soundName(context: Context): String {
        val app = context.applicationContext
        val p = prefs(app)
        val direct = p.getString(SOUND_KEY, null).orEmpty()
        if (isUsableSound(app, direct)) return direct
        try {
            // Flutter's shared_preferences plugin keeps its values in this file with a "flutter."
            // key prefix; writeSoundId writes the same key.
            val flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .getString("flutter.punch_reminder_sound", null).orEmpty()
            if (isUsableSound(app, flutter)) return flutter
        } catch (_: Exception) {
        }
        return "punch_chime"
    }

    private fun isUsableSound(context: Context, sound: String): Boolean {
        if (sound in BUNDLED_IDS) return true
        // A blank or unknown id is rejected, and so is the custom id when no saved file resolves.
        return sound == CUSTOM_ID && customFile(context) != null
    }

    fun setSound(context: Context, raw: String) {
        val app = context.applicationContext
        // Invalid input is coerced to punch_chime rather than rejected, so the stored id is always
        // one that soundName will accept.
        val sound = when {
            raw in BUNDLED_IDS -> raw
            raw == CUSTOM_ID && customFile(app) != null -> CUSTOM_ID
            else -> "punch_chime"
        }
        writeSoundId(app, sound)
        // Re-register channel when switching bundled ↔ custom (channel id changes).
        ensureChannel(app)
    }

    /**
     * Returns null only when the source path is not an existing regular file. A failure while
     * copying throws out of this method before any pref is changed.
     */
    fun setCustomSound(context: Context, srcPath: String): String? {
        val app = context.applicationContext
        val src = File(srcPath)
        if (!src.exists() || !src.isFile) {
            Log.w(TAG, "custom sound missing: $srcPath")
            return null
        }
        // The stamp is the source size and last-modified time, e.g. "48213_1234567890". If it
        // matches the last import and the saved copy still exists, the copy is skipped and only
        // the selection and channel are refreshed.
        val stamp = "${src.length()}_${src.lastModified()}"
        val prefs = prefs(app)
        val lastStamp = prefs.getString(CUSTOM_STAMP_KEY, "").orEmpty()
        if (lastStamp == stamp && customFile(app) != null) {
            writeSoundId(app, CUSTOM_ID)
            ensureChannel(app)
            return soundUri(app)?.toString()
        }
        val dir = File(app.filesDir, "punch_sounds")
        if (!dir.exists()) dir.mkdirs()
        // For example, "Tone.M4A" gives "m4a", and a name with no extension gives "mp3".
        val ext = src.extension.lowercase().ifBlank { "mp3" }

        // Copy to a temp file, drop every other file, then move it into place.
        val temp = File(dir, "custom_tmp.$ext")
        // The file is copied to the temp name first, so the old custom file is only removed once
        // the new bytes are already on disk.
        src.copyTo(temp, overwrite = true)
        // Deletes every other file in the directory, including an earlier custom file with a
        // different extension.
        dir.listFiles()?.forEach { old ->
            if (old.name != temp.name) old.delete()
        }
        val dest = File(dir, "custom.$ext")
        if (dest.exists()) dest.delete()
        // renameTo can return false; the fallback copies the bytes and then deletes the temp file.
        if (!temp.renameTo(dest)) {
            temp.copyTo(dest, overwrite = true)
            temp.delete()
        }

        // A previously recorded media URI is deleted through the content resolver, with errors
        // ignored, and its key is removed in the edit below.
        val previousMediaUri = prefs.getString(CUSTOM_MEDIA_URI_KEY, "").orEmpty()
        if (previousMediaUri.isNotEmpty()) {
            try {
                app.contentResolver.delete(Uri.parse(previousMediaUri), null, null)
            } catch (_: Exception) {
            }
        }

        // commit() writes synchronously, so customFile() and soundName() called right after see
        // the new path.
        prefs.edit()
            .putString(SOUND_KEY, CUSTOM_ID)
            .putString(CUSTOM_PATH_KEY, dest.absolutePath)
            .putString(CUSTOM_STAMP_KEY, stamp)
            .remove(CUSTOM_MEDIA_URI_KEY)
            .commit()
        // The edit above touches only this object's prefs; this call also mirrors the custom id
        // into the Flutter key.
        writeSoundId(app, CUSTOM_ID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // Deleting the custom channel forces ensureChannel to build it again instead of
            // keeping an existing one.
            nm.deleteNotificationChannel("sabaidee_hr_punch_custom")
        }
        ensureChannel(app)
        return soundUri(app)?.toString()
    }

    /** Stores the chosen sound id and mirrors it to FlutterSharedPreferences. */
    private fun writeSoundId(app: Context, sound: String) {
        // A synchronous commit, so a channel built right after reads the new id.
        prefs(app).edit().putString(SOUND_KEY, sound).commit()
        try {
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.punch_reminder_sound", sound)
                .commit()
        } catch (_: Exception) {
        }
    }

    /** Silent placeholder when using custom MP3 (channel has no bundled sound). */
    fun soundResId(context: Context): Int {
        // The custom choice maps to punch_silent, so a channel created for it carries a silent
        // sound, while playTone plays the file itself.
        return when (soundName(context)) {
            "punch_scan" -> R.raw.punch_scan
            "punch_bell" -> R.raw.punch_bell
            "punch_melody" -> R.raw.punch_melody
            "punch_beep" -> R.raw.punch_beep
            CUSTOM_ID -> R.raw.punch_silent
            else -> R.raw.punch_chime
        }
    }

    fun ensureChannel(context: Context) {
        // Notification channels exist only from API 26.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val app = context.applicationContext
        try {
            val channelId = channelIdFor(app)
            val nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val existing = nm.getNotificationChannel(channelId)
            val needSilentCustom = soundName(app) == CUSTOM_ID
            // Only the custom case uses this stamp to decide on recreation; for bundled sounds the
            // channel id already changes with the sound.
            val soundStamp = if (needSilentCustom) "silent_v1" else soundName(app)
            val stampKey = "channel_stamp"
            val prefs = prefs(app)
            // Recreation is forced for the custom channel when the stored channel_stamp differs or
            // the existing channel has no sound.
            val wantRecreate = needSilentCustom &&
                (prefs.getString(stampKey, "").orEmpty() != soundStamp || existing?.sound == null)
            // An existing channel is kept only when its importance is still HIGH or more and no
            // custom rebuild is due; a channel whose importance has dropped is rebuilt at MAX.
            if (existing != null && existing.importance >= NotificationManager.IMPORTANCE_HIGH && !wantRecreate) {
                return
            }
            if (existing != null) {
                // It is deleted first because createNotificationChannel on an existing id does not
                // change that channel's sound or raise its importance.
                nm.deleteNotificationChannel(channelId)
            }
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // For the custom sound this is the silent placeholder.
            val channelSound = bundledSoundUri(app)
            val channel = NotificationChannel(
                channelId,
                "\u0ec0\u0e95\u0eb7\u0ead\u0e99\u0ea5\u0ebb\u0e87\u0ec0\u0ea7\u0ea5\u0eb2",
                NotificationManager.IMPORTANCE_MAX,
            ).apply {
                description = "\u0e9a\u0eb5\u0e9a\u0ec0\u0e95\u0eb7\u0ead\u0e99\u0ec0\u0ea1\u0eb7\u0ec8\u0ead\u0eae\u0ead\u0e94\u0ec0\u0ea7\u0ea5\u0eb2\u0ec0\u0e9b\u0ebb\u0ec9\u0eb2\u0edd\u0eb2\u0e8d\u0e82\u0ead\u0e87\u0ec1\u0e95\u0ec8\u0ea5\u0eb0\u0e88\u0eb8\u0e94\u0ea5\u0ebb\u0e87\u0ec0\u0ea7\u0ea5\u0eb2"
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 80, 50, 80, 50, 220)
                // The sound is tagged as alarm usage.
                setSound(channelSound, attrs)
                setBypassDnd(true)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            nm.createNotificationChannel(channel)
            // The stamp is stored only after the channel was created, so a failure above leaves
            // the old stamp and a later call retries.
            prefs.edit().putString(stampKey, soundStamp).commit()
        } catch (e: Exception) {
            // Every failure here is logged and swallowed, so callers carry on without a channel.
            Log.e(TAG, "ensureChannel: $e")
        }
    }

    /**
     * Returns true when an alarm was armed or a past slot was shown as a catch-up. Returns false
     * when a past slot was only chained forward or exact arming failed.
     */
    fun schedule(
        context: Context,
        id: Int,
        triggerAt: Long,
        title: String,
        body: String,
        payload: String,
        tag: String,
        nextWorkDate: String? = null,
    ): Boolean {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        // For example, a trigger 10 minutes ago with no fired token is shown now and nothing is
        // armed. A trigger 20 minutes ago, or one already fired, goes to chainAfterFire instead.
        if (triggerAt <= now) {
            val lateBy = now - triggerAt
            if (lateBy <= CATCH_UP_MS && !alreadyFired(app, id, tag, triggerAt)) {
                // The original triggerAt is passed on, so the scheduled minute, not the current
                // time, identifies the event.
                PunchAlarmReceiver.show(app, id, title, body, payload, tag, triggerAt)
                return true
            }
            // Fired or too old → just advance the chain (no second buzz).
            chainAfterFire(app, id, tag, triggerAt, title, body, payload, nextWorkDate)
            return false
        }
        try {
            ensureChannel(app)
        } catch (e: Exception) {
            Log.w(TAG, "ensureChannel before arm: $e")
        }
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // The request code is the alarm id, so each id owns exactly one alarm PendingIntent, and
        // FLAG_UPDATE_CURRENT replaces its extras.
        val pi = alarmPending(app, id, title, body, payload, tag)
        // The show intent is what the system opens from the alarm-clock info; it uses the same id
        // as its request code.
        val showIntent = PendingIntent.getActivity(
            app,
            id,
            Intent(app, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP,
            ),
            piFlags(),
        )
        try {
            // Cancels any earlier alarm for this id before arming it again.
            am.cancel(pi)
        } catch (_: Exception) {
        }
        // armExact tries setAlarmClock first and falls back to setExactAndAllowWhileIdle.
        val ok = armExact(am, triggerAt, showIntent, pi)
        if (ok) {
            // The entry is saved only after a successful arm, so a failed arm leaves the previous
            // saved entry as it was.
            save(app, id, triggerAt, title, body, payload, tag, nextWorkDate)
            scheduleWatchdog(app)
            // The pending check here is used only for the log line.
            val armed = hasPendingIntent(app, id)
            Log.i(TAG, "armed id=$id at=$triggerAt pending=$armed")
        } else {
            Log.w(TAG, "failed to arm id=$id (exact alarm denied?)")
        }
        return ok
    }

    /** Single watchdog alarm, armed ~2 minutes ahead. */
    fun scheduleWatchdog(context: Context) {
        val app = context.applicationContext
        try {
            val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val at = System.currentTimeMillis() + WATCHDOG_INTERVAL_MS
            // RTC_WAKEUP uses wall-clock time and wakes the device to deliver the watchdog
            // broadcast.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, watchdogPending(app))
        } catch (e: Exception) {
            Log.w(TAG, "watchdog arm: $e")
        }
    }

    private fun watchdogPending(app: Context): PendingIntent {
        val wd = Intent(app, PunchAlarmWatchdogReceiver::class.java)
            .setAction(ACTION_WATCHDOG)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The fixed request code keeps the watchdog apart from the per-id alarm PendingIntents.
        return PendingIntent.getBroadcast(app, WATCHDOG_ID, wd, piFlags())
    }

    const val ACTION_WATCHDOG = "com.raldania.app.PUNCH_WATCHDOG"

    /** True if a future alarm for [id] is saved and its PendingIntent still exists. */
    fun isScheduled(context: Context, id: Int): Boolean {
        val app = context.applicationContext
        // An id with no saved entry is never reported as scheduled.
        val j = load(app).optJSONObject(id.toString()) ?: return false
        // A saved time at or before now counts as not scheduled, even if the PendingIntent still
        // exists.
        if (j.optLong("at", 0L) <= System.currentTimeMillis()) return false
        // The lookup uses FLAG_NO_CREATE, so checking never creates a PendingIntent.
        return hasPendingIntent(app, id)
    }

    fun cancel(context: Context, id: Int) {
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val j = load(app).optJSONObject(id.toString())
        // Rebuilds the same component, action and request code that schedule used. Matching
        // ignores extras, so the blank fallback below still cancels the alarm.
        val pi = if (j != null) {
            alarmPending(
                app,
                id,
                j.optString("title"),
                j.optString("body"),
                j.optString("payload"),
                j.optString("tag"),
            )
        } else {
            alarmPending(app, id, "", "", "", "")
        }
        am.cancel(pi)
        // The saved entry is removed even when no alarm was armed; the fired map is left
        // unchanged.
        removeSaved(app, id)
    }

    fun restore(context: Context) {
        val app = context.applicationContext
        val now = System.currentTimeMillis()
        val obj = load(app)
        // Iterates a snapshot of the ids loaded once; entries that schedule writes during the loop
        // are not visited again.
        for (k in obj.keys().asSequence().toList()) {
            val j = obj.optJSONObject(k) ?: continue
            val at = j.optLong("at", 0L)
            val id = j.optInt("id", 0)
            val title = j.optString("title")
            val body = j.optString("body")
            val payload = j.optString("payload")
            val tag = j.optString("tag")
            val nextDate = j.optString("next_work_date").takeIf { it.isNotBlank() }
            // An entry with a missing or non-positive id is dropped through its key instead of
            // being armed.
            if (id <= 0) {
                removeSaved(app, k.toIntOrNull() ?: 0)
                continue
            }
            // The same catch-up rule as schedule: late by at most 15 minutes and not fired gives a
            // show, otherwise the slot is chained.
            if (at <= now) {
                val lateBy = now - at
                if (lateBy <= CATCH_UP_MS && !alreadyFired(app, id, tag, at)) {
                    PunchAlarmReceiver.show(app, id, title, body, payload, tag, at)
                } else {
                    chainAfterFire(app, id, tag, at, title, body, payload, nextDate)
                }
            } else {
                // Future slot: arm it again.
                schedule(app, id, at, title, body, payload, tag, nextDate)
            }
        }
    }

    /**
     * Advance the chain to the next trigger after the slot that just fired.
     * Called from [restore]/[schedule] for missed slots.
     */
    fun chainAfterFire(
        context: Context,
        id: Int,
        tag: String,
        firedAt: Long,
        title: String,
        body: String,
        payload: String,
        nextWorkDate: String? = null,
    ) {
        // Re-entrancy guard: a second call for an id already in progress returns without doing
        // anything.
        if (!chainingIds.add(id)) return
        try {
            val app = context.applicationContext
            val j = savedExtras(app, id)
            // hm comes from the saved entry, falling back to the fired time; for example, a fire
            // at 08:30:40 gives "08:30".
            val hm = j?.optString("hm").orEmpty().ifBlank { hmOf(firedAt) }
            // An explicit nextWorkDate wins over the saved one; blank values on both sides leave
            // it null.
            val nextDate = nextWorkDate?.takeIf { it.isNotBlank() }
                ?: j?.optString("next_work_date")?.takeIf { it.isNotBlank() }
            val next = nextTriggerAfter(firedAt, hm, nextDate)
            // The next trigger is armed only if it is more than 30 s ahead. Otherwise nothing is
            // scheduled and the saved entry stays as it is.
            if (next > System.currentTimeMillis() + 30_000L) {
                schedule(app, id, next, title, body, payload, tag, nextDate)
                Log.i(TAG, "chained id=$id hm=$hm at=$next")
            }
        } finally {
            chainingIds.remove(id)
        }
    }

    fun canExactAlarms(context: Context): Boolean {
        // Below API 31, exact alarms need no user grant, so this reports true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val app = context.applicationContext
        val am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        return am.canScheduleExactAlarms()
    }

    fun openExactAlarmSettings(context: Context): Boolean {
        // The request-exact-alarm settings screen exists only from API 31, so older versions
        // return false without opening anything.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM).apply {
                data = Uri.parse("package:${context.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            // startActivity can throw when no activity handles the intent; that case returns
            // false.
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun requestIgnoreBattery(context: Context): Boolean {
        val app = context.applicationContext
        val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
        // An app that is already exempt returns false without opening anything.
        if (pm.isIgnoringBatteryOptimizations(app.packageName)) return false
        return try {
            val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                data = Uri.parse("package:${app.packageName}")
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Always the bundled resource URI; with the custom choice this is the punch_silent resource,
     * not the copied file.
     */
    fun soundUri(context: Context): Uri {
        val app = context.applicationContext
        return bundledSoundUri(app)
    }

    /** True when our app has a visible activity on screen. */
    fun isAppInForeground(context: Context): Boolean {
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            val pkg = context.packageName
            // The list can be null; only this package's process at IMPORTANCE_FOREGROUND counts as
            // foreground.
            val processes = am.runningAppProcesses ?: return false
            processes.any { it.processName == pkg && it.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND }
        } catch (_: Exception) {
            false
        }
    }

    /** Plays the tone right away; foreground state is not checked. */
    fun playToneIfForeground(context: Context): Boolean {
        return playTone(context)
    }

    /** The transient focus request held while a tone plays, abandoned when the tone ends. */
    private var alarmFocus: AudioFocusRequest? = null

    private fun requestAlarmFocus(app: Context) {
        try {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val attrs = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Asks for transient gain with no delayed gain; the result is not checked, so
                // playback starts either way.
                val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(attrs)
                    .setAcceptsDelayedFocusGain(false)
                    .build()
                alarmFocus = req
                am.requestAudioFocus(req)
            } else {
                // Before API 26 this uses the stream-based call with no listener.
                @Suppress("DEPRECATION")
                am.requestAudioFocus(
                    null,
                    AudioManager.STREAM_ALARM,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                )
            }
        } catch (e: Exception) {
            Log.w(TAG, "audio focus: $e")
        }
    }

    private fun abandonAlarmFocus(app: Context) {
        try {
            val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Abandons the last stored request; if none was ever stored, nothing happens.
                alarmFocus?.let { am.abandonAudioFocusRequest(it) }
            } else {
                @Suppress("DEPRECATION")
                am.abandonAudioFocus(null)
            }
        } catch (e: Exception) {
            Log.w(TAG, "audio focus: $e")
        }
    }

    /**
     * The custom choice goes to playCustomFile; otherwise the bundled resource plays on a new
     * MediaPlayer with alarm usage.
     */
    fun playTone(context: Context): Boolean {
        val app = context.applicationContext
        if (soundName(app) == CUSTOM_ID) {
            return playCustomFile(app)
        }
        return try {
            requestAlarmFocus(app)
            val mp = MediaPlayer()
            mp.setDataSource(app, bundledSoundUri(app))
            mp.setVolume(1f, 1f)
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            // Natural completion releases the player and gives focus back.
            mp.setOnCompletionListener {
                runCatching { it.release() }
                abandonAlarmFocus(app)
            }
            // Returning true marks the error as handled, so the completion listener does not also
            // run.
            mp.setOnErrorListener { player, _, _ ->
                runCatching { player.release() }
                abandonAlarmFocus(app)
                true
            }
            mp.prepare()
            mp.start()
            // A 12000 ms cap stops and releases the player if it is still around. If completion
            // already released it, the calls throw, and the exception is caught.
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    if (mp.isPlaying) mp.stop()
                    mp.release()
                    abandonAlarmFocus(app)
                } catch (_: Exception) {
                }
            }, 12_000L)
            // True means playback started, not that it finished.
            true
        } catch (e: Exception) {
            Log.w(TAG, "play tone: $e")
            abandonAlarmFocus(app)
            false
        }
    }

    /** Plays the saved custom sound file. */
    fun playCustomFile(context: Context): Boolean {
        val app = context.applicationContext
        // Returns false unless the custom id is selected and its file still resolves.
        if (soundName(app) != CUSTOM_ID) return false
        val file = customFile(app) ?: return false
        // The player is created outside the try so the catch can release it.
        val mp = MediaPlayer()
        return try {
            requestAlarmFocus(app)
            // Plays the copy by absolute path rather than through a resource URI.
            mp.setDataSource(file.absolutePath)
            mp.setVolume(1f, 1f)
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(),
            )
            mp.setOnCompletionListener {
                runCatching { it.release() }
                abandonAlarmFocus(app)
            }
            mp.setOnErrorListener { player, _, _ ->
                runCatching { player.release() }
                abandonAlarmFocus(app)
                true
            }
            mp.prepare()
            mp.start()
            Handler(Looper.getMainLooper()).postDelayed({
                try {
                    if (mp.isPlaying) mp.stop()
                    mp.release()
                    abandonAlarmFocus(app)
                } catch (_: Exception) {
                }
            }, 12_000L)
            true
        } catch (e: Exception) {
            Log.w(TAG, "play custom: $e")
            runCatching { mp.release() }
            abandonAlarmFocus(app)
            false
        }
    }

    private fun bundledSoundUri(app: Context): Uri {
        val resId = soundResId(app)
        return Uri.parse("android.resource://${app.packageName}/$resId")
    }

    private const val CUSTOM_PATH_KEY = "custom_path"
    private const val CUSTOM_MEDIA_URI_KEY = "custom_media_uri"

    private fun customFile(context: Context): File? {
        val path = prefs(context).getString(CUSTOM_PATH_KEY, "").orEmpty()
        if (path.isBlank()) return null
        val file = File(path)
        // A missing, non-regular or zero-length file gives null, and callers then treat the custom
        // sound as unavailable.
        if (!file.exists() || !file.isFile || file.length() <= 0L) return null
        return file
    }

    /**
     * Returns the raw saved entry for the id, or null when none is saved.
     */
    fun savedExtras(context: Context, id: Int): JSONObject? {
        val app = context.applicationContext
        return load(app).optJSONObject(id.toString())
    }

    /** Slot key for an alarm id / tag (e.g. sabaidee_punch_check_in → check_in). */
    fun slotKey(id: Int, tag: String): String {
        // "sabaidee_punch_" is 15 characters, so "sabaidee_punch_check_in" gives "check_in". A tag
        // equal to the bare prefix fails the length check and falls to the id mapping.
        if (tag.startsWith("sabaidee_punch_") && tag.length > 15) {
            return tag.substring(15)
        }
        // Without a usable tag the id decides; for example, 71002 gives "break_end" and id 5 gives
        // "slot_5".
        return when (id) {
            71001 -> "check_in"
            71002 -> "break_end"
            71003 -> "check_out"
            71004 -> "break_start"
            else -> "slot_$id"
        }
    }

    /** Token of local date + HH:mm of [triggerAt] (not wall-clock fire time). */
    fun firedToken(triggerAt: Long): String {
        val cal = java.util.Calendar.getInstance()
        // A non-positive triggerAt uses the current time instead.
        cal.timeInMillis = if (triggerAt > 0) triggerAt else System.currentTimeMillis()
        // Locale.US keeps ASCII digits. Calendar.MONTH is zero-based, hence the +1, so MONTH 2
        // formats as "03" and the token reads YYYY-MM-DD|HH:mm.
        return String.format(
            java.util.Locale.US,
            "%04d-%02d-%02d|%02d:%02d",
            cal.get(java.util.Calendar.YEAR),
            cal.get(java.util.Calendar.MONTH) + 1,
            cal.get(java.util.Calendar.DAY_OF_MONTH),
            cal.get(java.util.Calendar.HOUR_OF_DAY),
            cal.get(java.util.Calendar.MINUTE),
        )
    }

    /** Mark this slot as fired for its scheduled time — stops double-buzz. */
    fun markSlotFired(context: Context, id: Int, tag: String, triggerAt: Long) {
        val app = context.applicationContext
        val slot = slotKey(id, tag)
        val date = firedToken(triggerAt)
        val map = loadFired(app)
        // One token per slot: a newer event overwrites the older one, so only the last fired event
        // per slot is remembered.
        map.put(slot, date)
        persistFired(app, map)
        // The Flutter mirror is merged rather than replaced.
        persistFlutterFired(app, map)
        Log.i(TAG, "marked fired $slot=$date")
    }

    /**
     * One non-repeating alert per slot per scheduled event. Token uses day + HH:mm only —
     * wall-clock seconds are ignored so reboot/re-arm cannot replay an old buzz.
     */
    fun alreadyFired(context: Context, id: Int, tag: String, triggerAt: Long): Boolean {
        // A non-positive trigger never counts as fired.
        if (triggerAt <= 0L) return false
        val app = context.applicationContext
        val slot = slotKey(id, tag)
        val token = loadFired(app).optString(slot)
        if (token.isEmpty()) return false
        // A match needs the same day and minute, and seconds are ignored; for example, 08:30:05
        // and 08:30:50 give the same token.
        return token == firedToken(triggerAt)
    }

    /** Clears the persisted fired map. */
    fun clearFired(context: Context) {
        val app = context.applicationContext
        // Only this object's key is replaced with an empty map here; the mirror is reset below.
        persistFired(app, JSONObject())
        // Also clear the Flutter mirror.
        try {
            app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
                .edit()
                .putString("flutter.punch_reminder_fired_slots", "{}")
                .commit()
        } catch (e: Exception) {
            Log.w(TAG, "clear flutter fired: ${e.message}")
        }
        Log.i(TAG, "cleared fired map")
    }

    /** True if this slot's fired token is from the current calendar day. */
    fun firedToday(context: Context, id: Int, tag: String): Boolean {
        val app = context.applicationContext
        val slot = slotKey(id, tag)
        val token = loadFired(app).optString(slot)
        if (token.isEmpty()) return false
        // The part before "|" is today's local date, so any earlier minute today matches.
        val todayPrefix = firedToken(System.currentTimeMillis()).substringBefore("|")
        return token.startsWith("$todayPrefix|")
    }

    /** All current fired tokens (slot key → day|HH:mm). */
    fun readFiredMap(context: Context): HashMap<String, String> {
        val out = HashMap<String, String>()
        val app = context.applicationContext
        val map = loadFired(app)
        for (k in map.keys().asSequence().toList()) {
            val v = map.optString(k)
            // Entries with empty values are left out.
            if (v.isNotEmpty()) out[k] = v
        }
        return out
    }

    private fun loadFired(context: Context): JSONObject {
        // A corrupt value parses as an empty map; the next persist then overwrites it.
        val raw = prefs(context).getString(FIRED_KEY, "{}") ?: "{}"
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    private fun persistFired(context: Context, map: JSONObject) {
        prefs(context).edit().putString(FIRED_KEY, map.toString()).commit()
    }

    /** Merge the fired map into Flutter prefs (best-effort). */
    private fun persistFlutterFired(context: Context, map: JSONObject) {
        try {
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            val raw = prefs.getString("flutter.punch_reminder_fired_slots", "{}") ?: "{}"
            val existing = try {
                JSONObject(raw)
            } catch (_: Exception) {
                JSONObject()
            }
            // The merge only adds or overwrites keys and never removes them; clearFired is the
            // path that empties the mirror.
            for (k in map.keys()) {
                existing.put(k, map.optString(k))
            }
            prefs.edit().putString("flutter.punch_reminder_fired_slots", existing.toString()).commit()
        } catch (e: Exception) {
            Log.w(TAG, "flutter fired prefs: ${e.message}")
        }
    }

    /** Try exact alarm paths; never throws. */
    private fun armExact(
        am: AlarmManager,
        triggerAt: Long,
        showPi: PendingIntent,
        alarmPi: PendingIntent,
    ): Boolean {
        try {
            // setAlarmClock fires exactly and is shown as an alarm in system UI; showPi opens
            // MainActivity from that alarm info.
            am.setAlarmClock(AlarmManager.AlarmClockInfo(triggerAt, showPi), alarmPi)
            return true
        } catch (e: SecurityException) {
            Log.w(TAG, "setAlarmClock denied: ${e.message}")
        } catch (e: Exception) {
            Log.w(TAG, "setAlarmClock failed: ${e.message}")
        }
        return try {
            // The fallback, used after any failure above, is still exact and can fire while the
            // device is idle.
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, alarmPi)
            true
        } catch (e: Exception) {
            Log.w(TAG, "setExact* failed: ${e.message}")
            false
        }
    }

    /** FLAG_NO_CREATE returns non-null only if an alarm PI still exists. */
    private fun hasPendingIntent(context: Context, id: Int): Boolean {
        // The action and component must match alarmPending, with the same request code, or the
        // lookup finds nothing.
        val intent = Intent(context, PunchAlarmReceiver::class.java).apply {
            action = "com.raldania.app.PUNCH_ALARM"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        val pi = PendingIntent.getBroadcast(
            context,
            id,
            intent,
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE,
        )
        return pi != null
    }

    /** Broadcast PendingIntent that delivers the alarm to PunchAlarmReceiver. */
    private fun alarmPending(
        context: Context,
        id: Int,
        title: String,
        body: String,
        payload: String,
        tag: String,
    ): PendingIntent {
        val intent = Intent(context, PunchAlarmReceiver::class.java).apply {
            action = "com.raldania.app.PUNCH_ALARM"
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            putExtra(EXTRA_ID, id)
            putExtra(EXTRA_TITLE, title)
            putExtra(EXTRA_BODY, body)
            putExtra(EXTRA_PAYLOAD, payload)
            putExtra(EXTRA_TAG, tag)
        }
        // The request code is the id, so arming again with the same id replaces the earlier
        // PendingIntent.
        return PendingIntent.getBroadcast(context, id, intent, piFlags())
    }

    private fun piFlags(): Int {
        // FLAG_UPDATE_CURRENT overwrites extras. FLAG_IMMUTABLE sets mutability, which API 31+
        // requires every PendingIntent to declare.
        return PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
    }

    private fun load(context: Context): JSONObject {
        // A missing or corrupt value yields an empty object; the next persist then overwrites the
        // stored text.
        val raw = prefs(context).getString(KEY, "{}") ?: "{}"
        return try {
            JSONObject(raw)
        } catch (_: Exception) {
            JSONObject()
        }
    }

    private fun persist(context: Context, obj: JSONObject) {
        // Written synchronously, so a load right after sees the change.
        prefs(context).edit().putString(KEY, obj.toString()).commit()
    }

    private fun save(
        context: Context,
        id: Int,
        triggerAt: Long,
        title: String,
        body: String,
        payload: String,
        tag: String,
        nextWorkDate: String? = null,
    ) {
        val obj = load(context)
        // hm is stored so chaining keeps the scheduled minute even when the actual fire time
        // drifts.
        val j = JSONObject()
            .put("id", id)
            .put("at", triggerAt)
            .put("title", title)
            .put("body", body)
            .put("payload", payload)
            .put("tag", tag)
            .put("hm", hmOf(triggerAt))
        // A blank nextWorkDate carries over the value already saved for this id instead of erasing
        // it.
        if (!nextWorkDate.isNullOrBlank()) {
            j.put("next_work_date", nextWorkDate)
        } else {
            val prev = obj.optJSONObject(id.toString())
            val carry = prev?.optString("next_work_date").orEmpty()
            if (carry.isNotBlank()) j.put("next_work_date", carry)
        }
        obj.put(id.toString(), j)
        persist(context, obj)
    }

    /** Scheduled clock HH:mm for a trigger timestamp. */
    fun hmOf(triggerAt: Long): String {
        val cal = java.util.Calendar.getInstance()
        // A non-positive triggerAt uses the current time.
        cal.timeInMillis = if (triggerAt > 0) triggerAt else System.currentTimeMillis()
        return String.format(
            java.util.Locale.US,
            "%02d:%02d",
            cal.get(java.util.Calendar.HOUR_OF_DAY),
            cal.get(java.util.Calendar.MINUTE),
        )
    }

    /** Next trigger strictly after [firedAt] for HH:mm on the schedule's next work day. */
    fun nextTriggerAfter(firedAt: Long, hm: String, nextWorkDate: String?): Long {
        // A missing or non-numeric part defaults to hour 8 and minute 0.
        val parts = hm.split(":")
        val h = parts.getOrNull(0)?.toIntOrNull() ?: 8
        val m = parts.getOrNull(1)?.toIntOrNull() ?: 0
        val firedCal = java.util.Calendar.getInstance().apply {
            timeInMillis = if (firedAt > 0) firedAt else System.currentTimeMillis()
        }
        val firedDay = String.format(
            java.util.Locale.US,
            "%04d-%02d-%02d",
            firedCal.get(java.util.Calendar.YEAR),
            firedCal.get(java.util.Calendar.MONTH) + 1,
            firedCal.get(java.util.Calendar.DAY_OF_MONTH),
        )
        // Compared as strings, which follows date order only for zero-padded yyyy-MM-dd; the regex
        // enforces that form.
        val chosen = nextWorkDate?.trim().orEmpty()
        if (
            chosen.matches(Regex("\\d{4}-\\d{2}-\\d{2}")) &&
            chosen > firedDay
        ) {
            // Only a date strictly after the fired day reaches here.
            val d = chosen.split("-")
            val cal = java.util.Calendar.getInstance().apply {
                set(d[0].toInt(), d[1].toInt() - 1, d[2].toInt(), h, m, 0)
                set(java.util.Calendar.MILLISECOND, 0)
            }
            // A chosen date whose time is 30 s away or less is ignored, and the code falls back to
            // the next calendar day.
            if (cal.timeInMillis > System.currentTimeMillis() + 30_000L) {
                return cal.timeInMillis
            }
        }
        // Fallback: next calendar day at same HH:mm.
        val cal = java.util.Calendar.getInstance().apply {
            timeInMillis = firedCal.timeInMillis
            set(java.util.Calendar.HOUR_OF_DAY, h)
            set(java.util.Calendar.MINUTE, m)
            set(java.util.Calendar.SECOND, 0)
            set(java.util.Calendar.MILLISECOND, 0)
            add(java.util.Calendar.DAY_OF_MONTH, 1)
        }
        var guard = 0
        // The loop adds at most 14 further days. A result still in the past is returned anyway,
        // and chainAfterFire then does not arm it.
        while (cal.timeInMillis <= System.currentTimeMillis() + 30_000L && guard < 14) {
            cal.add(java.util.Calendar.DAY_OF_MONTH, 1)
            guard++
        }
        return cal.timeInMillis
    }

    /** Prefs live in device-protected storage; legacy prefs are copied over once per process. */
    private var migratedPrefs = false

    private fun store(context: Context): Context {
        val app = context.applicationContext
        // Device-protected storage can be read before the user first unlocks after boot.
        return app.createDeviceProtectedStorageContext()
    }

    private fun prefs(context: Context): SharedPreferences {
        val app = context.applicationContext
        val device = store(context)
        val prefs = device.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // The copy runs at most once per process.
        if (!migratedPrefs && device != app) {
            migratedPrefs = true
            try {
                val legacy = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val editor = prefs.edit()
                var dirty = false
                // Each of KEY, FIRED_KEY and SOUND_KEY is copied only when the legacy value is
                // non-blank and the device value is blank. Existing values are never overwritten,
                // and the legacy file is left as it was.
                legacy.getString(KEY, null)?.let { json ->
                    if (json.isNotBlank() && (prefs.getString(KEY, null).isNullOrBlank())) {
                        editor.putString(KEY, json)
                        dirty = true
                    }
                }
                legacy.getString(FIRED_KEY, null)?.let { fired ->
                    if (fired.isNotBlank() && prefs.getString(FIRED_KEY, null).isNullOrBlank()) {
                        editor.putString(FIRED_KEY, fired)
                        dirty = true
                    }
                }
                legacy.getString(SOUND_KEY, null)?.let { s ->
                    if (s.isNotBlank() && prefs.getString(SOUND_KEY, null).isNullOrBlank()) {
                        editor.putString(SOUND_KEY, s)
                        dirty = true
                    }
                }
                // Writes only when at least one key was copied.
                if (dirty) editor.commit()
            } catch (e: Exception) {
                Log.w(TAG, "migrate prefs: $e")
            }
        }
        return prefs
    }

    fun removeSaved(context: Context, id: Int) {
        // Removing an absent id changes nothing, but the map is still written back.
        val obj = load(context)
        obj.remove(id.toString())
        persist(context, obj)
    }
}
