/*
 * Keeps this home-screen widget drawn, records in shared preferences whether any instance is
 * placed, and logs lifecycle and click events to Firebase Analytics. Broadcasts enter through
 * onReceive, whose super call routes standard actions to onUpdate, onEnabled and onDisabled before
 * the action switch runs. Every redraw goes through updateWidget, which wraps one id in a
 * Widget03Updater for drawWidget. The preference flag and the scheduler call run on
 * BackgroundExecutor, but analytics logging runs on the receiving thread. Analytics is skipped
 * whenever the system setting "firebase.test.lab" reads exactly "true".
 */
package tech.torbevik.cdt.app.architecture.ui.widgets

import app.widget.drawWidget
import app.widget.Widget03Updater
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import app.concurrent.BackgroundExecutor
import app.scheduling.WidgetUpdateScheduler
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

/**
 * Implementation of App Widget functionality.
 */
class Widget03 : AppWidgetProvider() {
    /**
     * Redraws each id with the default inBackground of false; an empty id array draws nothing.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetId)
        }
    }

    /**
     * Runs when the first instance of this widget is placed; the preference write and scheduler
     * call are queued off the receiving thread, while the analytics event below is logged right
     * away.
     */
    override fun onEnabled(context: Context) {
        Log.e("Widget03", "WIDGET3 onEnabled  called.")
        BackgroundExecutor.runInBackground(EnableAction(context))
        try {
            // Settings.System.getString returns null when the key is absent, and null != "true",
            // so events are logged unless the value is exactly "true"; any exception from the
            // settings read or analytics is printed and swallowed so the handler still returns
            // normally.
            if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString("term", "e:onEnabled")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDisabled(context: Context) {
        Log.e("Widget03", "WIDGET3 onDisabled called.")
        // Only clears the flag; unlike EnableAction, nothing is rescheduled here.
        BackgroundExecutor.runInBackground(DisableAction(context))
        try {
            if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString("term", "e:onDisabled")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A function object so it can be handed to BackgroundExecutor.runInBackground; commit writes
     * synchronously, so the flag is stored before updateWidgets is called.
     */
    private class EnableAction(private val context: Context) : () -> Unit {
        override fun invoke() {
            val settings = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val edit = settings.edit()
            edit.putBoolean("WIDGET_3_ENABLED", true)
            edit.commit()

            // Despite its name, this is the context given to onEnabled itself, not
            // Context.applicationContext.
            val applicationContext = context
            WidgetUpdateScheduler.updateWidgets(applicationContext, true)
        }
    }

    private class DisableAction(private val context: Context) : () -> Unit {
        override fun invoke() {
            val settings = context.getSharedPreferences("CDT_PREFS",
                    Context.MODE_PRIVATE)

            val edit = settings.edit()
            edit.putBoolean("WIDGET_3_ENABLED", false)
            edit.commit()
        }
    }

    /**
     * super.onReceive first dispatches to onUpdate, onEnabled and onDisabled; the when below then
     * handles the app's own actions, and any other action only resolves ids.
     */
    override fun onReceive(context: Context, intent: Intent) {
        super.onReceive(context, intent)
        // Ids come from an integer ArrayList under EXTRA_APPWIDGET_IDS when present; otherwise
        // every id bound to this provider is used. For example, with no extras and placed widgets
        // 5, 7 and 9, the list becomes [5, 7, 9]. An empty id array from the manager yields an
        // empty list, so the redraw loops do nothing.
        var appWidgetIds: ArrayList<Int>? = null
        val extras = intent.extras
        if (extras != null) {
            if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                appWidgetIds = intent.getIntegerArrayListExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            }
        }

        if (appWidgetIds == null) {
            val widgetManager = AppWidgetManager.getInstance(context)
            val thisWidget = ComponentName(context, Widget03::class.java)
            val idsArray = widgetManager.getAppWidgetIds(thisWidget)
            if (idsArray != null) {
                appWidgetIds = ArrayList<Int>()
                idsArray.toCollection(appWidgetIds!!)
            }
        }

        // With a null action only super.onReceive's handling applies.
        if (intent.action != null) {
            when (intent.action) {

                // The only path that passes inBackground = true to drawWidget; every resolved id
                // is redrawn.
                Intent.ACTION_TIME_TICK -> {
                    Log.e("Widget03", "Widget03 action ACTION_AUTO_UPDATE fired.")

                    if (appWidgetIds != null) {
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        for (appWidgetId in appWidgetIds) {
                            updateWidget(context, appWidgetManager, appWidgetId, true)
                        }
                    }
                }

                "OPEN_APP_CLICK" -> {
                    // Logs the click, then starts SplashActivity. FLAG_ACTIVITY_NEW_TASK is
                    // required because a receiver context is not an activity, and
                    // FLAG_ACTIVITY_CLEAR_TASK clears the existing task so the app opens at the
                    // splash screen.
                    Log.e("Widget03", "Widget03 action DEF_OPEN_APP_CLICK fired.")
                    try {
                        if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                            val bundle = Bundle()
                            bundle.putString("term", "e:OPEN_APP_CLICK")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    val startApp = Intent(context, SplashActivity::class.java)
                    startApp.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    context.startActivity(startApp)
                }

                // This branch and the deleted, disabled, enabled and options-changed branches
                // below only log an analytics event and never redraw.
                AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                    Log.d("Widget03", "Widget03 action DEF_APPWIDGET_CONFIGURE fired.")
                    try {
                        if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                            val bundle = Bundle()
                            bundle.putString("term", "e:APPWIDGET_CONFIGURE")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // super.onReceive has already passed this action to onUpdate, so each id is drawn
                // there and may be drawn again here from the resolved list.
                AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                    Log.e("Widget03", "Widget03 action DEF_APPWIDGET_UPDATE fired.")

                    if (appWidgetIds != null) {
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        for (appWidgetId in appWidgetIds) {
                            updateWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                }

                AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                    Log.d("Widget03", "Widget03 action DEF_APPWIDGET_DELETED fired.")
                    try {
                        if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                            val bundle = Bundle()
                            bundle.putString("term", "e:APPWIDGET_DELETED")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }

                // The same broadcast already reached onDisabled through super, which logs its own
                // "e:onDisabled" event, so one disable produces two events.
                AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                    Log.d("Widget03", "Widget03 action DEF_APPWIDGET_DISABLED fired.")
                    try {
                        if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                            val bundle = Bundle()
                            bundle.putString("term", "e:APPWIDGET_DISABLED")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // As with disable, onEnabled has already logged "e:onEnabled" via super, so
                // enabling records two events.
                AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                    Log.d("Widget03", "Widget03 action DEF_APPWIDGET_ENABLED fired.")
                    try {
                        if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                            val bundle = Bundle()
                            bundle.putString("term", "e:APPWIDGET_ENABLED")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                // No redraw follows a size or options change; the widget keeps its last layout
                // until the next update or tick.
                AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                    Log.d("Widget03", "Widget03 action DEF_APPWIDGET_UPDATE_OPTIONS fired.")
                    try {
                        if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                            val bundle = Bundle()
                            bundle.putString("term", "e:APPWIDGET_UPDATE_OPTIONS")
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")

                            FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * Creates a fresh Widget03Updater for every id and call. onUpdate and the update branch use
     * the default false; only the time-tick branch passes true.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, inBackground: Boolean = false) =
        drawWidget(Widget03Updater(context, appWidgetId, appWidgetManager), inBackground)

}
