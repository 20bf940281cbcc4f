/*
 * Takes the shared AppDatabase from getInstance at construction and keeps it with the application.
 * A null result throws there, so database is never null.
 */
package app.database.backup

import android.app.Application
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

class DatabaseHolder(context: Application) {
    var application: Application
    val database: AppDatabase

    init {
        application = context
        this.database = AppDatabase.getInstance(context)!!
    }
}
