/*
 * Exercises the app's Room database under Robolectric: the tables and seed rows of a new database,
 * the upgrade of a version 1 file built by hand, and the create, read, update and delete path
 * through the view models' tasks. Each task goes to BackgroundExecutor, and drain then waits for
 * that executor and idles the main looper, so whatever the task posted to a LiveData can be read
 * on the next line. The tests depend on AppTest closing and clearing the database singleton after
 * each test, so database() opens a fresh instance every time.
 */
package app.data

import android.app.Application
import android.database.sqlite.SQLiteDatabase
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import app.concurrent.BackgroundExecutor
import app.notification.db.entity.Event
import app.notification.db.entity.detail.EventDetail
import app.ui.viewmodel.EventViewModel
import app.ui.viewmodel.FetchEventTask
import app.ui.viewmodel.StartEventTask
import app.ui.viewmodel.UpdateEventTask
import app.ui.viewmodel.tab.DeleteEventFromTabTask
import app.ui.viewmodel.tab.DeleteEventTask
import app.ui.viewmodel.tab.TabActCurrentEventsViewModel
import app.ui.viewmodel.tab.TabActEventsListViewModel
import java.util.Calendar
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

/** The Room database, its DAOs and the tasks of the view models. */
class DataLayerTest : AppTest() {

    /**
     * The Robolectric application, the same instance that the database singleton and the view
     * models are built from.
     */
    private val app: Application = RuntimeEnvironment.getApplication()

    private fun drain() = TestSupport.drain()

    /**
     * Drains after getting the instance, so any background work queued by then has finished before
     * a test reads or writes.
     */
    private fun database(): AppDatabase = AppDatabase.getInstance(app)!!.also { drain() }

    /**
     * A Room LiveData only runs its query while it has an observer, so an empty observer is added
     * and the main looper idled to deliver the first value. The observer is never removed, so
     * later changes keep refreshing value; the CRUD test relies on this when it reads .value after
     * an update or delete.
     */
    private fun <T> LiveData<T>.current(): T? {
        observeForever { }
        shadowOf(Looper.getMainLooper()).idle()
        return value
    }

