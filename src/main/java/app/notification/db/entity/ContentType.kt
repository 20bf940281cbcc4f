package app.notification.db.entity

/**
 * A content type.
 */
class ContentType(
  var id: Int,
  var name: String?
)
