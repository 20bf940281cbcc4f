/*
 * Runs notification work by intent action on JobIntentService's worker thread: progress scheduling
 * and posting, the new-version notice, and milestone posting and scheduling. Milestones form a
 * chain. Scheduling arms an alarm for each event at nextMilestone, the milestone action posts it,
 * and showMilestone then arms the next one. The progress notification likewise re-arms itself
 * after each run. Events come from the app's Room database, and timeLeft turns the gap to a finish
 * date into the text both notifications show.
 */
package tech.torbevik.cdt.app.services

import android.content.Context
import android.content.Intent
import androidx.core.app.JobIntentService
import androidx.preference.PreferenceManager
import app.data.dao.EventDaoImpl
import app.notification.NotificationItem
import app.notification.db.entity.Event
import app.notification.db.entity.ReminderWhenOption
import app.scheduling.NotificationScheduler
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.cdt.app.receivers.MilestoneNotificationReceiver
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver

/**
 * Posts the app's notifications and arms their next alarms, off the main thread.
 */
class NotificationJobIntentService : JobIntentService() {

    override fun onHandleWork(intent: Intent) {
        // An unknown action matches no branch and does nothing.
        when (intent.action) {
            "action.ACTION_SCHEDULE_PROGRESS_NOTIFICATION" ->
                NotificationScheduler.scheduleProgressNotification(this, ProgressNotificationReceiver::class.java)
            "action.ACTION_PROGRESS_NOTIFICATION" -> showProgress()
            "action.NOTIFICATION_NEW_VERSION" -> NotificationScheduler.showNewVersionNotification(this,
                MainActivity::class.java, getString(R.string.notification_new_version_title),
                getString(R.string.notification_new_version_text))
            "action.ACTION_MILESTONE_NOTIFICATION" -> showMilestone(intent.getIntExtra("EventId", 0))
            ACTION_SCHEDULE_MILESTONE -> {
                val dao = AppDatabase.getInstance(this)!!.dataDao()
                val eventId = intent.getIntExtra("EventId", 0)
                // AllEvents defaults to true, so an intent without it schedules every event; for a
                // single event, a missing row yields an empty list.
                val events = if (intent.getBooleanExtra("AllEvents", true)) dao.getAll() else listOfNotNull(dao.getById(eventId))
                events.forEach { scheduleMilestone(this, it) }
            }
        }
    }

