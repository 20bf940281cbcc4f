/*
 * Shows the help layout under a toolbar that is set as the action bar with an up arrow.
 */
package tech.torbevik.cdt.app.architecture.ui

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.theme.ThemeActivity
import tech.torbevik.cdt.R

/**
 * The help screen: how to add, follow, edit and delete events.
 */
class HelpActivity : ThemeActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    }

    /**
     * Up goes through the back dispatcher, so it acts like Back and returns to whichever screen
     * opened help.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }
}
