/*
 * The view properties that the Kotlin Android Extensions plugin generates for activity_purchase.xml; this
 * build has no such plugin.
 */
package kotlinx.android.synthetic.main.activity_purchase

import android.app.Activity
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import tech.torbevik.cdt.R

val Activity.toolbar: Toolbar
    get() = findViewById(R.id.toolbar)

val Activity.vpGetPRO: ViewPager
    get() = findViewById(R.id.vpGetPRO)

val Activity.tabGetPRO: TabLayout
    get() = findViewById(R.id.tabGetPRO)

val Activity.btnGetPRO: Button
    get() = findViewById(R.id.btnGetPRO)
