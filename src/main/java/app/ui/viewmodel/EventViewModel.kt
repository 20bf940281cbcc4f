package app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.database.backup.EventInserter
import app.notification.db.entity.Event

class EventViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * FetchEventTask, StartEventTask and UpdateEventTask all read and write through this
     * repository.
     */
    val repository: EventInserter = EventInserter(application)

    /**
     * Holds the current event to display it on the interface.
     */
    val event = MutableLiveData<Event>()
}
