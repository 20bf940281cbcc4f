/*
 * The view properties that the Kotlin Android Extensions plugin generates for activity_switch_theme.xml; this
 * build has no such plugin.
 */
package kotlinx.android.synthetic.main.activity_switch_theme

import android.app.Activity
import androidx.recyclerview.widget.RecyclerView
import tech.torbevik.cdt.R

val Activity.rvThemes: RecyclerView
    get() = findViewById(R.id.rvThemes)
