package app.notification

/**
 * Holds only an optional name, which is null until assigned.
 */
class NotificationChannel2 {
  var name: String? = null
}
