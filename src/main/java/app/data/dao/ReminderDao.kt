package app.data.dao

import app.notification.db.entity.EventReminder

abstract class ReminderDao {
  /**
   * Null when no notification has this id.
   */
  abstract fun getById(id: Int): EventReminder?
}
