/*
 * Widget configuration screen that lets the user pick which event a widget instance shows and
 * stores that choice per widget id. onCreate starts with a cancelled result, reads the widget id
 * from the launching intent and begins observing the view model's event list. onResume either
 * reloads and shows the list for pro builds or shows a locked-feature dialog. handleEventList
 * decides from the list size whether to pick the event automatically, show a selectable list or
 * close. saveEventSelection persists the event id, marks the widget type enabled, sets RESULT_OK
 * and queues a widget refresh before closing.
 */
package tech.torbevik.cdt.app.architecture.ui.widgets

import android.app.AlertDialog
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.View
import android.widget.RemoteViews
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.config.AppFlavor
import app.ui.dialog.SafeAlertDialogBuilder
import app.notification.db.entity.Event
import app.notification.db.entity.detail.EventDetail
import app.ui.event.selection.EventSelectionAdapter
import app.widget.EventClickHandler
import app.widget.EventListObserver
import app.widget.EventSelectionObserver
import app.ui.viewmodel.EventsViewModel as WidgetEventSelectionViewModel
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService
import app.ui.dialog.ProPackWidgetListener

/**
 * Configuration screen used to select the event shown on a widget.
 */
class WidgetEventSelectionActivity : AppCompatActivity() {

    /**
     * Id of the widget being configured; stays INVALID_APPWIDGET_ID unless the launching intent
     * supplies one, and it also forms the preference key in saveEventSelection.
     */
    var appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID
    lateinit var widgetEventSelectionViewModel: WidgetEventSelectionViewModel
    /**
     * Kept so onResume can dismiss it for pro builds and avoid building a second copy while one is
     * showing.
     */
    var proFeatureDialog: AlertDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set the result to CANCELED.  This will cause the widget host to cancel
        // out of the widget placement if the user presses the back button.
        setResult(RESULT_CANCELED)
        setContentView(R.layout.activity_widget_event_selection)

        val settings = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // Falls back to "Unknown" when no name is stored; the value is sent as the analytics TERM
        // below.
        val userName = settings.getString("USER_NAME", "Unknown")!!

        try {
            val testLabSetting = Settings.System.getString(contentResolver, "firebase.test.lab")
            if ("true" != testLabSetting) {
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.TERM, userName)
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "OPENED_Widget_EventSelection")
                FirebaseAnalytics.getInstance(this).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        val intent = intent
        val extras = intent.extras
        if (extras != null) {
            // Absent extras or a missing key both leave the id invalid, which the check below
            // turns into an immediate finish with the cancelled result.
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID)
        }

        // If they gave us an intent without the widget id, just bail.
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        widgetEventSelectionViewModel = ViewModelProvider(this).get(WidgetEventSelectionViewModel::class.java)

        val recyclerView = findViewById<RecyclerView>(R.id.rvEventSelection)
        recyclerView.visibility = View.GONE // shown again in onResume for pro users

        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Observes the list from creation; onResume later replaces events with a fresh repository
        // query and attaches an EventListObserver to it.
        widgetEventSelectionViewModel.events.observe(this, EventSelectionObserver(this))
    }

    companion object {

        const val DEFAULT_VALUE = 0

        @JvmStatic
        fun handleEventList(activity: WidgetEventSelectionActivity, events: List<EventDetail>) {
            if (events.isNotEmpty()) {
                if (events.size == 1) {
                    // We have only one event so save this event.
                    activity.saveEventSelection(activity, events[0].event)
                    Log.v("WidgetGSActivity", "Only one goal. It will be selected automatically!")
                } else {
                    val rvEventSelection = activity.findViewById<RecyclerView>(R.id.rvEventSelection)
                    rvEventSelection.layoutManager = LinearLayoutManager(rvEventSelection.context)
                    rvEventSelection.adapter = EventSelectionAdapter(events,
                            activity,
                            EventClickHandler(rvEventSelection, activity, events))
                }
            } else {
                // We have no events to show.
                Log.v("WidgetGSActivity", "No events found to show on widget event selection screen")
                activity.finish()
            }
        }
    }

    /**
     * Saves the selected event for this widget and updates the widget.
     */
    fun saveEventSelection(context: Context, event: Event) {
        val preferences = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)

        // One key per widget instance, e.g. widget id 42 gives "CDT_C_EVENT_W_42", holding the
        // chosen event's id; commit writes it before the widget is refreshed.
        val user_event_id_key = "CDT_C_EVENT_W_" + appWidgetId
        val edit = preferences.edit()
        edit.putInt(user_event_id_key, event.id)
        edit.commit()

        Log.d("WidgetGSActivity", "EventId #" + event.id + " selected to widget #" + appWidgetId + ".")

        val manager = AppWidgetManager.getInstance(context)
        // The provider class name decides which enable flag is set and which layout is pushed; for
        // any other provider only the event id and the result are written.
        if (manager.getAppWidgetInfo(appWidgetId).provider.className == Widget03::class.java.name) {
            val views = RemoteViews(context.packageName, R.layout.widget_widget03)
            val settings = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putBoolean("WIDGET_3_ENABLED", true)
            editor.commit()

            // Pushes the unfilled widget_widget03 layout to the host right away.
            manager.updateAppWidget(appWidgetId, views)
        } else if (manager.getAppWidgetInfo(appWidgetId).provider.className ==
                Widget04::class.java.name) {
            val views = RemoteViews(context.packageName, R.layout.widget_widget04)
            val settings = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putBoolean("WIDGET_4_ENABLED", true)
            editor.commit()

            manager.updateAppWidget(appWidgetId, views)
        }

        val result = Intent()
        // The host reads the widget id from this result; a RESULT_OK with the id confirms the
        // placement, while a cancelled result makes the host drop the new widget.
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
        setResult(RESULT_OK, result)

        // Update the widget with the new selection
        WidgetUpdateJobIntentService.enqueueEnabledWidgets(this)

        // Finishing after setResult means the OK result, not the initial CANCELED one, is
        // delivered to the host.
        finish()
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the branch is re-evaluated each time the screen returns to
        // the foreground.
        if (AppFlavor.isPro) {
            if (proFeatureDialog != null) {
                proFeatureDialog!!.dismiss()
            }

            // Replaces the LiveData with a new repository query and observes it with
            // EventListObserver; the observer added in onCreate stays attached to the earlier
            // LiveData.
            widgetEventSelectionViewModel.events = widgetEventSelectionViewModel.repository.getEvents()
            widgetEventSelectionViewModel.events.observe(this, EventListObserver(this))

            val recyclerView = findViewById<RecyclerView>(R.id.rvEventSelection)
            recyclerView.visibility = View.VISIBLE
        } else {
            // A new dialog is built only when none exists or the previous one is not showing, so
            // repeated resumes never stack dialogs.
            if (proFeatureDialog == null || proFeatureDialog?.isShowing != true) {
                // Not cancelable, so the dialog closes only through one of its two buttons, each
                // given a ProPackWidgetListener with its own code, 0 or 1.
                proFeatureDialog = SafeAlertDialogBuilder(this@WidgetEventSelectionActivity)
                        .setTitle(" " + getString(R.string.get_pro))
                        .setCancelable(false)
                        .setMessage(getString(R.string.pro_feature_locked))
                        .setIcon(R.drawable.ic_padlock)
                        .setPositiveButton(R.string.btn_know_more,
                                ProPackWidgetListener(0, this))
                        .setNegativeButton(R.string.answer_later,
                                ProPackWidgetListener(1, this))
                        .show()
            }
        }


    }

}
