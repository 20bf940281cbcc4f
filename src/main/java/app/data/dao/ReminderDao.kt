package app.data.dao

import app.notification.db.entity.EventReminder

abstract class ReminderDao {
  /**
   * Declared non-null, so callers never receive null from this method.
   */
  abstract fun getById(id: Int): EventReminder
}