    /**
     * Moves today by whole days and keeps the current time of day; for example, -3 gives this hour
     * three days ago.
     */
    private fun inDays(days: Int): Date = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, days) }.time

    /**
     * Runs StartEventTask with category 1, the seeded category, and returns what the task posted
     * into result: true when the event was stored, or null if nothing was posted.
     */
    private fun startEvent(title: String, finish: Date): Boolean? {
        val result = MutableLiveData<Boolean>()
        BackgroundExecutor.runInBackground(StartEventTask(EventViewModel(app), title, 1, "about $title", finish, 1, 2, 0, result))
        drain()
        return result.value
    }

    /**
     * Counts rows with raw SQL, bypassing the DAOs; the table name is put into the SQL as it is,
     * so only known table names should be passed.
     */
    private fun count(table: String): Int =
        database().openHelper.readableDatabase.query("SELECT COUNT(*) FROM `$table`").use { it.moveToFirst(); it.getInt(0) }

    @Test
    fun newDatabaseHasTheTablesAndSeedData() {
        // Leaves out the bookkeeping tables of SQLite, Android and Room so that only the app's own
        // tables remain; generateSequence stops at the first null, which the lambda returns when
        // the cursor has no more rows.
        val names = database().openHelper.readableDatabase
            .query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('android_metadata', 'sqlite_sequence', 'room_master_table')")
            .use { c -> generateSequence { if (c.moveToNext()) c.getString(0) else null }.toSet() }
        assertEquals(setOf("Category", "CustomReminder", "Event", "Note", "NoteType", "Notification", "NotificationType", "ReminderWhen"), names)
        // A new database must already hold its lookup rows: 4 notification types, 5 note types, 7
        // reminder choices and 1 category.
        assertEquals(4, count("NotificationType"))
        assertEquals(5, count("NoteType"))
        assertEquals(7, count("ReminderWhen"))
        assertEquals(1, count("Category"))
    }

    @Test
    fun versionOneDatabaseMigratesToVersionTwo() {
        // Closes and forgets the instance opened earlier, so nothing holds the file open while it
        // is deleted and rebuilt.
        resetApp()
        app.deleteDatabase("CDTDatabase.db")
        val file = app.getDatabasePath("CDTDatabase.db")
        file.parentFile!!.mkdirs()
        // Builds the version 1 schema with plain SQLite rather than Room. When getInstance later
        // opens the file, Room sees an older version and has to run its migration.
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE `Category` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `Name` TEXT, `Icon` TEXT, `Color` TEXT)")
            db.execSQL("CREATE TABLE `CustomReminder` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EventId` INTEGER, `CreationDate` TEXT, `EventDate` TEXT, `Text` TEXT, FOREIGN KEY(`EventId`) REFERENCES `Event`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
            db.execSQL("CREATE INDEX `index_CustomReminder_EventId` ON `CustomReminder` (`EventId`)")
            db.execSQL("CREATE TABLE `Event` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CategoryId` INTEGER NOT NULL, `ReminderWhenId` INTEGER NOT NULL, `Title` TEXT, `Description` TEXT, `CreationDate` TEXT, `FinishDate` TEXT, `Finished` INTEGER NOT NULL, `Image` TEXT, `Color` TEXT, `LastReminderDate` TEXT, `Favorite` INTEGER NOT NULL, `Archived` INTEGER NOT NULL, `Order` INTEGER NOT NULL)")
            db.execSQL("CREATE TABLE `Note` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `EventId` INTEGER, `NoteTypeId` INTEGER NOT NULL, `EventDate` TEXT, `Title` TEXT, `Comment` TEXT, `Detail` TEXT, `CreatedByUser` INTEGER NOT NULL, FOREIGN KEY(`NoteTypeId`) REFERENCES `NoteType`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT , FOREIGN KEY(`EventId`) REFERENCES `Event`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
            db.execSQL("CREATE INDEX `index_Note_NoteTypeId` ON `Note` (`NoteTypeId`)")
            db.execSQL("CREATE INDEX `index_Note_EventId` ON `Note` (`EventId`)")
            db.execSQL("CREATE TABLE `NoteType` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))")
            db.execSQL("CREATE TABLE `Notification` (`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `NotificationTypeId` INTEGER NOT NULL, `Clicked` INTEGER NOT NULL, `CreationDate` TEXT, `Description` TEXT, `Detail` TEXT, FOREIGN KEY(`NotificationTypeId`) REFERENCES `NotificationType`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT )")
            db.execSQL("CREATE INDEX `index_Notification_NotificationTypeId` ON `Notification` (`NotificationTypeId`)")
            db.execSQL("CREATE TABLE `NotificationType` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))")
            db.execSQL("CREATE TABLE `ReminderWhen` (`Id` INTEGER NOT NULL, `Name` TEXT, PRIMARY KEY(`Id`))")
            db.execSQL("INSERT INTO ReminderWhen VALUES (1, 'Every day')")
            db.execSQL("INSERT INTO Category (Name, Color) VALUES ('General', '#FF5252')")
            // Order is a SQL keyword, so it needs backticks; as the first row of an AUTOINCREMENT
            // table, this event gets id 1.
            db.execSQL("INSERT INTO Event (CategoryId, ReminderWhenId, Title, FinishDate, Finished, Favorite, Archived, `Order`) VALUES (1, 1, 'Old', '2999-01-01 00:00:00.000', 0, 0, 0, 0)")
            // Setting user_version to 1 is what marks the file as old for Room.
            db.version = 1
        }
        // Opening the file through database() runs the migration before getById reads the old row.
        val event = database().dataDao().getById(1)!!
        assertEquals("Old", event.title)
        // The old Event table had no column for this field, so the value 1 must come from the
        // migration.
        assertEquals(1, event.lastReminderBeforeXHours)
        assertEquals(2, database().openHelper.readableDatabase.version)
        // After the migration there must be exactly one ReminderWhen row named 'Daily', although
        // the version 1 file named its only row 'Every day'.
        assertEquals(1, count("ReminderWhen").let { database().openHelper.readableDatabase.query("SELECT COUNT(*) FROM ReminderWhen WHERE Name = 'Daily'").use { c -> c.moveToFirst(); c.getInt(0) } })
    }

    @Test
    fun eventIsCreatedReadUpdatedAndDeleted() {
        database()
        val active = TabActEventsListViewModel(app)
        val past = TabActCurrentEventsViewModel(app)
        // Counts against the time of this call: with Trip due in 10 days and Exam 3 days ago it
        // must read 1, and 0 once both events are gone.
        val live = database().dataDao().countLive(Date())

        assertEquals(true, startEvent("Trip", inDays(10)))
        assertEquals(true, startEvent("Exam", inDays(-3)))
        // Events that finish later appear in the active list, and events that have already
        // finished appear in loadCurrentEvents of the other view model.
        assertEquals(listOf("Trip"), active.events.current()!!.map { it.event.title })
        // The list item carries its category's colour, here the seeded category 1.
        assertEquals("#FF5252", active.events.value!![0].categoryColor)
        assertEquals(listOf("Exam"), past.loadCurrentEvents().current()!!.map { it!!.event.title })
        assertEquals(1, live.current())

        // The id is taken from the list instead of being assumed.
        val id = active.events.value!![0].event.id
        val editor = EventViewModel(app)
        BackgroundExecutor.runInBackground(FetchEventTask(editor, id))
        drain()
        assertEquals("Trip", editor.event.value!!.title)

        // UpdateEventTask changes the event that the editor fetched, so FetchEventTask must have
        // finished first. The new reminderWhenId, 10, is checked against the stored row below.
        BackgroundExecutor.runInBackground(UpdateEventTask(editor, "Journey", 1, "changed", inDays(20), 10, 5, 1))
        drain()
        val stored = database().dataDao().getById(id)!!
        assertEquals("Journey", stored.title)
        assertEquals(10, stored.reminderWhenId)
        // The list already has an observer, so Room's invalidation has refreshed it; with
        // AppTest's executor delegate this happens while drain runs.
        assertEquals("Journey", active.events.current()!![0].event.title)

        assertEquals(true, runInBackground { DeleteEventTask(active, stored, it) })
        // The finished event is taken from the view model that lists past events.
        assertEquals(true, runInBackground { DeleteEventFromTabTask(past, past.events.value!![0]!!.event, it) })
        assertNull(database().dataDao().getById(id))
        assertTrue(active.events.value!!.isEmpty())
        assertTrue(past.events.value!!.isEmpty())
        // live is still observed from earlier, so its value has already dropped to 0 without
        // another current() call.
        assertEquals(0, live.value)
    }

    @Test
    fun failedInsertIsReportedAsFailure() {
        // Turns on SQLite's foreign key checks for this connection, so that an event with category
        // 99, which the seed does not contain, fails to insert; the task must then post false.
        database().openHelper.writableDatabase.execSQL("PRAGMA foreign_keys = ON")
        assertEquals(false, runInBackground { StartEventTask(EventViewModel(app), "Bad", 99, "no such category", inDays(1), 1, 2, 0, it) })
    }

    /**
     * The factory receives the result LiveData and returns the work to run; the helper returns
     * null if the task posted nothing.
     */
    private fun runInBackground(task: (MutableLiveData<Boolean>) -> () -> Unit): Boolean? {
        val result = MutableLiveData<Boolean>()
        BackgroundExecutor.runInBackground(task(result))
        drain()
        return result.value
    }
}
