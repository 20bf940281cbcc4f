/*
 * Deletes one event through TabActCurrentEventsViewModel's repository and posts true to the
 * callback on success. On any Exception it logs, reports through ErrorReporter and posts false.
 */
package app.ui.viewmodel.tab

import android.util.Log
import androidx.lifecycle.MutableLiveData
import app.notification.db.entity.Event
import lib.core.shared.app.monitoring.crash.ErrorReporter
import util.logging.LogFormatter

internal class DeleteEventFromTabTask(private val viewModel: TabActCurrentEventsViewModel,
                                      private val event: Event,
                                      private val callback: MutableLiveData<Boolean>) : () -> Unit {
    override fun invoke() {
        try {
            viewModel.repository.deleteEvent(event)
            // True is posted as soon as deleteEvent returns, and the log line that follows does
            // not change the result.
            callback.postValue(true)
            Log.i("TabActEventsVM", "Event deleted.")
        } catch (e: Exception) {
            Log.e("TabActEventsVM", "Error deleting an event.", e)
            LogFormatter.logError("Error deleting an event.", e, ErrorReporter.instance)
            callback.postValue(false)
        }
    }
}
