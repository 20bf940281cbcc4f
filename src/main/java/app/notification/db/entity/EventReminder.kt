/*
 * Reminder row for one event; id starts at 0 and sent at false.
 */
package app.notification.db.entity

import java.util.Date

class EventReminder(
  var eventId: Int,
  var date: Date?,
  var title: String?,
  var text: String?
) {
  @JvmField
  var id = 0
  @JvmField
  var sent: Boolean = false
}
