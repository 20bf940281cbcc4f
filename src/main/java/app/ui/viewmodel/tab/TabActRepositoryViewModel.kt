package app.ui.viewmodel.tab

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.database.backup.EventRepository

/**
 * ViewModel holding the EventRepository
 */
class TabActRepositoryViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Here we will put the data that we will use.<br></br>
     * A ViewModel knows nothing about the user interface, and the data remains
     * here even when the interface
     * is destroyed, for example during rotation.
     */
    val repository: EventRepository = EventRepository(application)
}
