package app.ui.viewmodel.tab

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.database.backup.EventRepository
import app.notification.db.entity.detail.EventDetail

class TabActEventsListViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Must stay declared before events, whose initializer reads eventsSince from it; swapping them
     * would hit a null repository.
     */
    val repository: EventRepository = EventRepository(application)

    /**
     * List used to capture the values of the to-do list and display them
     * on the interface.
     */
    val events: LiveData<List<EventDetail>> = repository.eventsSince
    var list: LiveData<MutableList<EventDetail?>> = repository.getActiveEvents()
}
