package app.notification.db.entity

/**
 * A notification type.
 */
class NotificationType(
  var id: Int,
  var name: String?
)
