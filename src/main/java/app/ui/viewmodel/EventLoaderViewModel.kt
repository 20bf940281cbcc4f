package app.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import app.database.backup.DatabaseHolder
import app.notification.db.entity.detail.EventDetail

class EventLoaderViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * FetchLastEventIdTask reads settingsDao through this and fills events.
     */
    val repository: DatabaseHolder = DatabaseHolder(application)

    /**
     * Holds the loaded event details to display them on the interface.
     */
    val events = MutableLiveData<EventDetail>()
}
