package tech.torbevik.cdt.app.architecture.model.room

import android.content.Context
import android.util.Log
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SimpleSQLiteQuery
import androidx.sqlite.db.SupportSQLiteDatabase
import app.notification.db.DatabaseSeeder
import app.notification.db.PatternFileFilter
import app.data.dao.CategoryDao
import app.data.dao.ContentTypeDao
import app.data.dao.EventDao
import app.event.dao.EventDetailDao
import app.data.dao.ReminderDao
import app.data.dao.ReminderWhenDao
import app.data.dao.NotificationTypeDao
import app.notification.db.migration.Migration1To2
import app.concurrent.BackgroundExecutor
import app.util.file.FileUtils
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.regex.Pattern

abstract class AppDatabase : RoomDatabase() {

    abstract fun cacheDao(): CategoryDao
    abstract fun dataDao(): EventDao
    abstract fun fileDao(): NotificationTypeDao
    abstract fun metaDao(): ReminderWhenDao
    abstract fun settingsDao(): EventDetailDao
    abstract fun syncDao(): ContentTypeDao
    abstract fun userDao(): ReminderDao

    class CreateCallback(private val context: Context) : RoomDatabase.Callback() {
        override fun onCreate(db: SupportSQLiteDatabase) {
            // Runs only when the database file is first created, not on later opens or migrations.
            // Seeding is handed off so the open that triggered it is not held up.
            BackgroundExecutor.runInBackground(DatabaseSeeder(context))
        }
    }

