/*
 * Drives the notification features through their own entry points. Receivers only enqueue work for
 * NotificationJobIntentService, and the test then runs that work itself with runJob, as the job
 * scheduler would. Alarms and posted notifications are read through Robolectric's shadows. dailyAt
 * stores the notification time and the last-shown moment, schedules again, and returns the trigger
 * time so the chosen day can be checked.
 */
package tech.torbevik.cdt.app.notifications

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.preference.PreferenceManager
import app.scheduling.NotificationScheduler
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import tech.torbevik.cdt.R
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.receivers.BootCompletedReceiver
import tech.torbevik.cdt.app.receivers.MilestoneNotificationReceiver
import tech.torbevik.cdt.app.receivers.NewVersionNotificationReceiver
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver
import tech.torbevik.cdt.app.services.NotificationJobIntentService
import tech.torbevik.cdt.pendingJobIds
import tech.torbevik.cdt.runJob

/** The daily progress, new-version and milestone notifications and their alarms. */
class NotificationsTest : AppTest() {

    /**
     * Both shadows are taken when the test instance is created, from the application Robolectric
     * provides for that test.
     */
    private val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
    /**
     * The pattern the app uses for LAST_PROGRESS_NOTIFICATION; the tests write this preference
     * with it and parse the stored value back with it.
     */
    private val format = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * Takes the most recently scheduled match, so after a reschedule the new alarm wins. It
     * matches the receiver class in the pending intent and, when eventId is given, the EventId
     * extra, which reads as 0 when it is missing.
     */
    private fun alarmFor(receiver: Class<*>, eventId: Int? = null): ShadowAlarmManager.ScheduledAlarm? =
        alarms.scheduledAlarms.lastOrNull {
            val intent = shadowOf(it.operation).savedIntent
            intent.component?.className == receiver.name && (eventId == null || intent.getIntExtra("EventId", 0) == eventId)
        }

    /**
     * Runs the service's work for the action on this thread, with EventId defaulting to 0.
     */
    private fun job(action: String, eventId: Int = 0) =
        runJob(NotificationJobIntentService::class.java, Intent(action).putExtra("EventId", eventId))

    private fun dailyAt(hour: Int, lastShown: Calendar?): Calendar {
        // The hour is stored as a two-digit time; for example, 9 becomes "09:00". A null lastShown
        // stores null, which removes the preference.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(app.getString(R.string.key_notification_time_selector), "%02d:00".format(hour)).commit()
        TestSupport.prefs().edit().putString("LAST_PROGRESS_NOTIFICATION", lastShown?.let { format.format(it.time) }).commit()
        NotificationScheduler.scheduleProgressNotification(app, ProgressNotificationReceiver::class.java)
        // Throws if scheduling set no progress alarm.
        return Calendar.getInstance().apply { timeInMillis = alarmFor(ProgressNotificationReceiver::class.java)!!.triggerAtTime }
    }

