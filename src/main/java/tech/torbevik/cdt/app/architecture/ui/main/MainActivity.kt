/*
 * Hosts the main screen. A bottom navigation bar swaps an active-events or past-events fragment
 * into one container, a toolbar menu opens purchase, settings, share and help screens, and a
 * floating add button opens StartActivity. onCreate logs analytics (skipped when the device
 * reports Firebase Test Lab), wires the add button, gets the view model, may prompt about disabled
 * notifications, and finally selects the first tab. CountDownView.enabled is a shared flag: this
 * class clears it before leaving for another screen and sets it again in onCreate and onResume. In
 * the free flavor, the add button opens StartActivity only while a database count stays below
 * three.
 */
package tech.torbevik.cdt.app.architecture.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.preference.PreferenceManager
import app.config.AppFlavor
import app.ui.dialog.SafeAlertDialogBuilder
import app.theme.ThemeActivity
import app.ui.activeevents.ActiveEventsFragment
import app.ui.activeevents.TabPastEventsFragment
import app.ui.viewmodel.tab.TabActRepositoryViewModel as MainViewModel
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.android.synthetic.main.activity_main.*
import tech.torbevik.countview.CountDownView
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.architecture.ui.HelpActivity
import tech.torbevik.cdt.app.architecture.ui.settings.SettingsActivity
import tech.torbevik.cdt.app.architecture.ui.StartActivity
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import app.ui.dialog.NotificationSettingsMainListener
import app.ui.dialog.ProPackMainListener
import app.ui.dialog.ShareAppListener

/**
 * onCreate registers this activity as the bottom bar's listener, so tab taps arrive in
 * onNavigationItemSelected.
 */
class MainActivity : ThemeActivity(), BottomNavigationView.OnNavigationItemSelectedListener {
    /**
     * The toolbar's Up action goes to the back dispatcher and is reported as handled.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * The "ASK_4_NOTIFICATION_ON_DATE" string is both written and parsed with this one format, so
     * the stored text must keep exactly this pattern, milliseconds included.
     */
    val dateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    /**
     * Assigned in onCreate after the add-button listener is set; that listener reads it only on a
     * click, which cannot happen before onCreate returns.
     */
    lateinit var viewModel: MainViewModel