    companion object DbManager {

        private const val TAG = "AppDatabase"

        // Database migration.
        private val migration = Migration1To2()

        /**
         * Volatile so the reset to null in backupDatabase is seen by other threads.
         */
        @Volatile
        var instance: AppDatabase? = null

        /**
         * Backup DB data into a zip file in the cache directory.
         */
        fun backupDatabase(context: Context): Boolean {
            // Delete DB cache files.
            val deleteCacheFileResult = deleteDBCacheFile(context)
            // Old copies and zips are cleared first. The zip always lists all three names, so a
            // stale -shm or -wal left from an earlier backup would otherwise be packed alongside
            // the new main file.
            if (!deleteCacheFileResult) return false

            // Close DB instance before copying DB file to cache. Under getInstance's lock, so no
            // other thread gets the closed instance.
            synchronized(this) {
                if (instance != null) {
                    // Room writes go to the -wal file while the database is open, so it is closed
                    // before copying to get a consistent snapshot. Clearing the field makes the next
                    // getInstance build and reopen a fresh database.
                    getInstance(context)?.close()
                    instance = null
                }
            }

            // Copy DB file from data directory to cache.
            val copyFileResult = copyDBFile(context)
            if (!copyFileResult) return false

            return true
        }

        /**
         * Copy db file from data directory to cache directory, then zip the copies.
         */
        private fun copyDBFile(context: Context): Boolean {
            val dbDirPath = context.applicationInfo.dataDir + "/databases"
            val dbDir = File(dbDirPath)
            // Get db file.
            val dbFile = File(dbDir, "CDTDatabase.db")
            val dbShmFile = File(dbFile.parent, "CDTDatabase.db-shm")
            val dbWalFile = File(dbFile.parent, "CDTDatabase.db-wal")

            // Create temp cache file.
            val cacheFile = File(context.cacheDir, "CDTDatabase.db")
            val newCacheShmFile = File(cacheFile.parent, "CDTDatabase.db-shm")
            val newCacheWalFile = File(cacheFile.parent, "CDTDatabase.db-wal")

            try {
                val fileUtils = FileUtils()
                fileUtils.copyFile(dbFile, cacheFile)
                // The -shm and -wal files may be gone after closing, so they are copied only when
                // present. The main file has no such check, and its absence ends in the catch.
                if (dbShmFile.exists()) fileUtils.copyFile(dbShmFile, newCacheShmFile)
                if (dbWalFile.exists()) fileUtils.copyFile(dbWalFile, newCacheWalFile)
            } catch (e: Exception) {
                Log.e(TAG, "Error performing backupDB method.", e)
                return false
            }

            Log.d(TAG, "backupDB: Zipping files...")
            try {
                val fileUtils = FileUtils()
                // Seventeen fixed-width digits, from year down to milliseconds, give each zip a
                // distinct name that sorts in time order.
                val dateFormat = SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.getDefault()).format(Calendar.getInstance().time)
                fileUtils.zipFiles(
                    arrayOf(cacheFile, newCacheShmFile, newCacheWalFile),
                    File(context.cacheDir, """${dateFormat}_cdt_backup.zip""")
                ).let {
                    // zipFiles reports failure by returning false rather than throwing, so both
                    // paths return false.
                    if (!it) {
                        Log.e(TAG, "Error performing backupDB method (Zip files failed).")
                        return false
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error performing backupDB method (Zipping files).", e)
                return false
            }
            Log.d(TAG, "backupDB: Job done.")
            return true
        }

        /**
         * Delete DB files in the cache directory.
         */
        private fun deleteDBCacheFile(context: Context): Boolean {
            deleteDBSingleFiles(context)
            deleteDBZipFiles(context)
            // Always true: a file that cannot be deleted is only logged, and the backup goes on.
            return true
        }

        /**
         * Delete DB single files on the cache directory.
         *
         * @param context - The application context.
         */
        private fun deleteDBSingleFiles(context: Context) {
            // Delete db file.
            val files = arrayOf(
                File(context.cacheDir, "CDTDatabase.db"),
                File(context.cacheDir, "CDTDatabase.db-shm"),
                File(context.cacheDir, "CDTDatabase.db-wal")
            )
            for (file in files) {
                if (file.exists()) {
                    val result = file.delete()
                    if (result) {
                        Log.d(TAG, "clearDBCacheFiles: file deleted = ${file.path}")
                    } else {
                        Log.d(TAG, "clearDBCacheFiles: file NOT deleted = ${file.path}")
                    }
                } else {
                    Log.d(TAG, "clearDBCacheFiles: file not exists = ${file.path}")
                }
            }
        }

        /**
         * Delete DB compressed files on the cache directory.
         *
         * @param context - The application context.
         */
        fun deleteDBZipFiles(context: Context) {
            // Null when the cache directory is missing or listing fails; nothing is deleted then.
            getDBZipFiles(context.cacheDir.canonicalPath)?.let {
                for (file in it) {
                    if (file.exists()) {
                        val result = file.delete()
                        if (result) {
                            Log.d(TAG, "clearDBZipFiles: file deleted = ${file.path}")
                        } else {
                            Log.d(TAG, "clearDBZipFiles: file NOT deleted = ${file.path}")
                        }
                    }
                }
            }
        }

        /**
         * Delete user backup data.
         *
         * @param context - The application context object.
         */
        fun deleteUserBackup(context: Context) {
            // Removes the userBackup folder under the cache directory and everything in it.
            val cacheDir = File(context.cacheDir.canonicalPath + "/userBackup")
            FileUtils().deleteRecursive(cacheDir)
        }

        /**
         * Build the app database.
         *
         * @return The new app database instance.
         */
        private fun buildDatabase(context: Context): AppDatabase {
            var builder = Room.databaseBuilder(context, AppDatabase::class.java, "CDTDatabase.db")

            // Set callback.
            builder.addCallback(CreateCallback(context))

            // Add migrations.
            builder.addMigrations(migration)

            // Needed because buildDatabase runs the query above on whatever thread calls
            // getInstance, including the main thread.
            builder.allowMainThreadQueries()

            // Create instance.
            val database = builder.build()

            // Open the database right away.
            database.openHelper.writableDatabase.query(SimpleSQLiteQuery("SELECT 1", null)).close()
            return database
        }

        /**
         * Delete the db name "CDTDatabase.db".
         * (The "CDTDatabase" itself is a name of the database, while the ".db" is the extension).
         */
        fun deleteDatabase(context: Context): Boolean {
            val dbDirPath = context.applicationInfo.dataDir + "/databases"
            val dbDir = File(dbDirPath)
            // Get db file.
            val dbFile = File(dbDir, "CDTDatabase.db")
            // Returns true when the file was already absent; false only when delete fails.
            if (dbFile.exists()) {
                val result = dbFile.delete()
                if (result) {
                    Log.d(TAG, "Database deleted")
                } else {
                    Log.d(TAG, "Failed to delete database")
                    return false
                }
            } else {
                Log.d(TAG, "Database folder not exists")
            }
            return true
        }

        /**
         * Get an array of all compressed files in the given directory.
         *
         * @param path - Directory path.
         */
        fun getDBZipFiles(path: String): Array<File>? {
            val directory = File(path)

            // Check if the given directory exists and is a directory.
            if (directory.exists() && directory.isDirectory) {
                // Create a regex pattern that matches files ending with .zip
                val regex = ".*\\.zip"
                val pattern = Pattern.compile(regex)

                // Create a FilenameFilter using the pattern
                val filter = PatternFileFilter(pattern)

                // Get the list of files that match the pattern
                val files = directory.listFiles(filter)
                // listFiles returns null on an I/O error; that null is passed on to the caller.
                if (files != null && files.isNotEmpty()) {
                    Log.d(TAG, "getDBZipFiles: ${files.size} files found.")
                } else {
                    Log.d(TAG, "getDBZipFiles: No file found.")
                }
                return files
            }
            return null
        }

        /**
         * Synchronized so that concurrent first calls build a single instance.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase? {
            if (instance == null) {
                instance = buildDatabase(context)
            }
            return instance
        }
    }
}
