/*
 * Jobs 9 to 13 and 18: bundled and custom sounds, playing the tone, fired slots, the next trigger
 * and the move of saved data to device-protected storage.
 */
package com.raldania.app

import android.app.NotificationManager
import android.content.Context
import android.content.SharedPreferences
import android.media.AudioManager
import android.net.Uri
import android.os.Looper
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Calendar

/**
 * Tests the sound choice, the custom-sound copy, tone playback, fired-slot bookkeeping,
 * next-trigger arithmetic and the move of preferences to device-protected storage. Each choice is
 * checked both through the scheduler's getters and in FlutterSharedPreferences, read directly
 * under "flutter."-prefixed keys. Custom sources are written to cacheDir, and their copies are
 * checked under filesDir/punch_sounds. Times come from at(), which fixes a day and minute relative
 * to today, so expectations stay exact whatever time the test runs.
 */
@RunWith(RobolectricTestRunner::class)
class SoundAndSlotsTest {
    private lateinit var app: Context
    private lateinit var nm: NotificationManager
    /**
     * The preferences file shared with the Flutter side, where every key carries the "flutter."
     * prefix.
     */
    private lateinit var flutter: SharedPreferences
    /**
     * Filled by the create listener set in setUp; the last entry is the player most recently
     * created.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        flutter = app.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * The package is written out, so these URIs match only when the tests run as com.raldania.app.
     */
    private fun rawUri(id: Int) = Uri.parse("android.resource://com.raldania.app/$id")

    /**
     * Writes 64 bytes, 0 through 63, so a copy can be compared byte for byte.
     */
    private fun sourceFile(name: String) =
        File(app.cacheDir, name).apply { writeBytes(ByteArray(64) { it.toByte() }) }

    /**
     * For example, at(1, 7, 30) is tomorrow at 07:30:00.000; a negative day count gives a past
     * day.
     */
    private fun at(daysFromToday: Int, hour: Int, minute: Int): Long =
        Calendar.getInstance().apply {
            add(Calendar.DAY_OF_MONTH, daysFromToday)
            set(Calendar.HOUR_OF_DAY, hour)
            set(Calendar.MINUTE, minute)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }.timeInMillis

    private fun dateOf(at: Long): String =
        String.format("%tF", Calendar.getInstance().apply { timeInMillis = at })

    @Test
    fun bundledSoundGetsItsOwnChannelAndIsMirroredToFlutter() {
        PunchAlarmScheduler.setSound(app, "punch_bell")
        assertEquals("punch_bell", PunchAlarmScheduler.soundName(app))
        // A bundled sound gets the channel id "sabaidee_hr_" plus the sound name, and that channel
        // carries the raw URI as its sound.
        assertEquals("sabaidee_hr_punch_bell", PunchAlarmScheduler.channelIdFor(app))
        assertEquals(R.raw.punch_bell, PunchAlarmScheduler.soundResId(app))
        assertEquals(rawUri(R.raw.punch_bell), PunchAlarmScheduler.soundUri(app))
        assertEquals(rawUri(R.raw.punch_bell), nm.getNotificationChannel("sabaidee_hr_punch_bell").sound)
        assertEquals("punch_bell", flutter.getString("flutter.punch_reminder_sound", null))
    }

    @Test
    fun flutterChoiceIsReadBackAndUnknownSoundFallsBackToChime() {
        // Committed before reading, so soundName sees the choice made on the Flutter side.
        flutter.edit().putString("flutter.punch_reminder_sound", "punch_scan").commit()
        assertEquals("punch_scan", PunchAlarmScheduler.soundName(app))
        // "siren" is not a bundled name, so the choice falls back to punch_chime.
        PunchAlarmScheduler.setSound(app, "siren")
        assertEquals("punch_chime", PunchAlarmScheduler.soundName(app))
        assertEquals(R.raw.punch_chime, PunchAlarmScheduler.soundResId(app))
    }