    /**
     * Marks the item checked and replaces whatever fragment is in R.id.container with a new one
     * for that tab. It then logs a VIEW_ITEM event tagged with the stored user name (or "Unknown")
     * and shows the add button. Any other item id is checked but changes nothing.
     */
    fun selectTab(item: MenuItem) {
        item.isChecked = true
        when (item.itemId) {
            R.id.nvActiveEvents -> {
                val fragment1: Fragment = ActiveEventsFragment()
                val fragmentManager: FragmentManager = supportFragmentManager
                val fragmentTransaction1: FragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction1.replace(R.id.container, fragment1)
                fragmentTransaction1.commit()
                val sp = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                // Analytic
                val userName = sp.getString("USER_NAME", "Unknown")
                // Analytics errors are caught and printed, so a logging failure never stops the
                // tab switch.
                try {
                    //Check if not in test lab
                    if ("true" != Settings.System.getString(contentResolver, "firebase.test.lab")) {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, userName)
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_ActiveEvents")
                        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                showAddButton()
            }

            // Same steps as the active-events tab, with a different fragment and event name.
            R.id.nvPastEvents -> {
                val fragment2: Fragment = TabPastEventsFragment()
                val fragmentManager: FragmentManager = supportFragmentManager
                val fragmentTransaction2: FragmentTransaction = fragmentManager.beginTransaction()
                fragmentTransaction2.replace(R.id.container, fragment2)
                fragmentTransaction2.commit()
                val sp = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                // Analytic
                val userName = sp.getString("USER_NAME", "Unknown")
                try {
                    //Check if not in test lab
                    if ("true" != Settings.System.getString(contentResolver, "firebase.test.lab")) {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, userName)
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_PastEvents")
                        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                showAddButton()
            }
            else -> {}
        }
    }

    /**
     * Both tabs call this, and nothing in this class hides the button again.
     */
    fun showAddButton() {
        val fab =
            findViewById<FloatingActionButton>(R.id.fabAdd)
        fab.visibility = View.VISIBLE
    }

    /**
     * Returning true lets the bottom bar show the tapped item as selected.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        selectTab(item)
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val sp = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val userName = sp.getString("USER_NAME", "Unknown") // Analytic

        // An "OPENED_Main" event is logged every time the activity is created, except on Test Lab
        // devices.
        try {
            //Check if not in test lab
            if ("true" != Settings.System.getString(contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.TERM, userName)
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_Main")
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Find the toolbar view inside the activity layout
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar)
        // Test Lab devices get a different toolbar logo from regular devices.
        val testLabSetting = Settings.System.getString(contentResolver, "firebase.test.lab")
        if ("true" == testLabSetting) {
            supportActionBar!!.setLogo(R.mipmap.ic_launcher_bevel)
        } else {
            supportActionBar!!.setLogo(R.mipmap.ic_launcher_white)
        }
        // Enable the counter updates
        CountDownView.enabled = true
        Log.e("CDT", "Update counter = true")
        try {
            // A missing extras bundle counts as false. Only a true "FromNotification" extra logs
            // the notification-click event, and that event carries no user name.
            val i = intent
            val b = i.extras
            val fromNotification: Boolean
            fromNotification = if (b != null) {
                b.getBoolean("FromNotification")
            } else {
                false
            }
            if (fromNotification) {
                try {
                    //Check if not in test lab
                    if ("true" != Settings.System.getString(contentResolver, "firebase.test.lab")) {
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "ACTION_NotificationProgress_Clicked")
                        FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
        }
        // The pro flavor opens the start screen directly. The free flavor observes a live count
        // from the DAO for the current time and decides on the first value. A count below 3 opens
        // the start screen (for example, 2 opens it). A count of 3 or more shows a non-cancelable
        // upgrade dialog whose message is filled in with the same limit, 3.
        fabAdd.setOnClickListener {
            if (AppFlavor.isPro) {
                launchStartActivity(this)
            } else { //free
                val event_dao = viewModel.repository.database.dataDao()
                val calendar = Calendar.getInstance()
                val now = calendar.time
                val all_events: LiveData<Int> = event_dao.countLive(now)
                all_events.observe(this, object : Observer<Int> {
                    override fun onChanged(it: Int) {
                        // The observer removes itself on the first value, so each click acts only
                        // once. If it stayed attached, any later change to the count would open
                        // the screen or the dialog again.
                        all_events.removeObserver(this)
                        if (it < 3) {
                            launchStartActivity(this@MainActivity)
                        } else {
                            SafeAlertDialogBuilder(this@MainActivity)
                                .setTitle(" " + this@MainActivity.getString(R.string.get_pro))
                                .setCancelable(false)
                                .setMessage(String.format(this@MainActivity.getString(R.string.pro_feature_locked_max_events), 3))
                                .setIcon(R.drawable.ic_padlock)
                                .setPositiveButton(R.string.btn_know_more, ProPackMainListener(0, this@MainActivity))
                                .setNegativeButton(R.string.answer_later, ProPackMainListener(1, this@MainActivity))
                                .show()
                        }
                    }
                })
            }
        }
        // Obtain a new or prior instance of MainViewModel from the
        // ViewModelProvider.
        viewModel = ViewModelProvider(this).get(MainViewModel::class.java)
        // Check whether notifications are enabled
        val notificationManager = NotificationManagerCompat.from(this)
        // The rest of this block runs only when notifications are turned off for the app.
        val isNotificationEnabled = notificationManager.areNotificationsEnabled()
        if (!isNotificationEnabled) {
            var moreThanXDays: Boolean
            // With no stored date, the dialog shows right away and the current time is saved.
            // Otherwise the stored time is compared with now in whole days, rounded down. For
            // example, 8 days earlier gives 8, so the dialog shows; 6 days 23 hours gives 6, so it
            // does not.
            val ask4NotificationsOnDate = sp.getString("ASK_4_NOTIFICATION_ON_DATE", null)
            val calendar = Calendar.getInstance()
            val now = calendar.time
            if (null != ask4NotificationsOnDate) {
                val dateOfLastNotification = dateFormat.parse(ask4NotificationsOnDate)
                val countDownTime = dateOfLastNotification.time
                val diffTime: Long = now.time - countDownTime
                val diffDays: Int = TimeUnit.DAYS.convert(diffTime, TimeUnit.MILLISECONDS).toInt()
                moreThanXDays = diffDays >= 7
            } else { //date is null
                moreThanXDays = true
                val nowString = dateFormat.format(now)
                // commit writes the date synchronously, before onCreate goes on.
                val sp = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                sp.edit().putString("ASK_4_NOTIFICATION_ON_DATE", nowString).commit()
            }
            if (moreThanXDays) {
                SafeAlertDialogBuilder(this)
                    .setTitle(" " + getString(R.string.turn_on_notifications_title))
                    .setMessage(getString(R.string.turn_on_notifications_message))
                    .setIcon(R.drawable.ic_warning)
                    .setPositiveButton(R.string.answer_ok, NotificationSettingsMainListener(0, this))
                    .setNegativeButton(R.string.answer_cancel, NotificationSettingsMainListener(1, this))
                    .show()
            }
        }
        // selectTab is then called directly for the item at defaultIndex, so that tab's fragment
        // is loaded and checked at startup.
        navigationView.setOnNavigationItemSelectedListener(this)
        // Set main screen
        selectTab(navigationView.menu.getItem(defaultIndex))
    }

    /**
     * In the pro flavor, the item at index 1 of menu_main is hidden. This relies on the pro entry
     * being the second item in that menu.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        if (AppFlavor.isPro) {
            val proMenuItem: MenuItem = menu.getItem(1)
            proMenuItem.isVisible = false
        }
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d(MainActivity::class.java.getSimpleName(), "onDestroy method called.")
    }

    /**
     * Each action clears CountDownView.enabled before opening its screen or dialog, and onResume
     * sets it again. super's result is returned in every case, including unknown items.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_pro -> {
                // Disable the counter updates
                CountDownView.enabled = false
                Log.e("CDT", "Update counter = false")
                val intent = Intent(baseContext, PurchaseActivity::class.java)
                intent.putExtra("Origin", "Main_PRO_Button")
                startActivity(intent)
            }

            R.id.action_settings -> {
                // Disable the counter updates
                CountDownView.enabled = false
                Log.e("CDT", "Update counter = false")
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            R.id.action_share -> {
                // Disable the counter updates
                CountDownView.enabled = false
                Log.e("CDT", "Update counter = false")
                // The share icon follows the dark-mode preference; when that preference is unset
                // or false, ic_share_black is used.
                SafeAlertDialogBuilder(this)
                    .setTitle(" " + this.getString(R.string.share))
                    .setCancelable(false)
                    .setMessage(this.getString(R.string.share_app_message))
                    .setIcon(if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.pref_dark_mode_id), false)) R.drawable.ic_share else R.drawable.ic_share_black)
                    .setPositiveButton(R.string.answer_ok, ShareAppListener(0, this))
                    .setNegativeButton(R.string.answer_cancel, ShareAppListener(1, this))
                    .show()
            }

            R.id.action_help -> {
                // Disable the counter updates
                CountDownView.enabled = false
                Log.e("CDT", "Update counter = false")
                startActivity(Intent(baseContext, HelpActivity::class.java))
            }

            else -> Log.e("MainActivity", "No menu item found")
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Runs when coming back from any of the screens above and turns the counter flag back on.
     * invalidateOptionsMenu makes onCreateOptionsMenu run again, so the pro item's visibility is
     * checked against AppFlavor.isPro once more.
     */
    override fun onResume() {
        super.onResume()
        //re-enable the counter
        CountDownView.enabled = true
        Log.e("CDT", "Update counter = " + CountDownView.enabled)
        invalidateOptionsMenu()
    }

    companion object {
        /**
         * Position of the bottom bar item selected when the activity is created.
         */
        const val defaultIndex: Int = 0

        /**
         * Used by the add button in both flavors; like the menu actions, it clears the counter
         * flag before starting StartActivity.
         */
        @JvmStatic
        fun launchStartActivity(activity: MainActivity) {
            // Disable the counter updates
            CountDownView.enabled = false
            Log.e("CDT", "Update counter = false")
            activity.startActivity(Intent(activity, StartActivity::class.java))
        }
    }
}
