/*
 * Covers MainActivity: its active and past tabs, the add button's free-flavour limit, the menu,
 * the share and notification prompts, list rows, deleting by long press and by swipe, and the help
 * screen. open() drains background work before and after building the activity and then idles, so
 * stored events are loaded and bound before the checks. row() lays out the RecyclerView by hand so
 * that view holders exist. Dialog buttons go through clickDialogButton, which runs both the main
 * looper and the background work, so database changes, toasts and refreshed lists are visible
 * right after a click.
 */
package tech.torbevik.cdt.app.screens

import android.app.AlertDialog
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.ui.activeevents.ActiveEventsFragment
import app.ui.activeevents.PastEventsRefreshListener
import app.ui.activeevents.RefreshListener
import app.ui.activeevents.SwipeToDeleteCallback
import app.ui.activeevents.TabPastEventsFragment
import app.ui.events.list.ActiveEventsAdapter
import android.graphics.drawable.ColorDrawable
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.R
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.DetailActivity
import tech.torbevik.cdt.app.architecture.ui.HelpActivity
import tech.torbevik.cdt.app.architecture.ui.StartActivity
import tech.torbevik.cdt.app.architecture.ui.main.MainActivity
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import tech.torbevik.cdt.app.architecture.ui.settings.SettingsActivity

/** The main screen with its two event lists, its add button, menu and prompts. */
class MainScreenTest : AppTest() {

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * The first drain lets background work left by earlier steps finish before the activity reads
     * the database.
     */
    private fun open(): MainActivity {
        TestSupport.drain()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestSupport.drain()
        idle()
        return main
    }

    private fun MainActivity.list() = findViewById<RecyclerView>(R.id.rvResult)

    /**
     * Measuring and laying out the list in a 720 by 2000 box makes it create view holders; without
     * that, the lookup returns null and the !! throws. Position 0 holds the header row, so events
     * start at position 1.
     */
    private fun MainActivity.row(position: Int): View {
        list().measure(0, 0)
        list().layout(0, 0, 720, 2000)
        return list().findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Idles and then drains, so both the work the button posts and any background work it starts
     * finish before the caller checks.
     */
    private fun clickDialogButton(which: Int) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick()
        idle()
        TestSupport.drain()
    }

    @Test
    fun tabsSwitchAndTheMenuOpensEachScreen() {
        val main = open()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is ActiveEventsFragment)
        // Setting selectedItemId goes through the navigation listener, which replaces the fragment
        // in the container.
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nvPastEvents
        idle()
        assertTrue(main.supportFragmentManager.findFragmentById(R.id.container) is TabPastEventsFragment)

