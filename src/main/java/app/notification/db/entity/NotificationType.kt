package app.notification.db.entity

/**
 * A notification type.
 */
class NotificationType(
  @JvmField var id: Int,
  @JvmField var name: String?
)
