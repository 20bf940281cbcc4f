package app.ui.viewmodel

import app.data.dao.EventDaoImpl
import java.util.Calendar
import java.util.Date

internal class UpdateEventTask(private val parent: EventViewModel,
                               private val title: String,
                               private val eventType: Int,
                               private val description: String,
                               private val startDate: Date,
                               private val category: Int,
                               private val duration: Int,
                               private val priority: Int) : () -> Unit {
    override fun invoke() {
        // Edits the event already loaded into parent.event in place, and calling this before it is
        // loaded throws NullPointerException.
        val event = parent.event.value!!
        // Kept before the event is changed, to detect a new finish date.
        val previousFinishDate = event.finishDate
        event.title = title
        event.categoryId = eventType
        event.description = description
        event.finishDate = startDate
        event.reminderWhenId = category
        event.lastReminderBeforeXHours = duration
        event.order = priority

        val now = Calendar.getInstance().time
        // If the finish date is after the current one, then we
        // must regenerate the creation date and mark the
        // event as pending.
        if (startDate.time > now.time) {
            // Just in case it was marked as "favorite" or "finished".
            event.favorite = false
            event.finished = false

            // Only a changed date refreshes creationDate and makes the last reminder pending again,
            // so saving a future event with the same date keeps its creation time.
            if (previousFinishDate != startDate) {
                // The creation date is replaced by the current one.
                event.creationDate = now
                event.lastReminderDone = false
            }
        }

        (parent.repository.database.dataDao() as EventDaoImpl)
                .updateEvent(event)
        // Posting the same instance again notifies observers of the edit.
        parent.event.postValue(event)
    }
}
