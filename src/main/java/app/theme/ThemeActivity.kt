/*
 * Applies the user's chosen look to every activity built on this base class. In onCreate it first
 * picks the dark or light theme from the default preferences, then the colour style named under
 * APP_CURRENT_THEME in CDT_PREFS. Both happen before super.onCreate, so the styles are in place
 * before any view is created. It also records the activity in Application.currentActivity on
 * create and on every resume, and ActiveEventsFragment uses that to show its toasts.
 */
package app.theme

import android.annotation.SuppressLint
import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application

/**
 * Lint is silenced for a missing manifest entry because this open class is only meant to be
 * subclassed.
 */
@SuppressLint("Registered")
open class ThemeActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        //Check dark mode
        val sp = PreferenceManager.getDefaultSharedPreferences(this)
        var isDarkMode = sp.getBoolean(getString(R.string.pref_dark_mode_id), false)

        if(isDarkMode)
            setTheme(R.style.DarkTheme)
        else
            setTheme(R.style.LightTheme)

        // Get current theme
        val settings = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // A missing key falls back to "Default"; a stored name that matches no branch below sets
        // no colour style and leaves only the dark or light theme.
        val currentTheme = settings.getString("APP_CURRENT_THEME", "Default")

        when(currentTheme) {
            "Default" -> setTheme(R.style.Default)
            "Orange" -> setTheme(R.style.Orange)
            "Orange2" -> setTheme(R.style.Orange2)
            "Red" -> setTheme(R.style.Red)
            "Red2" -> setTheme(R.style.Red2)
            "Red3" -> setTheme(R.style.Red3)
            "Green" -> setTheme(R.style.Green)
            "Green2" -> setTheme(R.style.Green2)
            "Green3" -> setTheme(R.style.Green3)
            "Blue" -> setTheme(R.style.Blue)
            "Blue2" -> setTheme(R.style.Blue2)
            "Blue3" -> setTheme(R.style.Blue3)
            "Gray" -> setTheme(R.style.Gray)
            "Gray2" -> setTheme(R.style.Gray2)
            "Black" -> setTheme(R.style.Black)
        }

        super.onCreate(savedInstanceState)

        Application.currentActivity = this
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()

        // This is set again on resume so that the most recently resumed activity is the one
        // recorded when the user returns to an earlier one.
        Application.currentActivity = this
    }
}