        // Each menu item must start its own screen; nextStartedActivity removes the intent it
        // returns, so each check sees only the intent of its own click.
        for ((item, screen) in listOf(R.id.action_pro to PurchaseActivity::class.java, R.id.action_settings to SettingsActivity::class.java,
                R.id.action_help to HelpActivity::class.java)) {
            shadowOf(main).clickMenuItem(item)
            assertEquals(screen.name, shadowOf(main).nextStartedActivity.component!!.className)
        }
    }

    @Test
    fun addButtonOpensTheNewEventScreenUpToThreeEventsInTheFreeFlavour() {
        // Two events are below the free limit, so the add button still opens the form.
        addEvent("One", inDays(1))
        addEvent("Two", inDays(2))
        val main = open()
        main.findViewById<View>(R.id.fabAdd).performClick()
        idle()
        assertEquals(StartActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)

        // Saving a third event opens nothing by itself. The next tap shows the max-events dialog
        // with the limit 3 and starts no activity.
        addEvent("Three", inDays(3))
        idle()
        assertNull("a saved event opens nothing by itself", shadowOf(main).nextStartedActivity)
        main.findViewById<View>(R.id.fabAdd).performClick()
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(app.getString(R.string.pro_feature_locked_max_events, 3), shadowOf(dialog).message)
        assertNull(shadowOf(main).nextStartedActivity)
        dialog.dismiss()
        // A fourth event that arrives after the dialog was dismissed must not bring the dialog
        // back.
        addEvent("Four", inDays(4))
        idle()
        assertFalse("the dialog does not come back by itself", ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun shareAsksFirstThenOffersTheShareText() {
        val main = open()
        // Share first asks through a dialog; its positive button starts a chooser that wraps an
        // intent carrying share_app_extra_text.
        shadowOf(main).clickMenuItem(R.id.action_share)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(app.getString(R.string.share_app_extra_text), share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun notificationsOffPromptShowsOnceThenAfterSevenDays() {
        // With notifications off, the first open shows the prompt. A second open shows nothing
        // until ASK_4_NOTIFICATION_ON_DATE is moved eight days back, after which it shows again.
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).setNotificationsEnabled(false)
        val main = open()
        assertEquals(app.getString(R.string.turn_on_notifications_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(main).nextStartedActivity.action)
        ShadowAlertDialog.reset()
        open()
        assertNull(ShadowAlertDialog.getLatestAlertDialog())
        TestSupport.prefs().edit().putString("ASK_4_NOTIFICATION_ON_DATE",
            java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", java.util.Locale.getDefault()).format(inDays(-8))).commit()
        open()
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog())
    }

    @Test
    fun activeListShowsEachEventAndOpensItsDetail() {
        val id = addEvent("Wedding", inDays(9, 2))
        val main = open()
        // Row 0 is the header titled lbl_active_events, and the event follows in row 1. Its
        // category colour is compared as a packed ARGB int.
        assertEquals(app.getString(R.string.lbl_active_events), main.row(0).findViewById<TextView>(R.id.lblTitle).text)
        val row = main.row(1)
        assertEquals("Wedding", row.findViewById<TextView>(R.id.lblTitle).text)
        assertEquals("9", row.findViewById<TextView>(R.id.lblDaysValue).text)
        assertTrue(row.findViewById<TextView>(R.id.cvCounter).text.startsWith("9d"))
        assertTrue(row.findViewById<TextView>(R.id.lblEndDate).text.isNotEmpty())
        assertEquals(0xFFFF5252.toInt(), (row.findViewById<View>(R.id.vCategoryColor).background as ColorDrawable).color)

        main.row(1).performClick()
        val detail = shadowOf(main).nextStartedActivity
        assertEquals(DetailActivity::class.java.name, detail.component!!.className)
        assertEquals(id, detail.getIntExtra("EventId", 0))
        // Builds DetailActivity from the same intent the row started. Running three seconds of
        // main-looper time must change the counter text, so the counter keeps updating.
        val counter = Robolectric.buildActivity(DetailActivity::class.java, detail).setup().get().findViewById<TextView>(R.id.cvCounter)
        TestSupport.drain()
        val shown = counter.text.toString()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3))
        assertNotEquals(shown, counter.text.toString())

        // Party is stored after the list was loaded and appears only after onRefresh. The header
        // entry has no event, hence mapNotNull.
        addEvent("Party", inDays(1))
        val active = main.supportFragmentManager.findFragmentById(R.id.container) as ActiveEventsFragment
        // The LiveData held before the refresh must lose its observers once the refresh replaces
        // it, and switching tabs must release the current one too.
        val replaced = active.viewModel.list
        RefreshListener(active).onRefresh()
        TestSupport.drain()
        assertEquals(setOf("Wedding", "Party"), (main.list().adapter as ActiveEventsAdapter).events.mapNotNull { it?.event?.title }.toSet())
        assertFalse("the list that a refresh replaces is no longer watched", replaced.hasObservers())
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nvPastEvents
        idle()
        assertFalse("a list of a tab that is gone is no longer watched", active.viewModel.list.hasObservers())
    }

    @Test
    fun pastListShowsFinishedEventsWithTheirDates() {
        addEvent("Ahead", inDays(4))
        addEvent("Concert", inDays(-4))
        val main = open()
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nvPastEvents
        TestSupport.drain()
        idle()
        // Two items: the header and Concert; the upcoming event Ahead is not listed here.
        assertEquals(2, main.list().adapter!!.itemCount)
        val row = main.row(1)
        assertEquals("Concert", row.findViewById<TextView>(R.id.lblTitle).text)
        assertTrue(row.findViewById<TextView>(R.id.lblStartDate).text.isNotEmpty())
        assertTrue(row.findViewById<TextView>(R.id.lblEndDate).text.isNotEmpty())
        val past = main.supportFragmentManager.findFragmentById(R.id.container) as TabPastEventsFragment
        val replaced = past.viewModel.events
        // The refresh replaces viewModel.events, and the old LiveData must have no observers left.
        PastEventsRefreshListener(past).onRefresh()
        assertFalse("the list that a refresh replaces is no longer watched", replaced.hasObservers())
    }

    @Test
    fun deleteAsksForConfirmationAndTheExtraCheckWhenSet() {
        val id = addEvent("Gone soon", inDays(2))
        // With the delete-confirmation preference on, the first confirm without ckConfirmation
        // ticked only shows the extra-check toast and keeps the event. Once it is ticked, the
        // event is deleted and the list is left with just its header.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_delete_confirmation_id), true).commit()
        val main = open()
        main.row(1).performLongClick()
        idle()
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertEquals(app.getString(R.string.DELETE_EVENT_EXTRA_CHECK_REQUIRED), ShadowToast.getTextOfLatestToast())
        assertNotNull(AppDatabase.getInstance(app)!!.dataDao().getById(id))

        ShadowAlertDialog.getLatestAlertDialog().findViewById<android.widget.CheckBox>(R.id.ckConfirmation).isChecked = true
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertNull(AppDatabase.getInstance(app)!!.dataDao().getById(id))
        assertEquals(app.getString(R.string.DELETE_EVENT_SUCCESSFULLY), ShadowToast.getTextOfLatestToast())
        assertEquals(1, main.list().adapter!!.itemCount)
    }

    @Test
    fun swipingAPastEventDeletesItWithoutTheExtraCheck() {
        val id = addEvent("Old", inDays(-1))
        val main = open()
        main.findViewById<BottomNavigationView>(R.id.navigationView).selectedItemId = R.id.nvPastEvents
        TestSupport.drain()
        idle()
        val fragment = main.supportFragmentManager.findFragmentById(R.id.container) as TabPastEventsFragment
        // Calls onSwiped directly with the holder at position 1, laying the list out first if that
        // holder does not exist yet. For a past event, the confirmation dialog has no extra-check
        // box.
        SwipeToDeleteCallback(fragment, main).onSwiped(main.list().findViewHolderForAdapterPosition(1)
            ?: run { main.row(1); main.list().findViewHolderForAdapterPosition(1)!! }, 0)
        idle()
        assertNull(ShadowAlertDialog.getLatestAlertDialog().findViewById<View>(R.id.ckConfirmation))
        clickDialogButton(AlertDialog.BUTTON_POSITIVE)
        assertNull(AppDatabase.getInstance(app)!!.dataDao().getById(id))
    }

    @Test
    fun helpScreenShowsTheHelpText() {
        // Gathers the text of every TextView in the window's view tree; help_text must be among
        // them.
        val help = Robolectric.buildActivity(HelpActivity::class.java).setup().get()
        assertNotNull(help.window.decorView.findViewById<View>(android.R.id.content))
        val texts = mutableListOf<CharSequence>()
        fun collect(v: View) { if (v is TextView) texts += v.text; if (v is android.view.ViewGroup) (0 until v.childCount).forEach { collect(v.getChildAt(it)) } }
        collect(help.window.decorView)
        assertTrue(app.getString(R.string.help_text) in texts.map { it.toString() })
    }
}
