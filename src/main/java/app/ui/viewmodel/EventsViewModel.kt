package app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.database.backup.EventRepository
import app.notification.db.entity.detail.EventDetail

class EventsViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Declared before events, which reads eventsSince from it during construction, so the order
     * must stay.
     */
    val repository: EventRepository = EventRepository(application)

    /**
     * List used to capture the values of the to-do list and display them
     * on the interface.
     */
    var events: LiveData<List<EventDetail>> = repository.eventsSince
}
