package app.notification.db.entity

/**
 * An reminder frequency type.
 */
class ReminderWhen(
  var id: Int,
  var name: String?
)
