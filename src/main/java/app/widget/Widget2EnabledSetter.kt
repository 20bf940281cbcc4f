/*
 * Stores WIDGET_2_ENABLED as true in the CDT_PREFS preferences each time the object is invoked as
 * a function.
 */
package app.widget

import android.content.Context

class Widget2EnabledSetter (private val context: Context) : () -> Unit {
    override fun invoke() {
        val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val editor = prefs.edit()
        editor.putBoolean("WIDGET_2_ENABLED", true)
        editor.commit()
    }
}
