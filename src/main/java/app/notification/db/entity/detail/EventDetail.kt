/*
 * Pairs an Event with its category color; reading event before assignment throws.
 */
package app.notification.db.entity.detail

import app.notification.db.entity.Event

class EventDetail {
  lateinit var event: Event
  @JvmField
  var categoryColor: String? = null
}
