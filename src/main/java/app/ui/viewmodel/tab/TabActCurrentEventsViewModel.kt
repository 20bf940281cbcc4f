package app.ui.viewmodel.tab

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import app.database.backup.EventRepository
import app.notification.db.entity.detail.EventDetail
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import java.util.Calendar

/**
 * ViewModel holding the events for the current date.
 */
class TabActCurrentEventsViewModel(application: Application)
    : AndroidViewModel(application) {

    /**
     * Must stay above events, whose initializer calls loadCurrentEvents and uses this repository.
     */
    val repository: EventRepository = EventRepository(application)

    /**
     * List used to capture the values of the to-do list and display them
     * on the interface.
     */
    var events: LiveData<MutableList<EventDetail?>> = loadCurrentEvents()

    /**
     * Loads the events for the current date and stores them in [events].
     */
    @Suppress("UNCHECKED_CAST")
    fun loadCurrentEvents(): LiveData<MutableList<EventDetail?>> {
        // The repository follows the current database, which a reset, restore or rollback replaces.
        if (AppDatabase.instance !== repository.database) {
            // Takes the shared instance, or reopens the database when it is null; a null result
            // from getInstance throws here.
            repository.database = AppDatabase.getInstance(repository.application)!!
        }
        // The cutoff is the time of this call, so it stays fixed until loadCurrentEvents runs
        // again.
        events = repository.database.settingsDao()
                .getLiveUntilDate(Calendar.getInstance().time) as LiveData<MutableList<EventDetail?>>
        return events
    }
}
