package app.notification.db.entity

/**
 * An event category.
 */
class Category(
  var name: String?,
  description: String?,
  var color: String?
) {
  // The description argument is not stored; the field always starts out null.
  var description: String? = null
}
