package app.notification.db.entity

/**
 * An reminder frequency type.
 */
class ReminderWhen(
  @JvmField var id: Int,
  @JvmField var name: String?
)