    @Test
    fun customSoundIsCopiedAloneAndSelectedWithASilentChannel() {
        val dir = File(app.filesDir, "punch_sounds").apply { mkdirs() }
        // An older copy with another extension must be removed by the next custom choice.
        File(dir, "custom.mp3").writeText("older custom sound")
        // The upper-case extension is expected to be lower-cased in the copy's name, custom.ogg.
        val src = sourceFile("Tone.OGG")
        assertNotNull(PunchAlarmScheduler.setCustomSound(app, src.path))

        // The directory listing shows only custom.ogg, which proves the older custom.mp3 was
        // deleted.
        assertEquals(listOf("custom.ogg"), dir.list()!!.toList())
        assertArrayEquals(src.readBytes(), File(dir, "custom.ogg").readBytes())
        assertEquals("punch_custom", PunchAlarmScheduler.soundName(app))
        assertEquals("punch_custom", flutter.getString("flutter.punch_reminder_sound", null))
        val channel = nm.getNotificationChannel("sabaidee_hr_punch_custom")
        // The custom channel carries the silent raw sound, and the custom file is played by
        // playTone instead.
        assertEquals(rawUri(R.raw.punch_silent), channel.sound)
    }

    @Test
    fun missingCustomFileKeepsTheChoiceAndALostCopyFallsBack() {
        PunchAlarmScheduler.setSound(app, "punch_beep")
        // A missing source gives null and leaves the earlier choice, punch_beep, in place.
        assertNull(PunchAlarmScheduler.setCustomSound(app, File(app.cacheDir, "none.mp3").path))
        assertEquals("punch_beep", PunchAlarmScheduler.soundName(app))

        PunchAlarmScheduler.setCustomSound(app, sourceFile("tone.wav").path)
        // Once the copy is lost, soundName falls back to punch_chime even though punch_custom is
        // still stored.
        File(app.filesDir, "punch_sounds/custom.wav").delete()
        assertEquals("punch_chime", PunchAlarmScheduler.soundName(app))
    }

    @Test
    fun playToneStartsTheBundledOrCustomSoundAndFailsWithoutAPlayer() {
        // No media info is registered yet for the chosen sound, so the shadow player cannot load
        // it and playTone reports false.
        assertFalse(PunchAlarmScheduler.playTone(app))

        val bundled = DataSource.toDataSource(app, PunchAlarmScheduler.soundUri(app))
        ShadowMediaPlayer.addMediaInfo(bundled, ShadowMediaPlayer.MediaInfo(500, 0))
        assertTrue(PunchAlarmScheduler.playTone(app))
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
        val audio = shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager)
        // Advancing one second lets the 500 ms tone complete, after which the same focus request
        // must have been abandoned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)

