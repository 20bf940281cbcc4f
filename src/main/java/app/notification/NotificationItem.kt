/*
 * Mutable holder for one notification's id, title, message and icon resource.
 */
package app.notification

class NotificationItem {

  var id = -1
  var title: String
  var message: String
  var icon: Int

  constructor(id: Int, title: String, message: String, flags: Int, icon: Int) {
    this.id = id
    this.title = title
    this.message = message
    this.icon = icon
  }
  /**
   * Leaves id at its default of -1, since no id is given.
   */
  constructor(title: String, message: String, icon: Int) {
    this.title = title
    this.message = message
    this.icon = icon
  }
}
