package app.ui.event.selection

import app.notification.NotificationChannel2

/**
 * Called with the tapped theme on every tap, including repeated taps on the same row.
 */
interface ThemeSelectionListener {
    fun onThemeSelected(theme: NotificationChannel2);
}