        PunchAlarmScheduler.setCustomSound(app, sourceFile("tone.mp3").path)
        // A custom sound plays from the absolute path of its copy, not from a resource URI.
        val custom = DataSource.toDataSource(File(app.filesDir, "punch_sounds/custom.mp3").absolutePath)
        ShadowMediaPlayer.addMediaInfo(custom, ShadowMediaPlayer.MediaInfo(500, 0))
        assertTrue(PunchAlarmScheduler.playTone(app))
        assertEquals(custom, players.last().dataSource)
        assertEquals(ShadowMediaPlayer.State.STARTED, players.last().state)
    }

    @Test
    fun markedSlotCountsAsFiredForItsMinuteOnlyUntilCleared() {
        val tag = "sabaidee_punch_check_in"
        val noon = at(0, 12, 0)
        PunchAlarmScheduler.markSlotFired(app, 71001, tag, noon)

        // 45 s after noon is still the same minute, so the slot counts as fired; 60 s after is the
        // next minute and does not.
        assertTrue(PunchAlarmScheduler.alreadyFired(app, 71001, tag, noon + 45_000L))
        assertFalse(PunchAlarmScheduler.alreadyFired(app, 71001, tag, noon + 60_000L))
        // A different id and tag are tracked separately.
        assertFalse(PunchAlarmScheduler.alreadyFired(app, 71003, "sabaidee_punch_check_out", noon))
        assertTrue(PunchAlarmScheduler.firedToday(app, 71001, tag))
        val token = PunchAlarmScheduler.firedToken(noon)
        // Id 71001 is recorded under the slot key "check_in", with the token firedToken gives for
        // the fired time.
        assertEquals(mapOf("check_in" to token), PunchAlarmScheduler.readFiredMap(app))
        val mirror = JSONObject(flutter.getString("flutter.punch_reminder_fired_slots", "{}")!!)
        assertEquals(token, mirror.getString("check_in"))

        // Clearing must empty the native map and also reset the Flutter mirror to "{}".
        PunchAlarmScheduler.clearFired(app)
        assertTrue(PunchAlarmScheduler.readFiredMap(app).isEmpty())
        assertEquals("{}", flutter.getString("flutter.punch_reminder_fired_slots", null))
        assertFalse(PunchAlarmScheduler.firedToday(app, 71001, tag))

        // A time of 0 is expected never to count as fired.
        PunchAlarmScheduler.markSlotFired(app, 71001, tag, 0L)
        assertFalse(PunchAlarmScheduler.alreadyFired(app, 71001, tag, 0L))
    }

    @Test
    fun slotKeyCutsThePrefixOrMapsTheKnownIds() {
        // A tag with the "sabaidee_punch_" prefix gives its remainder as the key.
        assertEquals("lunch", PunchAlarmScheduler.slotKey(5, "sabaidee_punch_lunch"))
        // A bare prefix leaves nothing, so the four known ids map to fixed names and any other id
        // becomes "slot_<id>".
        assertEquals(
            listOf("check_in", "break_end", "check_out", "break_start", "slot_5"),
            listOf(71001, 71002, 71003, 71004, 5).map { PunchAlarmScheduler.slotKey(it, "sabaidee_punch_") },
        )
    }

    @Test
    fun nextTriggerTakesALaterWorkDateElseTheNextDay() {
        val fired = at(1, 7, 30)
        val nextDay = at(2, 7, 30)
        assertEquals("07:30", PunchAlarmScheduler.hmOf(fired))
        // A work date later than the fired day is used as is, at the same HH:mm.
        assertEquals(at(4, 7, 30), PunchAlarmScheduler.nextTriggerAfter(fired, "07:30", dateOf(at(4, 0, 0))))
        // A work date equal to the fired day, or an unreadable one as in the next check, gives the
        // following day.
        assertEquals(nextDay, PunchAlarmScheduler.nextTriggerAfter(fired, "07:30", dateOf(fired)))
        assertEquals(nextDay, PunchAlarmScheduler.nextTriggerAfter(fired, "07:30", "4/1/2030"))
        // An unreadable HH:mm gives 08:00 on the following day.
        assertEquals(at(2, 8, 0), PunchAlarmScheduler.nextTriggerAfter(fired, "soon", null))
        // A slot fired days ago is moved to its first HH:mm after now.
        val fromOld = PunchAlarmScheduler.nextTriggerAfter(at(-3, 7, 30), "07:30", null)
        // The result must be in the future but no later than tomorrow at 07:30.
        assertTrue(fromOld > System.currentTimeMillis() && fromOld <= at(1, 7, 30))
    }

    @Test
    fun legacySavedDataMovesToDeviceStorageWithoutOverwritingNewerValues() {
        // The flag is reset by reflection so the move runs again in this test; null as the
        // receiver works because the field is static.
        PunchAlarmScheduler::class.java.getDeclaredField("migratedPrefs").apply { isAccessible = true }
            .setBoolean(null, false)
        val record = JSONObject().put("id", 51).put("at", at(1, 9, 0)).put("title", "t")
        // The legacy data lives in the ordinary credential-protected store.
        app.getSharedPreferences("sabaidee_punch_alarms", Context.MODE_PRIVATE).edit()
            .putString("items", JSONObject().put("51", record).toString())
            .putString("fired", JSONObject().put("check_in", "2030-01-01|07:30").toString())
            .putString("sound", "punch_scan")
            .commit()
        // The device-protected store already holds a newer sound.
        app.createDeviceProtectedStorageContext()
            .getSharedPreferences("sabaidee_punch_alarms", Context.MODE_PRIVATE).edit()
            .putString("sound", "punch_bell")
            .commit()

        assertEquals("t", PunchAlarmScheduler.savedExtras(app, 51)!!.getString("title"))
        assertEquals(mapOf("check_in" to "2030-01-01|07:30"), PunchAlarmScheduler.readFiredMap(app))
        // The items and fired map are moved, but the sound already in the device store is not
        // overwritten.
        assertEquals("punch_bell", PunchAlarmScheduler.soundName(app))
    }
}
