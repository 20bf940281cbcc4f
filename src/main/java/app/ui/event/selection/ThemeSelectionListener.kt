/*
 * Callback that ThemeAdapter rows invoke with the clicked ThemeModel.
 */
package app.ui.event.selection

import app.theme.ThemeModel

interface ThemeSelectionListener {
    fun onThemeSelected(theme: ThemeModel);
}
