/*
 * Inserts an Event through the DAO's insertion adapter inside an explicit transaction and returns
 * the new row id as an Int. The database is fetched once at construction, so a later replacement
 * of AppDatabase.instance is not followed.
 */
package app.database.backup

import android.app.Application
import app.data.dao.EventDaoImpl
import app.notification.db.entity.Event
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

class EventInserter(context: Application) {
    val database: AppDatabase

    fun insertEventWithId(event: Event): Int {
        val daoImpl = database.dataDao() as EventDaoImpl
        daoImpl.database.assertNotSuspendingTransaction()
        daoImpl.database.beginTransaction()
        val id: Long
        try {
            id = daoImpl.insertionAdapter.insertAndReturnId(event)
            daoImpl.database.setTransactionSuccessful()
        } finally {
            daoImpl.database.endTransaction()
        }
        return id.toInt()
    }

    init {
        database = AppDatabase.getInstance(context)!!
    }
}
