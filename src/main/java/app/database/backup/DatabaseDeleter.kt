package app.database.backup

import android.app.Application
import android.util.Log
import app.notification.db.DatabaseSeeder
import app.concurrent.BackgroundExecutor
import java.io.File
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

class DatabaseDeleter(context: Application) {
    val appContext: Application

    fun deleteDatabase() {
        // Closes the singleton and drops the reference. Only the main .db file is deleted;
        // -shm and -wal are left in place.
        AppDatabase.instance?.close()
        AppDatabase.instance = null
        val dbFolder = File(appContext.applicationInfo.dataDir + "/databases")
        val dbFile = File(dbFolder, "CDTDatabase.db")
        if (dbFile.exists()) {
            // delete existing database file
            val deleted = dbFile.delete()
            when (deleted) {
                true -> Log.d("AppDatabase", "Database deleted")
                false -> Log.d("AppDatabase", "Failed to delete database")
            }
        } else {
            Log.d("AppDatabase", "Database folder not exists")
        }
        // Seeding is scheduled whether or not the delete succeeded.
        BackgroundExecutor.runInBackground(DatabaseSeeder(appContext))
    }

    init {
        appContext = context
    }
}
