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
  @JvmField
  var id: Int = 0

  /**
   * The category Id.
   */
  @JvmField
  var categoryId: Int = 0

  /**
   * The reminder frequency reminder Id.
   */
  @JvmField
  var reminderWhenId: Int = 0

  /**
   * The event title.
   */
  @JvmField
  var title: String? = null

  /**
   * The event description.
   */
  @JvmField
  var description: String? = null

  /**
   * The event creation date.
   */
  @JvmField
  var creationDate: Date? = null

  /**
   * The finished event date.
   */
  @JvmField
  var finishDate: Date? = null

  /**
   * Whether the event is finished.
   */
  @JvmField
  var finished: Boolean = false

  /**
   * The event image.
   */
  @JvmField
  var image: String? = null

  /**
   * The event color.
   */
  @JvmField
  var color: String? = null

  /**
   * The date of the last reminder.
   */
  @JvmField
  var lastReminderDate: Date? = null

  /**
   * Nullable, unlike the other Int fields. The 1-to-2 migration sets it to 1 for every existing
   * row.
   */
  @JvmField
  var lastReminderBeforeXHours: Int? = null

  /**
   * Mark event as favorite.
   */
  @JvmField
  var favorite: Boolean = false

  /**
   * Mark event as archived.
   */
  @JvmField
  var archived: Boolean = false

  /**
   * Whether the last reminder was done.
   */
  @JvmField
  var lastReminderDone: Boolean = false

  /**
   * The event order.
   */
  @JvmField
  var order: Int = 0
}
