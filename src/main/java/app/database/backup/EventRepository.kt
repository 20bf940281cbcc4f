package app.database.backup

import android.app.Application
import androidx.lifecycle.LiveData
import app.data.dao.EventDaoImpl
import app.notification.db.entity.Event
import app.notification.db.entity.detail.EventDetail
import java.util.Calendar
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

class EventRepository(context: Application) {
    val application: Application
    var database: AppDatabase

    fun deleteEvent(event: Event) {
        // The explicit begin/end below nests inside the transaction opened by runInTransaction.
        database.runInTransaction(object : Runnable {
            override fun run() {
                val daoImpl = database.dataDao() as EventDaoImpl
                daoImpl.database.assertNotSuspendingTransaction()
                daoImpl.database.beginTransaction()
                try {
                    daoImpl.deletionAdapter.handle(event)
                    daoImpl.database.setTransactionSuccessful()
                } finally {
                    daoImpl.database.endTransaction()
                }
            }
        })
    }

    val eventsSince: LiveData<List<EventDetail>>
        get() {
            // Follows the current database, which a reset, restore or rollback replaces.
            if (AppDatabase.instance !== database) database = AppDatabase.getInstance(application)!!
            // The cutoff is the current time at each access, so every read builds a new LiveData.
            return database.settingsDao().getLiveByDate(Calendar.getInstance().time)
        }

    /** The active events, for the event selection of the widgets. */
    fun getEvents(): LiveData<List<EventDetail>> = eventsSince

    /** The active events, for the list that adds its header row to them. */
    @Suppress("UNCHECKED_CAST")
    fun getActiveEvents() = eventsSince as LiveData<MutableList<EventDetail?>>

    init {
        application = context
        database = AppDatabase.getInstance(context)!!
    }
}
