package app.notification.db.entity

import java.util.Date

class Event {

  /**
   * No-argument constructor; every field starts at its declared default.
   */
  constructor() {
  }

  /**
   * The event Id.
   */
  var id: Int = 0

  /**
   * The category Id.
   */
  var categoryId: Int = 0

  /**
   * The reminder frequency reminder Id.
   */
  var reminderWhenId: Int = 0

  /**
   * The event title.
   */
  var title: String? = null

  /**
   * The event description.
   */
  var description: String? = null

  /**
   * The event creation date.
   */
  var creationDate: Date? = null

  /**
   * The finished event date.
   */
  var finishDate: Date? = null

  /**
   * Whether the event is finished.
   */
  var finished: Boolean = false

  /**
   * The event image.
   */
  var image: String? = null

  /**
   * The event color.
   */
  var color: String? = null

  /**
   * The date of the last reminder.
   */
  var lastReminderDate: Date? = null

  /**
   * Nullable, unlike the other Int fields. The 1-to-2 migration sets it to 1 for every existing
   * row.
   */
  var lastReminderBeforeXHours: Int? = null

  /**
   * Mark event as favorite.
   */
  var favorite: Boolean = false

  /**
   * Mark event as archived.
   */
  var archived: Boolean = false

  /**
   * Whether the last reminder was done.
   */
  var lastReminderDone: Boolean = false

  /**
   * The event order.
   */
  var order: Int = 0
}
