/*
 * The view properties that the Kotlin Android Extensions plugin generates for activity_about.xml; this
 * build has no such plugin.
 */
package kotlinx.android.synthetic.main.activity_about

import android.app.Activity
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import tech.torbevik.cdt.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.imgLogo: ImageView
    get() = findViewById(R.id.imgLogo)

val Activity.txtVersion: TextView
    get() = findViewById(R.id.txtVersion)

val Activity.btnGetPROVersion: Button
    get() = findViewById(R.id.btnGetPROVersion)
