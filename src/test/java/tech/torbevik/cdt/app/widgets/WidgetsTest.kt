/*
 * Robolectric tests for the four home-screen widget providers, driven through the shadow
 * AppWidgetManager held in the fields below. place() creates a widget and gives it provider info,
 * text() reads what its remote views rendered, send() hands an action straight to a fresh provider
 * instance, and select() opens the event selection screen for one widget id. Tests set up events
 * and shared preferences through TestSupport, then check rendered text, the keys
 * CDT_C_EVENT_W_<id>, WIDGET_n_ENABLED and WIDGET_UPDATE_MODE, scheduled alarms, pending job ids
 * and started activities or services. A widget shows the events that exist when it is placed or
 * redrawn, so events are added before place() or followed by a tick or an update job.
 */
package tech.torbevik.cdt.app.widgets

import android.app.Activity
import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlavor
import app.scheduling.WidgetUpdateScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowAppWidgetManager
import tech.torbevik.cdt.AppTest
import tech.torbevik.cdt.R
import tech.torbevik.cdt.TestSupport
import tech.torbevik.cdt.TestSupport.addEvent
import tech.torbevik.cdt.TestSupport.app
import tech.torbevik.cdt.TestSupport.inDays
import tech.torbevik.cdt.app.architecture.ui.SplashActivity
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget01
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget02
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget03
import tech.torbevik.cdt.app.architecture.ui.widgets.Widget04
import tech.torbevik.cdt.app.architecture.ui.widgets.WidgetEventSelectionActivity
import tech.torbevik.cdt.app.architecture.ui.widgets.WidgetUpdateModeSelectionActivity
import tech.torbevik.cdt.app.receivers.WidgetsUpdateReceiver
import tech.torbevik.cdt.app.services.WidgetUpdateBgWorkService
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService
import tech.torbevik.cdt.pendingJobIds
import tech.torbevik.cdt.runJob

/** The four home-screen widgets, their event selection, refresh and update-mode screen. */
class WidgetsTest : AppTest() {

    private val manager = AppWidgetManager.getInstance(app)
    /**
     * The shadow supplies createWidget and getViewFor, which every helper below relies on.
     */
    private val widgets: ShadowAppWidgetManager = shadowOf(manager)

    /**
     * Runs everything queued on the main looper, such as work posted to a main-thread Handler, so
     * its effects are visible before the next assertion.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun place(provider: Class<out android.appwidget.AppWidgetProvider>, layout: Int): Int {
        val id = widgets.createWidget(provider, layout)
        // The shadow keeps no provider info for a widget it creates; the selection screen reads it.
        val placed = (ShadowAppWidgetManager::class.java.getDeclaredField("widgetInfos").apply { isAccessible = true }
            .get(widgets) as Map<*, *>)[id]!!
        // Reaches into the private fields widgetInfos and info by name; if a Robolectric release
        // renames them, getDeclaredField throws NoSuchFieldException and every test that places a
        // widget fails.
        placed.javaClass.getDeclaredField("info").apply { isAccessible = true }
            .set(placed, AppWidgetProviderInfo().apply { this.provider = ComponentName(app, provider) })
        // Callers read the widget's views right after this returns, so pending work is drained
        // first.
        TestSupport.drain()
        return id
    }

    /**
     * Reads the rendered remote view for one widget; a view id missing from that layout gives a
     * NullPointerException rather than an empty string.
     */
    private fun text(widget: Int, view: Int) = widgets.getViewFor(widget).findViewById<TextView>(view).text.toString()

    private fun send(provider: Class<out android.appwidget.AppWidgetProvider>, action: String) {
        // Calls onReceive directly on a new instance built with the no-arg constructor, so no
        // broadcast or receiver registration is involved, and the explicit intent carries only the
        // action, no widget id.
        provider.getDeclaredConstructor().newInstance().onReceive(app, Intent(app, provider).setAction(action))
        idle()
        TestSupport.drain()
    }

