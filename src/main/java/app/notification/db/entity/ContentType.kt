package app.notification.db.entity

/**
 * A content type.
 */
class ContentType(
  @JvmField var id: Int,
  @JvmField var name: String?
)
