/*
 * Passes a click on a theme row to the adapter's ThemeSelectionListener with the theme captured
 * when the row was bound.
 */
package app.ui.event.selection

import android.view.View
import app.theme.ThemeModel

class ThemeClickListener(private val themeAdapter: ThemeAdapter, private val theme: ThemeModel) : View.OnClickListener {
    override fun onClick(view: View?) {
        themeAdapter.listener.onThemeSelected(theme)
    }
}
