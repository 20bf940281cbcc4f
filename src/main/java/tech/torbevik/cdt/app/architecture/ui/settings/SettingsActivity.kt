/*
 * Hosts the app's settings screen. The activity inflates its layout, logs an open event tagged
 * with the stored user name, sets up the toolbar with Up navigation and places a SettingsFragment
 * in the R.id.settings container. The fragment loads root_preferences, attaches listeners, and
 * sends both startup values and user changes through handlePreferenceChange, which writes each
 * value to the default SharedPreferences. For the dark mode and notification switches, a user
 * change is kept only when AppFlavor.isPro; otherwise the switch is forced back and a
 * non-cancellable dialog is shown. That dialog is held in alertDialog and dismissed when the
 * fragment is destroyed.
 */
package tech.torbevik.cdt.app.architecture.ui.settings

import analytics.FirebaseAnalyticsEvents
import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import androidx.preference.SwitchPreferenceCompat
import app.theme.ThemeActivity as BaseActivity
import app.scheduling.NotificationScheduler
import app.config.AppFlavor
import app.ui.dialog.SafeAlertDialogBuilder as AlertDialogBuilder
import app.prefs.PrefsManager.PrefKey as PreferenceKey
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService
import tech.torbevik.cdt.databinding.ActivitySettingsBinding
import app.ui.viewmodel.SettingsViewModel
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver

class SettingsActivity : BaseActivity() {

    lateinit var binding: ActivitySettingsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val inflater = layoutInflater
        binding = ActivitySettingsBinding.inflate(inflater)
        setContentView(binding.root)

        val firebaseAnalytics = FirebaseAnalyticsEvents(this, 3)
        val pref = PreferenceKey.LAST_NEW_VERSION_NOTIFICATION_DATE
        // The user name comes from the private "CDT_PREFS" file, not from the default preferences
        // the fragment edits; because a non-null default is passed, a missing key yields
        // "Unknown".
        val sharedPref = getSharedPreferences(
            "CDT_PREFS",
            Context.MODE_PRIVATE
        )
        val userName = sharedPref.getString("USER_NAME", "Unknown")

