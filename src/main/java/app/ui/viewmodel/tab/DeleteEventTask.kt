/*
 * Deletes one event through TabActEventsListViewModel's repository and reports the outcome through
 * the callback: true when deleteEvent returns, false after any Exception is logged and reported.
 */
package app.ui.viewmodel.tab

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.notification.db.entity.Event
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter

internal class DeleteEventTask(private val viewModel: TabActEventsListViewModel,
                               private val event: Event,
                               private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            viewModel.repository.deleteEvent(event)
            callback.postValue(true)
            Log.i("TabActEventsVM", "Event deleted.")
        } catch (e: Exception) {
            // This tag is the same one the current-events delete task uses, so both deletions are
            // logged under one tag.
            Log.e("TabActEventsVM", "Error deleting an event.", e)
            LogFormatter.logError("Error deleting an event.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
