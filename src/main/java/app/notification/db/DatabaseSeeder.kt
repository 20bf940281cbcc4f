/*
 * Fills lookup tables on first run. When invoked, it takes the shared AppDatabase and checks each
 * of four DAOs in turn. Only when a DAO's count is zero or less does it insert a fixed row set,
 * through a cast to a concrete implementation class. Each table is checked on its own, so a partly
 * seeded database gets only its empty tables filled, and running it again changes nothing once
 * every table has rows. The ReminderWhen rows use ids 1 to 6 and 10, with names equal to the
 * ReminderWhenOption entries.
 */
package app.notification.db

import android.content.Context
import app.data.dao.CategoryDaoImpl
import app.data.dao.NoteTypeDaoImpl
import app.data.dao.NotificationTypeDaoImpl
import app.data.dao.ReminderWhenStore
import app.notification.db.entity.Category
import app.notification.db.entity.ContentType
import app.notification.db.entity.NotificationType
import app.notification.db.entity.ReminderWhen
import java.util.Collections
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase

/**
 * Database first initialization.
 * This provides the necessary items to allow entities to be created for the first
 * time with no initial data.
 */
internal class DatabaseSeeder(
  private val context: Context
) : () -> Unit {
  /**
   * The class is a () -> Unit, so callers run the seeding simply by calling the instance like a
   * function.
   */
  override fun invoke() {
    // The !! throws NullPointerException if no instance is returned, so nothing is seeded. A
    // failed cast below likewise throws ClassCastException and stops the later tables.
    val database = AppDatabase.getInstance(context)!!

    // NotificationType
    if (database.fileDao().count() <= 0) {
      (database.fileDao() as NotificationTypeDaoImpl).insertNotificationTypes(arrayOf(
          NotificationType(
              1, "Generic notification"),
          NotificationType(
              3, "Progress notification"),
          NotificationType(
              4, "Tip notification"),
          NotificationType(
              5, "Advice notification")
      ).asList())
    }

    // ContentType
    if (database.syncDao().count() <= 0) {
      (database.syncDao() as NoteTypeDaoImpl).insertNoteTypes(arrayOf(
          ContentType(1, "Text"),
          ContentType(2, "Image"),
          ContentType(3, "Video"),
          ContentType(4, "Audio"),
          ContentType(5, "Link")
      ).asList())
    }

    // ReminderWhen
    if (database.metaDao().count() <= 0) {
      (database.metaDao() as ReminderWhenStore).insertAll(arrayOf(
          ReminderWhen(1, "Daily"),
          ReminderWhen(2, "WeeklyOnMonday"),
          ReminderWhen(3, "WeeklyOnSaturdays"),
          ReminderWhen(4, "WeeklyOnSundays"),
          ReminderWhen(5, "MonthlyFirstDay"),
          ReminderWhen(6, "MonthlyLastDay"),
          ReminderWhen(10, "Never")
      ).asList())
    }

    // Category
    if (database.cacheDao().count() <= 0) {
      (database.cacheDao() as CategoryDaoImpl).insertCategories(
          Collections.singletonList(
              Category("General", null, "#FF5252")))
    }
  }
}
