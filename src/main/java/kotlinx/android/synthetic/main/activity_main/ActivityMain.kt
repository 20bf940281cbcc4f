/*
 * The view properties that the Kotlin Android Extensions plugin generates for activity_main.xml; this
 * build has no such plugin.
 */
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import tech.torbevik.cdt.R

val Activity.fabAdd: FloatingActionButton
    get() = findViewById(R.id.fabAdd)

val Activity.navigationView: BottomNavigationView
    get() = findViewById(R.id.navigationView)
