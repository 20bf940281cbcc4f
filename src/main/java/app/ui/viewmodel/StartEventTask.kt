/*
 * Builds a new Event from the form values and inserts it through EventViewModel's repository. It
 * posts true to the callback on success, and posts false after logging and reporting any
 * Exception. A new event starts unfinished and not a favorite, and its creation date is the time
 * the task runs.
 */
package app.ui.viewmodel

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.notification.db.entity.Event
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter
import java.util.Calendar
import java.util.Date

internal class StartEventTask(private val parent: EventViewModel,
                              private val title: String,
                              private val eventType: Int,
                              private val description: String,
                              private val startDate: Date,
                              private val category: Int,
                              private val duration: Int,
                              private val priority: Int,
                              private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            // The creation date is always the current one.
            val now = Calendar.getInstance().time

            val event = Event()
            event.title = title
            // The parameter names differ from the fields they fill: eventType becomes categoryId,
            // startDate becomes finishDate, category becomes reminderWhenId, duration becomes
            // lastReminderBeforeXHours and priority becomes order. Keep this mapping when changing
            // either side.
            event.categoryId = eventType
            event.description = description
            event.finishDate = startDate
            event.reminderWhenId = category
            event.lastReminderBeforeXHours = duration
            event.order = priority
            event.creationDate = now
            event.finished = false
            event.favorite = false

            parent.repository.insertEventWithId(event)
            Log.i("StartViewModel", "Event started.")
            // This is posted only after insertEventWithId returns, so true means the insert did
            // not throw.
            callback.postValue(true)
        } catch (e: Exception) {
            Log.e("StartViewModel", "Error starting an event.", e)
            LogFormatter.logError("Error starting an event.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