    /** One notification that lists each active event with its time left; none when switched off. */
    private fun showProgress() {
        val now = Date()
        // The switch defaults to on. When it is off, nothing is posted, but the next run is still
        // armed below.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_notification_switch), true)) {
            // Each row becomes an item with its id and remaining time; a null title becomes empty
            // text.
            val items = AppDatabase.getInstance(this)!!.dataDao().getByDate(now).map {
                NotificationItem(it.id, it.title ?: "", timeLeft(it.finishDate!!, now), 0, R.drawable.ic_timer_active_colored)
            }
            NotificationScheduler.showProgressNotification(this, MainActivity::class.java, items.toMutableList(),
                getString(R.string.notification_progress_title))
            // Stores the time of this post as LAST_PROGRESS_NOTIFICATION, in the same pattern the
            // other CDT_PREFS dates use.
            getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE).edit().putString("LAST_PROGRESS_NOTIFICATION",
                SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(now)).commit()
        }
        // Re-arming outside the if keeps the chain alive while the switch is off, so turning it
        // back on needs no reschedule.
        NotificationScheduler.scheduleProgressNotification(this, ProgressNotificationReceiver::class.java)
    }

    private fun showMilestone(eventId: Int) {
        val dao = AppDatabase.getInstance(this)!!.dataDao()
        // A deleted event ends its chain: no notification and no new alarm.
        val event = dao.getById(eventId) ?: return
        val now = Date()
        NotificationScheduler.showMilestoneNotification(this, MainActivity::class.java, event.title ?: "",
            timeLeft(event.finishDate!!, now), event.id)
        // Once now reaches the last-reminder time, the flag is saved so that nextMilestone stops
        // offering that final reminder.
        if (!now.before(lastReminderDate(event))) {
            event.lastReminderDone = true
            (dao as EventDaoImpl).updateEvent(event)
        }
        // Arms the next milestone; after the last reminder, nextMilestone gives null and the chain
        // stops.
        scheduleMilestone(this, event)
    }

    private fun timeLeft(finish: Date, now: Date): String {
        // Whole minutes left, truncated and clamped at 0. Example: 1 day 2 h 5 min 30 s gives 1565
        // minutes. That is 1 day, 1565/60%24 = 2 hours and 1565%60 = 5 minutes.
        val minutes = maxOf(0L, (finish.time - now.time) / 60000)
        val days = (minutes / (24 * 60)).toInt()
        // The day count chooses the plural form and is filled in as a string.
        val daysText = String.format(resources.getQuantityString(R.plurals.lbl_days, days), days.toString())
        return getString(R.string.notification_time_left, daysText, (minutes / 60 % 24).toInt(), (minutes % 60).toInt())
    }

    companion object {
        private const val JOB_ID = 1000
        private const val ACTION_SCHEDULE_MILESTONE = "action.ACTION_SCHEDULE_MILESTONE"

        /** Arms the next milestone alarm of every event that still has one, or of one event. */
        @JvmStatic
        fun enqueueScheduleMilestone(context: Context, allEvents: Boolean, eventId: Int?) {
            // Every request shares JOB_ID, since enqueueWork expects one id per service class; a
            // null eventId is sent as 0.
            enqueueWork(context, NotificationJobIntentService::class.java, JOB_ID,
                Intent(context, NotificationJobIntentService::class.java).setAction(ACTION_SCHEDULE_MILESTONE)
                    .putExtra("AllEvents", allEvents).putExtra("EventId", eventId ?: 0))
        }

        private fun lastReminderDate(event: Event): Date =
            Date(event.finishDate!!.time - (event.lastReminderBeforeXHours ?: 0) * 3600000L)

        /**
         * The next milestone of an event: the next day its reminder option falls on, at the time of
         * day it finishes, or else its last reminder, LastReminderBeforeXHours before it finishes.
         */
        fun nextMilestone(event: Event, now: Date): Date? {
            val finish = event.finishDate ?: return null
            // An event that has already finished has no milestone.
            if (!finish.after(now)) return null
            val last = lastReminderDate(event)
            // Only the finish's hour and minute are kept; candidates start on today's date at that
            // time of day.
            val day = Calendar.getInstance().apply { time = finish }
            val (hour, minute) = day.get(Calendar.HOUR_OF_DAY) to day.get(Calendar.MINUTE)
            day.time = now
            day.set(Calendar.HOUR_OF_DAY, hour)
            day.set(Calendar.MINUTE, minute)
            day.set(Calendar.SECOND, 0)
            day.set(Calendar.MILLISECOND, 0)
            // Tries days one at a time, from today up to but not including the last-reminder time.
            // Example: now is Monday 10:00, the finish is Sunday 18:00, the last reminder is 24 h
            // before, and the option is WeeklyOnSaturdays. Monday through Friday at 18:00 fail the
            // check. Saturday 18:00 equals last, so the loop ends and last is returned.
            while (day.time.before(last)) {
                // A candidate at or before now is skipped, so today counts only if the finish's
                // time of day is still ahead.
                if (day.time.after(now) && fallsOn(event.reminderWhenId, day)) return day.time
                day.add(Calendar.DAY_OF_MONTH, 1)
            }
            // With no option day left before it, the last reminder is next, unless it was already
            // shown.
            return if (event.lastReminderDone) null else last
        }

        /**
         * An id that matches no option gives false, so only the last reminder remains.
         */
        private fun fallsOn(reminderWhenId: Int, day: Calendar): Boolean = when (reminderWhenId) {
            ReminderWhenOption.Daily.value -> true
            ReminderWhenOption.WeeklyOnMonday.value -> day.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
            ReminderWhenOption.WeeklyOnSaturdays.value -> day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY
            ReminderWhenOption.WeeklyOnSundays.value -> day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY
            ReminderWhenOption.MonthlyFirstDay.value -> day.get(Calendar.DAY_OF_MONTH) == 1
            // getActualMaximum follows the month, so the last day is 28, 29, 30 or 31.
            ReminderWhenOption.MonthlyLastDay.value -> day.get(Calendar.DAY_OF_MONTH) == day.getActualMaximum(Calendar.DAY_OF_MONTH)
            else -> false
        }

        private fun scheduleMilestone(context: Context, event: Event) {
            // No alarm is set when nextMilestone gives null.
            nextMilestone(event, Date())?.let {
                NotificationScheduler.scheduleMilestoneNotification(context, MilestoneNotificationReceiver::class.java, event.id, it)
            }
        }
    }
}
