package app.notification

class Notification2 {

  var id = -1
  var title: String
  var message: String
  var priority: Int

  constructor(id: Int, title: String, message: String, flags: Int, priority: Int) {
    this.id = id
    this.title = title
    this.message = message
    this.priority = priority.toInt()
  }
  /**
   * This constructor leaves id at -1; only the five-argument form sets it.
   */
  constructor(title: String, message: String, priority: Int) {
    this.title = title
    this.message = message
    this.priority = priority.toInt()
  }
}