        firebaseAnalytics.logEvent("OPENED_Settings", userName!!)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setHomeButtonEnabled(true)
        // replace removes any fragment already in the container, so a recreated activity ends up
        // with a single SettingsFragment rather than a restored one plus a new one.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.settings, SettingsFragment())
            .commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) { // Respond to the action bar's Up/Home button
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Registered as change listener only for the reset confirmation and time entries; the two
     * switches use click listeners instead, but all paths end in handlePreferenceChange.
     */
    class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener {
        /**
         * Holds the last dialog from showDialog so a second one is not stacked while it shows, and
         * so it can be closed on a Pro change or on destroy.
         */
        private var alertDialog: AlertDialog? = null
        /**
         * Assigned in onViewCreated, after onCreatePreferences has run; it is only read from the
         * reset-days click listener, which cannot fire before the view exists.
         */
        private lateinit var viewModel: SettingsViewModel

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // A transparent divider with zero height removes the lines between entries.
            val transparentDivider = ColorDrawable(Color.TRANSPARENT)
            setDivider(transparentDivider)
            setDividerHeight(0)
            // Scoped to this fragment, so the view model lives as long as the fragment does.
            viewModel = ViewModelProvider(this)[SettingsViewModel::class.java]
        }

        override fun onDestroy() {
            // The dialog cannot be cancelled, so it is closed with the screen that showed it.
            alertDialog?.dismiss()
            super.onDestroy()
        }

        /**
         * The XML must be loaded first so findPreference can find the keys; each !! makes a
         * missing key crash at startup.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            addPreferencesFromResource(R.xml.root_preferences)

            val resetConfirmationPref = findPreference<Preference>(getString(R.string.key_show_reset_notification))!!
            resetConfirmationPref.onPreferenceChangeListener = this
            // With isUserChange false, the stored value (default false) is written back unchanged
            // and no analytics event is sent.
            handlePreferenceChange(resetConfirmationPref, PreferenceManager.getDefaultSharedPreferences(resetConfirmationPref.context).getBoolean(resetConfirmationPref.key, false), false)

            val timePref = findPreference<Preference>(getString(R.string.key_notification_time_selector))!!
            timePref.onPreferenceChangeListener = this
            // A fresh install shows "10:00"; the setup call does not reschedule the notification.
            handlePreferenceChange(timePref, PreferenceManager.getDefaultSharedPreferences(timePref.context).getString(timePref.key, "10:00"), false)

            val darkModePref = (findPreference<Preference>(getString(R.string.key_dark_mode))!!) as SwitchPreferenceCompat
            // The switch toggles itself before this click listener runs, so isChecked already
            // holds the value the user picked.
            darkModePref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                handlePreferenceChange(darkModePref, darkModePref.isChecked, true)
                true
            }
            handlePreferenceChange(darkModePref, PreferenceManager.getDefaultSharedPreferences(darkModePref.context).getBoolean(getString(R.string.key_dark_mode), false), false)

            val notificationPref = (findPreference<Preference>(getString(R.string.key_notification_switch))!!) as SwitchPreferenceCompat
            notificationPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                handlePreferenceChange(notificationPref, notificationPref.isChecked, true)
                true
            }
            // The notification switch defaults to true, unlike dark mode, which defaults to false.
            handlePreferenceChange(notificationPref, PreferenceManager.getDefaultSharedPreferences(darkModePref.context).getBoolean(getString(R.string.key_notification_switch), true), false)

            val resetDaysPref = findPreference<Preference>(getString(R.string.key_reset_days))!!
            resetDaysPref.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                viewModel.changeResetState()
                true
            }

            val aboutAuthorPref = findPreference<Preference>(getString(R.string.key_about_author))!!
            aboutAuthorPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { true }

            val libraryPref = findPreference<Preference>(getString(R.string.key_library))!!
            libraryPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { true }

            val suggestFeaturesPref = findPreference<Preference>(getString(R.string.key_suggest_new_features))!!
            suggestFeaturesPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { true }

            val newVersionPref = findPreference<Preference>(getString(R.string.key_new_version))!!
            newVersionPref.onPreferenceClickListener = Preference.OnPreferenceClickListener { true }
            // This entry is only offered from API 26 on
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                preferenceScreen.removePreference(newVersionPref)
            }
        }

        /**
         * Dark mode clicks are reported as handled here without reaching the superclass; their
         * handling lives in the click listener set above.
         */
        override fun onPreferenceTreeClick(preference: Preference): Boolean {
            if (preference.key == getString(R.string.key_dark_mode))
                return true
            return super.onPreferenceTreeClick(preference)
        }

        /**
         * Returning true lets the preference accept newValue, after handlePreferenceChange has
         * already written it.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            handlePreferenceChange(preference, newValue, true)
            return true
        }

        /**
         * Stores [newValue] for [preference]; [isUserChange] is false while the screen is being set up.
         */
        fun handlePreferenceChange(preference: Preference?, newValue: Any?, isUserChange: Boolean) {
            // A null preference throws here; keys are matched against string resources, and
            // unknown keys fall to the logging branch.
            val context = preference!!.context
            val preferencesManager = PreferenceManager.getDefaultSharedPreferences(context)
            val editor: SharedPreferences.Editor = preferencesManager.edit()
            when (preference.key) {
                getString(R.string.key_dark_mode) -> {
                    // Setup writes the stored value back as is. A user change goes through the
                    // AppFlavor.isPro check.
                    if (!isUserChange) {
                        // Setup path: the stored value is mirrored onto the switch without the
                        // isPro check or analytics.
                        editor.putBoolean(getString(R.string.key_dark_mode), newValue as Boolean)
                        editor.apply()
                        (preference as SwitchPreferenceCompat).isChecked = newValue
                    } else if (AppFlavor.isPro) {
                        // A successful Pro change closes any upgrade dialog left open by an
                        // earlier attempt.
                        alertDialog?.dismiss()
                        editor.putBoolean(getString(R.string.key_dark_mode), newValue as Boolean)
                        editor.apply()
                        val switchPreference = preference as SwitchPreferenceCompat
                        switchPreference.isChecked = newValue
                        FirebaseAnalyticsEvents(switchPreference.context, 3).logEvent("ACTION_DARK_MODE", "DM:$newValue")
                        if (newValue) {
                            // setDefaultNightMode applies to the whole app, not only this screen.
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                        } else {
                            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                        }
                        // Widgets are queued for redraw so they follow the new theme.
                        WidgetUpdateJobIntentService.enqueueEnabledWidgets(switchPreference.context)
                    } else {
                        // Non-Pro users cannot turn dark mode on: the value is stored as false and
                        // the switch is unchecked again.
                        editor.putBoolean(getString(R.string.key_dark_mode), false)
                        editor.apply()
                        val switchPreference = preference as SwitchPreferenceCompat
                        switchPreference.isChecked = false
                        // The dialog opens only if none is showing, so repeated taps do not stack
                        // dialogs.
                        if (alertDialog == null || !alertDialog!!.isShowing)
                            showDialog(switchPreference.context)
                    }
                    // The icon is chosen from the value read back after whichever branch ran. For
                    // example, a non-Pro user switching dark mode on leaves false stored, so the
                    // light icon is shown.
                    val darkModeSwitch = preference as SwitchPreferenceCompat
                    if (PreferenceManager.getDefaultSharedPreferences(darkModeSwitch.context)
                            .getBoolean(getString(R.string.key_dark_mode), false))
                        darkModeSwitch.icon =
                            ContextCompat.getDrawable(darkModeSwitch.context, R.drawable.ic_dark_mode)
                    else
                        darkModeSwitch.icon =
                            ContextCompat.getDrawable(darkModeSwitch.context, R.drawable.ic_light_mode)
                }
                getString(R.string.key_notification_switch) -> {
                    if (!isUserChange) {
                        editor.putBoolean(getString(R.string.key_notification_switch), newValue as Boolean)
                        editor.apply()
                        (preference as SwitchPreferenceCompat).isChecked = newValue
                    } else if (AppFlavor.isPro) {
                        alertDialog?.dismiss()
                        editor.putBoolean(getString(R.string.key_notification_switch), newValue as Boolean)
                        editor.apply()
                        val switchPreference = preference as SwitchPreferenceCompat
                        switchPreference.isChecked = newValue
                        FirebaseAnalyticsEvents(switchPreference.context, 3).logEvent("ACTION_ShowDailyNotification", "Val:$newValue")
                    } else {
                        // In the non-Pro case the notification switch is forced back to true, the
                        // opposite of dark mode, so the daily notification stays on.
                        editor.putBoolean(getString(R.string.key_notification_switch), true)
                        editor.apply()
                        val switchPreference = preference as SwitchPreferenceCompat
                        switchPreference.isChecked = true
                        if (alertDialog == null || !alertDialog!!.isShowing)
                            showDialog(switchPreference.context)
                    }
                }
                getString(R.string.key_show_reset_notification) -> {
                    // Stored on both setup and user calls; only a user change is logged.
                    editor.putBoolean(getString(R.string.key_show_reset_notification), newValue as Boolean)
                    editor.apply()
                    if (isUserChange) {
                        FirebaseAnalyticsEvents(context, 3).logEvent("ACTION_Reset_EXTRA_Confirmation", "RConf:$newValue")
                    }
                }
                getString(R.string.key_notification_time_selector) -> {
                    // newValue must be a String here, and the cast throws otherwise.
                    editor.putString(getString(R.string.key_notification_time_selector), newValue as String)
                    editor.apply()

                    if (isUserChange) {
                        // Only a user change reschedules the progress notification; the setup call
                        // just re-saves the time.
                        NotificationScheduler.scheduleProgressNotification(context, ProgressNotificationReceiver::class.java)
                        FirebaseAnalyticsEvents(context, 3).logEvent("ACTION_ShowDailyNotificationAt", "Val:$newValue")
                    }
                }
                else -> {
                    Log.e("SettingsActivity", "Preference not found to change it's value")
                }
            }
        }

        /**
         * Builds the upgrade prompt, shows it right away and keeps it in alertDialog. It cannot be
         * cancelled, so only its buttons close it: Yes dismisses through the field, No through the
         * dialog passed in, and both just close it.
         */
        fun showDialog(context: Context) { //to generate the alert
            alertDialog = AlertDialogBuilder(context)
                .setTitle(" ${getString(R.string.app_name)}")
                .setCancelable(false)
                .setMessage(getString(R.string.enable_working_overtime_to_use_this_feature))
                .setIcon(R.drawable.ic_exclamation_triangle)
                .setPositiveButton(R.string.Yes) { _, _ ->
                    alertDialog?.dismiss()
                }
                .setNegativeButton(R.string.No) { dialog, _ ->
                    dialog.dismiss()
                }
                .show()
        }
    }
}
