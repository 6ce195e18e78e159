/*
 * Jobs 2 to 8: schedule, fire, open the app, cancel, restore, watchdog and periodic restore, each
 * run through the manifest's receivers and the alarms that AlarmManager holds.
 */
package com.raldania.app

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.work.ListenableWorker
import androidx.work.testing.TestWorkerBuilder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.util.Calendar
import java.util.concurrent.Executors

/**
 * Tests the punch-reminder scheduler end to end under Robolectric: each test schedules, fires,
 * cancels or restores alarms, then checks the shadow AlarmManager, NotificationManager and
 * MediaPlayer. Alarms are found by the action and "punch_id" extra of their saved PendingIntent.
 * Firing sends that PendingIntent and idles the main looper so the receiver has run before any
 * assertion. Saved records are written straight into the device-protected "sabaidee_punch_alarms"
 * preferences, as one JSON object under "items" keyed by id string, so restore paths can be tested
 * without scheduling first.
 */
@Suppress("DEPRECATION") // ScheduledAlarm.operation has no getter.
@RunWith(RobolectricTestRunner::class)
class ReminderJobsTest {
    /**
     * Assigned in setUp before each test.
     */
    private lateinit var app: Context
    private lateinit var am: AlarmManager
    private lateinit var nm: NotificationManager
    /**
     * Collects every MediaPlayer shadow created during a test, in creation order, so its size
     * tells how many tones were set up.
     */
    private val players = ArrayList<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        am = app.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        nm = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Points at the raw resource of the currently chosen sound, which is the source the fired
        // alarm is expected to play.
        val tone = Uri.parse("android.resource://${app.packageName}/${PunchAlarmScheduler.soundResId(app)}")
        // ShadowMediaPlayer only plays sources that have media info; a 500 ms duration with no
        // preparation delay lets the tone start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, tone), ShadowMediaPlayer.MediaInfo(500, 0))
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
    }

    /**
     * Matches on both action and id. A missing extra reads as 0, so alarmFor(0) also catches
     * alarms armed without an id. singleOrNull returns null for zero or for several matches, so a
     * duplicate alarm also fails the test.
     */
    private fun alarmFor(id: Int): ScheduledAlarm? =
        shadowOf(am).scheduledAlarms.singleOrNull {
            val intent = shadowOf(it.operation).savedIntent
            intent.action == "com.raldania.app.PUNCH_ALARM" && intent.getIntExtra("punch_id", 0) == id
        }

    /**
     * Returns null when there are several watchdogs as well as when there are none, so a second
     * arming is caught.
     */
    private fun watchdog(): ScheduledAlarm? =
        shadowOf(am).scheduledAlarms.singleOrNull {
            shadowOf(it.operation).savedIntent.action == PunchAlarmScheduler.ACTION_WATCHDOG
        }

    /**
     * Sends the PendingIntent as AlarmManager would, then runs the queued broadcast so the
     * receiver finishes before the caller asserts.
     */
    private fun fire(alarm: ScheduledAlarm) {
        alarm.operation!!.send()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Idling is needed because sendBroadcast only queues delivery on the main looper.
     */
    private fun broadcast(intent: Intent) {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * The Long constant keeps the product from overflowing Int; for example, 3 gives now plus
     * 10,800,000 ms.
     */
    private fun inHours(hours: Int) = System.currentTimeMillis() + hours * 3_600_000L

    /** The same HH:mm as [at], [days] later. */
    private fun daysAfter(at: Long, days: Int): Long =
        Calendar.getInstance().apply {
            // Seconds and milliseconds are zeroed because chained triggers are expected on whole
            // minutes, so 09:15:42.300 plus one day becomes 09:15:00.000 the next day.
            timeInMillis = at
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // Adding calendar days keeps the same wall-clock time across a daylight-saving change,
            // where adding 86,400,000 ms would not.
            add(Calendar.DAY_OF_MONTH, days)
        }.timeInMillis

    /**
     * %tF gives yyyy-MM-dd, for example 2030-01-02, the form passed as the next work date.
     */
    private fun dateOf(at: Long): String =
        String.format("%tF", Calendar.getInstance().apply { timeInMillis = at })

    /**
     * Builds a saved record in the shape the scheduler stores, with tag "sabaidee_punch_slot<id>"
     * and the HH:mm taken from hmOf.
     */
    private fun record(id: Int, at: Long) =
        JSONObject().put("id", id).put("at", at).put("title", "Title $id").put("body", "Body $id")
            .put("payload", "p$id").put("tag", "sabaidee_punch_slot$id").put("hm", PunchAlarmScheduler.hmOf(at))

    /**
     * Keys are given apart from the record ids, so a test can store a record whose key and id
     * differ.
     */
    private fun saveRecords(vararg records: Pair<String, JSONObject>) {
        val items = JSONObject()
        for ((key, j) in records) items.put(key, j)
        // Replaces the whole "items" string, and commit writes it before the code under test reads
        // it.
        app.createDeviceProtectedStorageContext()
            .getSharedPreferences("sabaidee_punch_alarms", Context.MODE_PRIVATE)
            .edit().putString("items", items.toString()).commit()
    }

    @Test
    fun scheduleArmsAlarmClockSavesRecordAndArmsWatchdog() {
        val at = inHours(3)
        // The last argument is the next work date, which is expected back in the saved record as
        // "next_work_date".
        assertTrue(PunchAlarmScheduler.schedule(app, 71001, at, "In", "Punch in", "pay", "sabaidee_punch_check_in", "2030-01-02"))

        val alarm = alarmFor(71001)!!
        assertEquals(at, alarm.triggerAtMs)
        // A non-null alarmClockInfo shows the alarm was armed as an alarm clock, not as a plain
        // exact alarm.
        assertNotNull(alarm.alarmClockInfo)
        val extras = shadowOf(alarm.operation).savedIntent
        assertEquals("com.raldania.app.PunchAlarmReceiver", extras.component?.className)
        assertEquals(listOf("In", "Punch in", "pay", "sabaidee_punch_check_in"),
            listOf("punch_title", "punch_body", "punch_payload", "punch_tag").map { extras.getStringExtra(it) })
        val saved = PunchAlarmScheduler.savedExtras(app, 71001)!!
        assertEquals(at, saved.getLong("at"))
        assertEquals(PunchAlarmScheduler.hmOf(at), saved.getString("hm"))
        assertEquals("2030-01-02", saved.getString("next_work_date"))
        // Arming a slot is also expected to arm the watchdog.
        assertTrue(PunchAlarmScheduler.isScheduled(app, 71001))
        assertNotNull(watchdog())
    }

    @Test
    fun lateTriggerIsShownOnceWithinFifteenMinutesElseOnlyChained() {
        val fiveLate = System.currentTimeMillis() - 5 * 60_000L
        // Five minutes late is inside the fifteen-minute window, so the reminder is shown at once,
        // schedule returns true and the next day's same minute is saved.
        assertTrue(PunchAlarmScheduler.schedule(app, 5, fiveLate, "Late", "b", "p", "sabaidee_punch_late"))
        assertNotNull(shadowOf(nm).getNotification("sabaidee_punch_late", 5))
        assertEquals(daysAfter(fiveLate, 1), PunchAlarmScheduler.savedExtras(app, 5)!!.getLong("at"))

        nm.cancelAll()
        // Already fired: the same slot again shows nothing and is only chained.
        assertFalse(PunchAlarmScheduler.schedule(app, 5, fiveLate, "Late", "b", "p", "sabaidee_punch_late"))
        val twentyLate = System.currentTimeMillis() - 20 * 60_000L
        // Twenty minutes late is outside the window: nothing is shown, false is returned, and the
        // alarm moves to the same minute tomorrow.
        assertFalse(PunchAlarmScheduler.schedule(app, 6, twentyLate, "Old", "b", "p", "sabaidee_punch_old"))
        assertEquals(0, nm.activeNotifications.size)
        assertEquals(daysAfter(twentyLate, 1), alarmFor(6)!!.triggerAtMs)
    }

    @Test
    fun firedAlarmPostsNotificationPlaysToneAndChainsToNextWorkDate() {
        val at = inHours(2)
        // The work date lies three days after the trigger, so the chain should skip the two days
        // between.
        val workDate = dateOf(daysAfter(at, 3))
        PunchAlarmScheduler.schedule(app, 7, at, "Punch in", "Time to punch in", "pay7", "sabaidee_punch_check_in", workDate)
        fire(alarmFor(7)!!)

        val n = shadowOf(nm).getNotification("sabaidee_punch_check_in", 7)!!
        assertEquals(PunchAlarmScheduler.channelIdFor(app), n.channelId)
        assertEquals("Punch in", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("Time to punch in", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component?.className)
        assertEquals("pay7", open.getStringExtra("payload"))
        // A STARTED player shows that the tone was played along with the notification.
        assertEquals(ShadowMediaPlayer.State.STARTED, players.single().state)
        assertEquals(daysAfter(at, 3), PunchAlarmScheduler.savedExtras(app, 7)!!.getLong("at"))
        // The chained alarm and the saved record must agree on the new trigger time.
        assertEquals(daysAfter(at, 3), alarmFor(7)!!.triggerAtMs)
    }

    @Test
    fun secondDeliveryOfTheSameSlotPostsNothing() {
        val at = inHours(2)
        PunchAlarmScheduler.schedule(app, 8, at, "t", "b", "p", "sabaidee_punch_check_out")
        fire(alarmFor(8)!!)
        nm.cancelAll()
        // The UI arms the slot that just fired once more, and its alarm is delivered again.
        PunchAlarmScheduler.schedule(app, 8, at, "t", "b", "p", "sabaidee_punch_check_out")
        fire(alarmFor(8)!!)
        assertEquals(0, nm.activeNotifications.size)
        // One player in all means the tone played only on the first delivery.
        assertEquals(1, players.size)
    }

    @Test
    fun missingExtrasAreFilledFromTheSavedRecordAndNoIdShowsNothing() {
        saveRecords("9" to record(9, inHours(1)))
        val receiver = Intent("com.raldania.app.PUNCH_ALARM").setClass(app, PunchAlarmReceiver::class.java)
        // Without "punch_id" the receiver has no record to look up, so nothing is posted.
        broadcast(Intent(receiver).putExtra("punch_title", "No id"))
        assertEquals(0, nm.activeNotifications.size)

        // Only the id is sent, so title, tag and payload must come from the saved record for slot
        // 9.
        broadcast(Intent(receiver).putExtra("punch_id", 9))
        val n = shadowOf(nm).getNotification("sabaidee_punch_slot9", 9)!!
        assertEquals("Title 9", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("p9", shadowOf(n.contentIntent).savedIntent.getStringExtra("payload"))
    }

    @Test
    fun reminderIntentsOpenMainActivityWithThePayload() {
        PunchAlarmScheduler.schedule(app, 10, inHours(1), "t", "b", "open-me", "sabaidee_punch_check_in")
        fire(alarmFor(10)!!)
        val n = shadowOf(nm).getNotification("sabaidee_punch_check_in", 10)!!

        n.contentIntent.send()
        // nextStartedActivity removes the intent from the queue, so the full-screen check below
        // reads a fresh one.
        val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals("open-me", started.getStringExtra("payload"))
        // Building the activity from the started intent checks that MainActivity can actually open
        // with it.
        assertNotNull(Robolectric.buildActivity(MainActivity::class.java, started).setup().get())
        n.fullScreenIntent.send()
        val full = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(MainActivity::class.java.name, full.component?.className)
    }

    @Test
    fun cancelRemovesAlarmAndRecord() {
        PunchAlarmScheduler.schedule(app, 11, inHours(1), "t", "b", "p", "sabaidee_punch_x")
        PunchAlarmScheduler.cancel(app, 11)
        assertNull(alarmFor(11))
        assertNull(PunchAlarmScheduler.savedExtras(app, 11))
        assertFalse(PunchAlarmScheduler.isScheduled(app, 11))
    }

    @Test
    fun restoreRearmsFutureShowsRecentlyMissedChainsOlderAndDropsBadIds() {
        val future = inHours(1)
        // Four minutes past is inside the late window; two hours past (older) is not.
        val missed = System.currentTimeMillis() - 4 * 60_000L
        val older = inHours(-2)
        saveRecords(
            "21" to record(21, future),
            "22" to record(22, missed),
            "23" to record(23, older),
            "24" to record(0, future),
        )
        PunchAlarmScheduler.restore(app)

        assertEquals(future, alarmFor(21)!!.triggerAtMs)
        assertTrue(PunchAlarmScheduler.isScheduled(app, 21))
        assertNotNull(shadowOf(nm).getNotification("sabaidee_punch_slot22", 22))
        assertNull(shadowOf(nm).getNotification("sabaidee_punch_slot23", 23))
        // Older is not shown, only chained to the same minute one day on.
        assertEquals(daysAfter(older, 1), PunchAlarmScheduler.savedExtras(app, 23)!!.getLong("at"))
        assertNull(PunchAlarmScheduler.savedExtras(app, 24))
        assertNull(alarmFor(0))
    }

    @Test
    fun watchdogRestoresAndRearmsItselfAndIgnoresOtherActions() {
        // The watchdog was armed by the application start that Robolectric runs before the test.
        val dog = watchdog()!!
        am.cancel(dog.operation!!)
        // An unrelated action sent to the watchdog receiver must arm nothing, so the alarm list
        // stays empty.
        broadcast(Intent("com.raldania.app.OTHER").setClass(app, PunchAlarmWatchdogReceiver::class.java))
        assertEquals(0, shadowOf(am).scheduledAlarms.size)

        // The PendingIntent still delivers after its alarm is cancelled, so firing it runs the
        // watchdog, which must re-arm itself.
        fire(dog)
        assertNotNull(watchdog())
        saveRecords("31" to record(31, inHours(1)))
        // The second firing restores the record saved in between.
        fire(dog)
        assertNotNull(alarmFor(31))
    }

    @Test
    fun watchdogAndAppStartArmTheNextWatchdogWhenRestoreThrows() {
        // An Int stored under "items" makes reading it as a String throw ClassCastException, so
        // restore fails.
        app.createDeviceProtectedStorageContext()
            .getSharedPreferences("sabaidee_punch_alarms", Context.MODE_PRIVATE)
            .edit().putInt("items", 1).commit()
        val dog = watchdog()!!
        am.cancel(dog.operation!!)
        // Even though restore throws, the watchdog must still arm its next run.
        fire(dog)
        assertNotNull(watchdog())

        am.cancel(dog.operation!!)
        (app as RaldaNiaApplication).onCreate()
        assertNotNull(watchdog())
    }

    @Test
    fun periodicRestoreWorkerRestoresAndSucceeds() {
        saveRecords("41" to record(41, inHours(1)))
        // doWork is called directly on the test thread; the executor is only what
        // TestWorkerBuilder requires.
        val worker = TestWorkerBuilder<PunchAlarmRestoreWorker>(app, Executors.newSingleThreadExecutor()).build()
        assertEquals(ListenableWorker.Result.success(), worker.doWork())
        assertNotNull(alarmFor(41))
    }
}
