/*
 * Shows a three-column grid of fixed theme choices. When one is picked, it saves the theme's name
 * in the private "CDT_PREFS" preferences and restarts the whole app process from SplashActivity.
 * onCreate builds the list and passes it to ThemeAdapter with this activity as the selection
 * listener, so a tap comes back through onThemeSelected. The name is fully written before the
 * restart is triggered.
 */
package tech.torbevik.cdt.app.architecture.ui

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import app.theme.ThemeModel
import app.theme.ThemeActivity
import app.ui.event.selection.ThemeAdapter
import app.ui.event.selection.ThemeSelectionListener
import com.jakewharton.processphoenix.ProcessPhoenix
import kotlinx.android.synthetic.main.activity_switch_theme.*
import tech.torbevik.cdt.R

class SwitchThemeActivity : ThemeActivity(), ThemeSelectionListener {
    override fun onThemeSelected(themeModel: ThemeModel) {
        val sharedPrefName = "CDT_PREFS"
        // The stored string is the model's name, so it is always one of the names set in onCreate,
        // such as "Green2".
        val selectedTheme = themeModel.name.toString()
        // The synchronous commit below matters because triggerRebirth ends the current process
        // right after; the value is on storage before that happens.
        val sp = getSharedPreferences(sharedPrefName, MODE_PRIVATE)
        // Store the selected theme in shared preferences
        sp.edit().putString("APP_CURRENT_THEME", selectedTheme).commit() // Instant update

        // Restart the app through ProcessPhoenix, starting from the splash screen
        ProcessPhoenix.triggerRebirth(this, Intent(this, SplashActivity::class.java))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_switch_theme)
        // Find the toolbar view inside the activity layout
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Puts two leading spaces in front of the title text shown in the toolbar.
        toolbar.title = "  " + toolbar.title

        val adapter = ThemeAdapter(this)
        rvThemes.adapter = adapter
        // Three columns, so the 15 themes below fill five full rows.
        rvThemes.layoutManager = GridLayoutManager(this, 3)
        val list: ArrayList<ThemeModel> = ArrayList()
        list += ThemeModel().apply { name = "Default" }
        list += ThemeModel().apply { name = "Orange" }
        list += ThemeModel().apply { name = "Orange2" }
        list += ThemeModel().apply { name = "Green" }
        list += ThemeModel().apply { name = "Green2" }
        list += ThemeModel().apply { name = "Green3" }
        list += ThemeModel().apply { name = "Blue" }
        list += ThemeModel().apply { name = "Blue2" }
        list += ThemeModel().apply { name = "Blue3" }
        list += ThemeModel().apply { name = "Red" }
        list += ThemeModel().apply { name = "Red2" }
        list += ThemeModel().apply { name = "Red3" }
        list += ThemeModel().apply { name = "Gray" }
        list += ThemeModel().apply { name = "Gray2" }
        list += ThemeModel().apply { name = "Black" }
        // The adapter receives all 15 models in this exact order after it has been attached to the
        // RecyclerView.
        adapter.themes = list
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle home button (back button)
        if (item.itemId == android.R.id.home) {
            // The Up arrow is sent to the back dispatcher, but super's result is still returned,
            // so this method does not report the item as consumed itself.
            onBackPressedDispatcher.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }
}
