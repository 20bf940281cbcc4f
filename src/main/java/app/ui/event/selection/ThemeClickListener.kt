package app.ui.event.selection

import android.view.View
import app.notification.NotificationChannel2

/**
 * Passes a click on a row to the adapter's listener with the theme given at creation.
 */
class ThemeClickListener(private val themeAdapter: ThemeAdapter, private val theme: NotificationChannel2) : View.OnClickListener {
    override fun onClick(view: View?) {
        themeAdapter.listener.onThemeSelected(theme)
    }
}
