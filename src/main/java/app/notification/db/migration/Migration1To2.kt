package app.notification.db.migration

import android.util.Log
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * Migrates the database from version 1 to version 2.
 */
class Migration1To2
  : Migration(1, 2) {
  override fun migrate(db: SupportSQLiteDatabase) {
    Log.d("Migration1To2", "Database migration started.")
    /** Step 1. Update ReminderWhen entries: */
    db.execSQL("" +
        "UPDATE `ReminderWhen` " +
        "SET name = 'Daily' WHERE id = 1")
    db.execSQL("" +
        "UPDATE `ReminderWhen` " +
        "SET name = 'WeeklyOnMonday' WHERE id = 2")
    db.execSQL("" +
        "UPDATE `ReminderWhen` " +
        "SET name = 'WeeklyOnSaturdays' WHERE id = 3")
    db.execSQL("" +
        "UPDATE `ReminderWhen` " +
        "SET name = 'WeeklyOnSundays' WHERE id = 4")
    db.execSQL("" +
        "UPDATE `ReminderWhen` " +
        "SET name = 'MonthlyFirstDay' WHERE id = 5")
    // Only ids 1 to 6 are renamed; row 10 keeps its existing name.
    db.execSQL("" +
        "UPDATE `ReminderWhen` " +
        "SET name = 'MonthlyLastDay' WHERE id = 6")
    /** Step 2. Create a new table that will substitute the old table. */
    db.execSQL("PRAGMA foreign_keys = OFF;")
    // Set before the rename in Step 5 and turned off again only after the indexes are built.
    db.execSQL("PRAGMA legacy_alter_table = ON;")
    val eventsNewTable = "EventNew"
    // IF NOT EXISTS means a leftover EventNew table is reused with its own schema. Both foreign
    // keys use ON DELETE RESTRICT, so a category or frequency row cannot be deleted while an event
    // still points to it.
    db.execSQL("" +
        "CREATE TABLE IF NOT EXISTS `$eventsNewTable` " +
        "( " +
        "`Id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
        "`CategoryId` INTEGER NOT NULL, " +
        "`ReminderWhenId` INTEGER NOT NULL, " +
        "`Title` TEXT, " +
        "`Description` TEXT, " +
        "`CreationDate` TEXT, " +
        "`FinishDate` TEXT, " +
        "`Finished` INTEGER NOT NULL, " +
        "`Image` TEXT, " +
        "`Color` TEXT, " +
        "`LastReminderDate` TEXT, " +
        "`LastReminderBeforeXHours` INTEGER, " +
        "`LastReminderDone` INTEGER NOT NULL, " +
        "`Favorite` INTEGER NOT NULL, " +
        "`Archived` INTEGER NOT NULL, " +
        "`Order` INTEGER NOT NULL, " +
        "FOREIGN KEY(`CategoryId`) REFERENCES `Category`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT, " +
        "FOREIGN KEY(`ReminderWhenId`) REFERENCES `ReminderWhen`(`Id`) ON UPDATE NO ACTION ON DELETE RESTRICT " +
        ") ")
    /** Step 3. Insert all data from the old table to the new one. */
    val eventsTable = "Event"
    // Ids are copied as they are, so existing references to events stay valid. Every copied event
    // gets LastReminderBeforeXHours = 1 and LastReminderDone = 0, meaning false. Order is
    // bracketed because it is an SQL keyword.
    db.execSQL(
        "INSERT INTO $eventsNewTable (Id, CategoryId, ReminderWhenId, Title, Description, CreationDate, FinishDate, Finished, Image, Color, LastReminderDate, LastReminderBeforeXHours, LastReminderDone, Favorite, Archived, [Order]) " +
        "SELECT Id, CategoryId, ReminderWhenId, Title, Description, CreationDate, FinishDate, Finished, Image, Color, LastReminderDate, 1, 0, Favorite, Archived, [Order] " +
        "FROM $eventsTable")
    /** Step 4. Now remove the old table. */
    db.execSQL("DROP TABLE $eventsTable")
    /** Step 5. Now rename the new table. */
    db.execSQL("ALTER TABLE $eventsNewTable RENAME TO $eventsTable")
    /** Step 6. Create indexes and constraints on the new table. */
    db.execSQL("CREATE INDEX `index_${eventsTable}_CategoryId` ON `$eventsTable` (`CategoryId`)")
    // These index names follow the index_<table>_<column> form.
    db.execSQL("CREATE INDEX `index_${eventsTable}_ReminderWhenId` ON `$eventsTable` (`ReminderWhenId`)")
    db.execSQL("PRAGMA foreign_keys = ON;")
    db.execSQL("PRAGMA legacy_alter_table = OFF;")
    Log.d("Migration1To2", "Database migration finished.")
  }
}