    @Test
    fun widget01ShowsTheEventsInTurnAndOpensTheApp() {
        val empty = place(Widget01::class.java, R.layout.widget_widget01)
        // With no events the title shows "-" and the day count "XX".
        assertEquals("-", text(empty, R.id.lblTitle))
        assertEquals("XX", text(empty, R.id.lblDaysValue))

        addEvent("Exam", inDays(2, 1))
        addEvent("Trip", inDays(6, 1))
        val id = place(Widget01::class.java, R.layout.widget_widget01)
        assertEquals("Exam", text(id, R.id.lblTitle))
        // Widget 01 prints the day count unpadded ("2"), while the counter widgets below pad it to
        // two digits ("03", "08").
        assertEquals("2", text(id, R.id.lblDaysValue))
        send(Widget01::class.java, "NEXT_EVENT_CLICK")
        assertEquals("Trip", text(id, R.id.lblTitle))
        send(Widget01::class.java, "NEXT_EVENT_CLICK")
        // Two clicks on a two-event list wrap: Exam, Trip, then Exam again.
        assertEquals("Exam", text(id, R.id.lblTitle))

        send(Widget01::class.java, "OPEN_APP_CLICK")
        assertEquals(SplashActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }

    @Test
    fun widget01ShowsThePastEventsFinishDate() {
        // A negative day offset puts the event in the past, which switches the layout to its
        // finished-event section.
        addEvent("Concert", inDays(-3))
        val id = place(Widget01::class.java, R.layout.widget_widget01)
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById<View>(R.id.llPastEvent).visibility)
        assertTrue(text(id, R.id.lblFinishedEventValue).isNotEmpty())
    }

    @Test
    fun widget02ShowsTheCounterWithItsSeconds() {
        val empty = place(Widget02::class.java, R.layout.widget_widget02)
        // Without events the counter block is hidden entirely instead of showing placeholders.
        assertEquals(View.GONE, widgets.getViewFor(empty).findViewById<View>(R.id.llCounter).visibility)
        addEvent("Launch", inDays(3, 5))
        val id = place(Widget02::class.java, R.layout.widget_widget02)
        assertEquals("Launch", text(id, R.id.lblTitle))
        assertEquals("03", text(id, R.id.lblCounterDays))
        // Hours are accepted as 4 or 5 rather than one exact value.
        assertTrue(text(id, R.id.lblCounterHours).toInt() in 4..5)
        // The seconds are read as the index of the flipper's displayed child, so 0 to 59 is the
        // whole valid range.
        val seconds = widgets.getViewFor(id).findViewById<ViewFlipper>(R.id.vfCounterSeconds).displayedChild
        assertTrue(seconds in 0..59)
    }

