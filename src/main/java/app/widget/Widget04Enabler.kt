/*
 * Sets the WIDGET_4_ENABLED flag to true in the private CDT_PREFS file, committing synchronously
 * each time it is invoked.
 */
package app.widget

import android.content.Context

internal class Widget04Enabler(private val context: Context) : () -> Unit {

    override fun invoke() {
        with(
            context.getSharedPreferences(
                "CDT_PREFS", Context.MODE_PRIVATE)
        ) {
            with(this.edit()) {
                this.putBoolean("WIDGET_4_ENABLED", true)
                this.commit()
            }
        }
    }
}
