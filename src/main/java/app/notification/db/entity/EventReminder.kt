package app.notification.db.entity

import java.util.Date

class EventReminder(
  var eventId: Int,
  var date: Date?,
  var title: String?,
  var text: String?
) {
  /**
   * The id starts at 0 and sent at false until they are set after construction.
   */
  var id = 0
  var sent: Boolean = false
}