    /** The text that the renderers leave in the layout's colour reads on the light and on the dark body. */
    @Test
    fun widgetTextReadsOnTheLightAndTheDarkBody() {
        addEvent("Night", inDays(2, 1))
        fun contrast(view: View, text: TextView): Double {
            // Samples one pixel of the background, so the background must be a BitmapDrawable or
            // the cast throws ClassCastException.
            val body = (view.background as BitmapDrawable).bitmap.getPixel(1, 1)
            val (light, dark) = listOf(Color.luminance(text.currentTextColor), Color.luminance(body)).sortedDescending()
            // The WCAG contrast ratio: sorting puts the lighter luminance first, so the result is
            // at least 1; white on black gives (1 + 0.05) / (0 + 0.05) = 21, and 4.5 is the WCAG
            // AA minimum for normal text.
            return (light + 0.05) / (dark + 0.05)
        }
        for (darkMode in listOf(false, true)) {
            // commit writes synchronously, so the widgets placed next are drawn in the chosen
            // mode.
            PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.pref_dark_mode_id), darkMode).commit()
            val w01 = widgets.getViewFor(place(Widget01::class.java, R.layout.widget_widget01))
            val w02 = widgets.getViewFor(place(Widget02::class.java, R.layout.widget_widget02))
            val seconds = w02.findViewById<ViewFlipper>(R.id.vfCounterSeconds).currentView as TextView
            for ((body, text) in listOf(w01.findViewById<View>(R.id.llDetails) to w01.findViewById<TextView>(R.id.lblDaysValue),
                    w02.findViewById<View>(R.id.llDetails) to w02.findViewById<TextView>(R.id.lblCounterDays),
                    w02.findViewById<View>(R.id.llDetails) to seconds,
                    w01.findViewById<View>(R.id.btnNext) to w01.findViewById<TextView>(R.id.btnNext))) {
                assertTrue("dark mode $darkMode", contrast(body, text) >= 4.5)
            }
        }
    }

    private fun select(widget: Int): WidgetEventSelectionActivity {
        val screen = Robolectric.buildActivity(WidgetEventSelectionActivity::class.java,
            Intent(app, WidgetEventSelectionActivity::class.java).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widget)).setup().get()
        TestSupport.drain()
        idle()
        return screen
    }

    @Test
    fun widget03KeepsTheEventChosenAtOnceWhenThereIsOne() {
        val eventId = addEvent("Only one", inDays(5, 1))
        val id = place(Widget03::class.java, R.layout.widget_widget03)
        val screen = select(id)
        // With a single event the screen chooses it without any input and returns RESULT_OK at
        // once.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(eventId, TestSupport.prefs().getInt("CDT_C_EVENT_W_$id", 0))
        assertTrue(TestSupport.prefs().getBoolean("WIDGET_3_ENABLED", false))
        // The stored choice only reaches the widget when the update job for widget 3 runs.
        runJob(WidgetUpdateJobIntentService::class.java, Intent("action.NOTIFICATION_WIDGET_3_UPDATE"))
        idle()
        assertEquals("Only one", text(id, R.id.lblTitle))
        assertEquals("5", text(id, R.id.lblDaysValue))
    }

    @Test
    fun widget04ListsTheEventsToChooseFromForPro() {
        AppFlavor.isPro = true
        addEvent("First", inDays(1, 1))
        val second = addEvent("Second", inDays(8, 1))
        val id = place(Widget04::class.java, R.layout.widget_widget04)
        val screen = select(id)
        val list = screen.findViewById<RecyclerView>(R.id.rvEventSelection)
        // A RecyclerView binds no view holders until it is measured and laid out; without these
        // calls findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 720, 1200)
        assertEquals(2, list.adapter!!.itemCount)
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        TestSupport.drain()
        // Position 1 holds "Second" here, so its event id is what gets stored for this widget.
        assertEquals(second, TestSupport.prefs().getInt("CDT_C_EVENT_W_$id", 0))
        runJob(WidgetUpdateJobIntentService::class.java, Intent("action.NOTIFICATION_WIDGET_4_UPDATE"))
        idle()
        assertEquals("Second", text(id, R.id.lblTitle))
        assertEquals("08", text(id, R.id.lblCounterDays))
    }

    @Test
    fun selectionClosesWithoutEventsAndAsksForProInTheFreeFlavour() {
        val id = place(Widget03::class.java, R.layout.widget_widget03)
        // With no events the selection screen finishes itself straight away.
        assertTrue(select(id).isFinishing)
        addEvent("A", inDays(1))
        addEvent("B", inDays(2))
        select(id)
        // Two events need a real choice, which the free flavour refuses with the pro-locked
        // dialog; one event, as in the widget 03 test above, needs none.
        assertEquals(app.getString(R.string.pro_feature_locked), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }

    @Test
    fun enabledWidgetIsRedrawnOnEachMinuteTickAndWhenTheScreenComesOn() {
        val id = place(Widget01::class.java, R.layout.widget_widget01)
        assertTrue(TestSupport.prefs().getBoolean("WIDGET_1_ENABLED", false))
        addEvent("Later", inDays(4, 1))
        app.sendBroadcast(Intent(Intent.ACTION_TIME_TICK))
        idle()
        TestSupport.drain()
        // The event was added after placement, so only the minute-tick redraw can show it.
        assertEquals("Later", text(id, R.id.lblTitle))

        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        idle()
        // Job id 1234 is the widget refresh job that the screen-on broadcast queues.
        assertTrue("the screen coming on refreshes the widgets", 1234 in pendingJobIds())
    }

    @Test
    fun alarmModeRearmsItselfAndServiceModeRunsTheService() {
        place(Widget01::class.java, R.layout.widget_widget01)
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // Clears the alarms that placement set, so the check below sees only the alarm the
        // receiver re-arms.
        alarms.scheduledAlarms.toList().forEach { (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it.operation) }
        WidgetsUpdateReceiver().onReceive(app, Intent("tech.torbevik.cdt.intent.action.WIDGETS_UPDATE"))
        assertTrue(1234 in pendingJobIds())
        assertTrue(alarms.scheduledAlarms.any { shadowOf(it.operation).savedIntent.component!!.className == WidgetsUpdateReceiver::class.java.name })

        // Mode 2 is the background-service mode chosen by radioWUBGSvc in the last test.
        TestSupport.prefs().edit().putInt("WIDGET_UPDATE_MODE", 2).commit()
        WidgetUpdateScheduler.updateWidgets(app)
        assertTrue(alarms.scheduledAlarms.none { shadowOf(it.operation).savedIntent.component?.className == WidgetsUpdateReceiver::class.java.name })
        val started = shadowOf(app).nextStartedService
        assertEquals(WidgetUpdateBgWorkService::class.java.name, started.component!!.className)
        // startCommand(0, 1) passes flags 0 and start id 1; the service must go to the foreground,
        // hence the notification check.
        val service = Robolectric.buildService(WidgetUpdateBgWorkService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun removingTheLastWidgetClearsItsEnabledFlag() {
        place(Widget02::class.java, R.layout.widget_widget02)
        assertTrue(TestSupport.prefs().getBoolean("WIDGET_2_ENABLED", false))
        // The system sends ACTION_APPWIDGET_DISABLED when the last widget of a provider is
        // removed.
        send(Widget02::class.java, AppWidgetManager.ACTION_APPWIDGET_DISABLED)
        assertFalse(TestSupport.prefs().getBoolean("WIDGET_2_ENABLED", true))

        TestSupport.prefs().edit().putBoolean("WIDGET_4_ENABLED", true).commit()
        // A flag left true for a provider with no placed widget is cleared by its own update job.
        runJob(WidgetUpdateJobIntentService::class.java, Intent("action.NOTIFICATION_WIDGET_4_UPDATE"))
        assertFalse("no widget 04 is placed", TestSupport.prefs().getBoolean("WIDGET_4_ENABLED", true))
    }

    @Test
    fun updateModeScreenStoresTheChosenModeAndTellsOfTheService() {
        val screen = Robolectric.buildActivity(WidgetUpdateModeSelectionActivity::class.java).setup().get()
        // Silent mode is the one preselected for a fresh install.
        assertTrue(screen.findViewById<RadioButton>(R.id.radioWUSilentMode).isChecked)
        screen.findViewById<RadioButton>(R.id.radioWUBGSvc).isChecked = true
        screen.findViewById<View>(R.id.btnCancel).performClick()
        // Cancel discards the radio choice; because the default passed is 1, an absent key also
        // passes.
        assertEquals(1, TestSupport.prefs().getInt("WIDGET_UPDATE_MODE", 1))

        val again = Robolectric.buildActivity(WidgetUpdateModeSelectionActivity::class.java).setup().get()
        again.findViewById<RadioButton>(R.id.radioWUBGSvc).isChecked = true
        again.findViewById<View>(R.id.btnOK).performClick()
        // OK stores the chosen mode, and the service mode additionally shows a notice dialog.
        assertEquals(2, TestSupport.prefs().getInt("WIDGET_UPDATE_MODE", 1))
        assertEquals(app.getString(R.string.lbl_widget_update_selection_msg_part06_notice),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
    }
}