    @Test
    fun dailyAlarmIsSetForTheConfiguredHourAndMovesWhenShownToday() {
        // The application's start has already set the daily alarm.
        assertTrue(alarmFor(ProgressNotificationReceiver::class.java) != null)
        val now = Calendar.getInstance()
        // Asks for the next hour, capped at 23. For example, at 14:20 the alarm should be set for
        // 15:00 today; at 23:20 the hour stays 23, which has already begun, so the alarm goes to
        // tomorrow.
        val hour = minOf(now.get(Calendar.HOUR_OF_DAY) + 1, 23)
        // Gives each day one number, year * 1000 + day of year, which cannot clash because a year
        // has at most 366 days; for example, day 45 of year Y is Y*1000+45.
        fun day(calendar: Calendar) = calendar.get(Calendar.YEAR) * 1000 + calendar.get(Calendar.DAY_OF_YEAR)
        val tomorrow = day(Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, 1) })

        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, -1) }
        // If the notification was last shown yesterday, the alarm is set for today when the hour
        // is still ahead, and otherwise for tomorrow.
        val afterYesterday = dailyAt(hour, yesterday)
        assertEquals(hour, afterYesterday.get(Calendar.HOUR_OF_DAY))
        assertEquals(if (now.get(Calendar.HOUR_OF_DAY) < hour) day(now) else tomorrow, day(afterYesterday))

        // If it was shown at 00:30 today, it has already been shown today, so the alarm always
        // moves to tomorrow.
        val earlyToday = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 30) }
        assertEquals(tomorrow, day(dailyAt(hour, earlyToday)))
    }

    @Test
    fun dailyNotificationListsTheActiveEventsUnlessSwitchedOff() {
        addEvent("Trip", inDays(5))
        addEvent("Exam", inDays(2))
        // An event that finished two days ago must not be listed.
        addEvent("Gone", inDays(-2))
        // The receiver only enqueues work, seen as pending job 1000, and job() then runs it.
        ProgressNotificationReceiver().onReceive(app, Intent())
        assertTrue(1000 in pendingJobIds())
        job("action.ACTION_PROGRESS_NOTIFICATION")
        // The notification with id 101 uses messaging style: each message's person is an event
        // title, and each text ends with "left".
        val posted = notifications.getNotification(101)
        val messages = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted)!!.messages
        assertEquals(setOf("Trip", "Exam"), messages.map { it.person!!.name.toString() }.toSet())
        assertTrue(messages.all { it.text.toString().endsWith("left") })
        // Posting the notification records when it was shown.
        assertTrue(format.parse(TestSupport.prefs().getString("LAST_PROGRESS_NOTIFICATION", null)!!)!!.time > 0)

        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        // With the notification switch turned off, running the same job posts nothing;
        // notifications were cleared first, so a leftover 101 cannot pass the check.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.key_notification_switch), false).commit()
        job("action.ACTION_PROGRESS_NOTIFICATION")
        assertNull(notifications.getNotification(101))
    }

    @Test
    fun bootSetsTheDailyAlarmAgain() {
        (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(alarmFor(ProgressNotificationReceiver::class.java)!!.operation)
        // The alarm was cancelled first, so any progress alarm found afterwards must come from the
        // boot path: the receiver enqueues job 1000, and the schedule action sets the alarm again.
        BootCompletedReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(1000 in pendingJobIds())
        job("action.ACTION_SCHEDULE_PROGRESS_NOTIFICATION")
        assertTrue(alarmFor(ProgressNotificationReceiver::class.java) != null)
    }

    @Test
    fun newVersionNotificationIsScheduledOnceAndPosted() {
        // The date stored at start is kept to show that posting does not schedule the notification
        // a second time.
        val scheduled = TestSupport.prefs().getString("LAST_NEW_VERSION_NOTIFICATION_DATE", null)
        assertTrue(alarmFor(NewVersionNotificationReceiver::class.java) != null)
        NewVersionNotificationReceiver().onReceive(app, Intent())
        job("action.NOTIFICATION_NEW_VERSION")
        // The new-version notification is posted with id 102.
        assertEquals(app.getString(R.string.notification_new_version_title),
            shadowOf(notifications.getNotification(102)).contentTitle)
        assertEquals(scheduled, TestSupport.prefs().getString("LAST_NEW_VERSION_NOTIFICATION_DATE", null))
    }

    @Test
    fun milestoneIsScheduledPostedAndScheduledAgain() {
        val id = addEvent("Wedding", inDays(10))
        // The enqueue call only queues the work; job() then runs the scheduling action directly.
        NotificationJobIntentService.enqueueScheduleMilestone(app, true, null)
        job("action.ACTION_SCHEDULE_MILESTONE")
        val first = alarmFor(MilestoneNotificationReceiver::class.java, id)!!.triggerAtTime
        // For an event 10 days away, the first milestone alarm must fall within one day and one
        // minute from now.
        assertTrue(first <= inDays(1).time + 60_000)

        MilestoneNotificationReceiver().onReceive(app, Intent().putExtra("EventId", id))
        job("action.ACTION_MILESTONE_NOTIFICATION", id)
        // Milestone notifications use id 300 plus the event id; tapping one opens the app with
        // FromNotification and the EventId.
        val posted = notifications.getNotification(300 + id)
        assertEquals("Wedding", shadowOf(posted).contentTitle)
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertTrue(tap.getBooleanExtra("FromNotification", false))
        assertEquals(id, tap.getIntExtra("EventId", 0))
        // After posting, an alarm for the same event exists again.
        assertTrue(alarmFor(MilestoneNotificationReceiver::class.java, id) != null)
    }

    @Test
    fun eventSetToNeverGetsOnlyItsLastReminder() {
        val finish = inDays(20)
        // With reminderWhenId 10, the only alarm set is the last reminder, lastReminderHours
        // before the finish.
        val id = addEvent("Exam", finish, reminderWhenId = 10, lastReminderHours = 3)
        job("action.ACTION_SCHEDULE_MILESTONE")
        val at = alarmFor(MilestoneNotificationReceiver::class.java, id)!!.triggerAtTime
        // Compared in whole minutes; for example, a finish at T expects the alarm in the same
        // minute as T minus 10,800,000 ms.
        assertEquals((finish.time - 3 * 3600_000L) / 60_000, at / 60_000)
    }
}
