/*
 * Keeps a home-screen app widget drawn and tracks its state. Update requests and time ticks redraw
 * every affected widget id through drawWidget. Enabling or disabling the widget records a flag in
 * the "CDT_PREFS" preferences. Two custom actions, sent back to this provider by PendingIntents
 * from createBroadcastIntent, either open SplashActivity or move the widget to the next event and
 * store that position through PrefsManager. Nearly every lifecycle action also logs a Firebase
 * Analytics event, except when the device reports it is running in Firebase Test Lab.
 */
package tech.torbevik.cdt.app.architecture.ui.widgets

import app.widget.drawWidget
import app.widget.WidgetUpdater
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import app.prefs.PrefsManager
import app.scheduling.WidgetUpdateScheduler
import app.concurrent.BackgroundExecutor
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Calendar
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

/**
 * Widget provider whose onReceive handles both the standard widget broadcasts and the custom click
 * actions; all drawing goes through updateAppWidget.
 */
class Widget01 : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        // Draws each id the system passes; an empty array draws nothing.
        appWidgetIds.forEach {
            updateAppWidget(
                context = context,
                appWidgetManager = appWidgetManager,
                appWidgetId = it
            )
        }
    }

    override fun onEnabled(context: Context) {
        Log.e("Widget01", "WIDGET onEnabled  called.")
        // The preference write runs off the calling thread, so the blocking commit() does not hold
        // up the broadcast callback.
        BackgroundExecutor.runInBackground {
            val prefsData: SharedPreferences = context.getSharedPreferences(
                "CDT_PREFS",
                Context.MODE_PRIVATE
            )
            val edit = prefsData.edit()
            edit.putBoolean("WIDGET_1_ENABLED", true)
            // commit() finishes the write before the scheduler call below, so the flag is already
            // stored when scheduling starts.
            edit.commit()

            // The scheduler is only started here, from the enable path; onDisabled clears the flag
            // but makes no matching scheduler call.
            WidgetUpdateScheduler.updateWidgets(context, true)
        }

        try {
            // Firebase Test Lab sets this system setting to "true" on its devices; a missing
            // setting reads as null.
            val testLabSetting: String? = Settings.System.getString(
                context.contentResolver,
                "firebase.test.lab"
            )
            // The comparison is written with the literal first, so a null setting counts as "not
            // in Test Lab" and the event is logged.
            if ("true" != testLabSetting) {
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.TERM, "e:onEnabled")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onDisabled(context: Context) {
        Log.e("Widget01", "WIDGET onDisabled called.")
        // Same background commit as onEnabled, but it stores false, so later readers of
        // WIDGET_1_ENABLED see the widget as gone.
        BackgroundExecutor.runInBackground {
            val prefsData: SharedPreferences = context.getSharedPreferences(
                "CDT_PREFS",
                Context.MODE_PRIVATE
            )
            val edit = prefsData.edit()
            edit.putBoolean("WIDGET_1_ENABLED", false)
            edit.commit()
        }

        try {
            val testLabSetting: String? = Settings.System.getString(
                context.contentResolver,
                "firebase.test.lab"
            )
            if ("true" != testLabSetting) {
                val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                val bundle = Bundle()
                bundle.putString(FirebaseAnalytics.Param.TERM, "e:onDisabled")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // For the standard widget actions, the base class dispatches to onUpdate, onEnabled and
        // onDisabled first, so the when-branches below run after those callbacks.
        super.onReceive(context, intent)
        var widgetIds: ArrayList<Int>? = null
        // widgetIds stays null unless the intent carries this extra and it can be read as an
        // integer ArrayList.
        if (intent.extras != null && intent.extras?.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS) == true) {
            widgetIds = intent.getIntegerArrayListExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        }
        // Fall back to every widget of this provider when the intent carries no id list
        if (widgetIds == null) {
            val cAppWidget = ComponentName(context, Widget01::class.java)
            val appWidgetManager = AppWidgetManager.getInstance(context)
            val ids = appWidgetManager.getAppWidgetIds(cAppWidget)
            // getAppWidgetIds can return an empty array, which gives an empty list, so later loops
            // draw nothing rather than falling back again.
            if (ids != null) {
                widgetIds = ArrayList()
                ids.toCollection(widgetIds)
            }
        }

        // Every branch logs analytics except ACTION_APPWIDGET_UPDATE and ACTION_TIME_TICK; those
        // two only redraw. Unknown actions are ignored.
        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                Log.d("Widget01", "Widget01 action DEF_APPWIDGET_ENABLED fired.")
                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_ENABLED")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                Log.d("Widget01", "Widget01 action DEF_APPWIDGET_DISABLED fired.")
                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_DISABLED")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.e("Widget01", "Widget01 action DEF_APPWIDGET_UPDATE fired.")
                // The receiver is the manager only when widgetIds is non-null, otherwise null; the
                // inner this?.let skips drawing in that case.
                with(widgetIds?.let { AppWidgetManager.getInstance(context) }) {
                    widgetIds?.forEach {
                        this?.let { it1 ->
                            updateAppWidget(
                                context = context,
                                appWidgetManager = it1,
                                appWidgetId = it
                            )
                        }
                    }
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                Log.d("Widget01", "Widget01 action DEF_APPWIDGET_UPDATE_OPTIONS fired.")

                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_UPDATE_OPTIONS")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                Log.d("Widget01", "Widget01 action DEF_APPWIDGET_CONFIGURE fired.")

                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_CONFIGURE")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                Log.d("Widget01", "Widget01 action DEF_APPWIDGET_DELETED fired.")
                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_DELETED")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
            Intent.ACTION_TIME_TICK -> {
                Log.e("Widget01", "Widget01 action ACTION_AUTO_UPDATE fired.")
                // Same null-guarded loop as the update branch, but it passes inBackground = true
                // to drawWidget.
                with(widgetIds?.let { AppWidgetManager.getInstance(context) }) {
                    widgetIds?.forEach {
                        this?.let { it1 ->
                            updateAppWidget(
                                context,
                                it1,
                                it,
                                true
                            )
                        }
                    }
                }
            }
            "OPEN_APP_CLICK" -> {
                Log.e("Widget01", "Widget01 action DEF_OPEN_APP_CLICK fired.")

                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:OPEN_APP_CLICK")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                // NEW_TASK is needed to start an activity from a receiver context; CLEAR_TASK
                // removes any existing task, so SplashActivity starts as its root.
                val launchIntent = Intent(context, SplashActivity::class.java).apply {
                    flags =
                        Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                }
                context.startActivity(launchIntent)
            }
            "NEXT_EVENT_CLICK" -> {
                Log.e("Widget01", "Widget01 action DEF_NEXT_EVENT_CLICK fired.")

                try {
                    val testLabSetting: String? = Settings.System.getString(
                        context.contentResolver,
                        "firebase.test.lab"
                    )
                    if ("true" != testLabSetting) {
                        val mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
                        val bundle = Bundle()
                        bundle.putString(FirebaseAnalytics.Param.TERM, "e:NEXT_EVENT_CLICK")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                // The database and preference work runs on a background thread; the redraw at the
                // end stays inside this same task.
                BackgroundExecutor.runInBackground {
                    val prefs = PrefsManager()
                    // The !! means a null database instance throws inside the background task and
                    // nothing below it runs.
                    val db = AppDatabase.getInstance(context)!!

                    // The stored value is the widget's position in the event sequence; -1 is the
                    // default when nothing has been stored yet.
                    var nextEvent = prefs.getIntForKey(
                        context,
                        PrefsManager.PrefKey.CURRENT_EVENT_WIDGET_01,
                        -1
                    )
                    // Advances the position. For example, an unset value (-1) becomes 0, and a
                    // stored 2 becomes 3.
                    nextEvent = when {
                        nextEvent == -1 -> 0
                        else -> ++nextEvent
                    }

                    // Wrap around to the first event when there is none at the next position
                    var cnt = db.dataDao().countByIdAndDate(nextEvent, Calendar.getInstance().time)
                    // A null result at the advanced position resets the position to 0 and
                    // re-queries by date alone. For example, if position 3 yields null but the
                    // date query yields 7, position 0 and value 7 are stored.
                    if (cnt == null) {
                        cnt = db.dataDao().countByDate(Calendar.getInstance().time)
                        nextEvent = 0
                    }

                    when {
                        // Both keys are written together, so the position and its looked-up value
                        // always come from the same pass.
                        cnt != null -> {
                            prefs.putIntForKey(
                                context,
                                PrefsManager.PrefKey.CURRENT_EVENT_WIDGET_01,
                                nextEvent
                            )
                            prefs.putIntForKey(
                                context,
                                PrefsManager.PrefKey.CURRENT_EVENT_ID_WIDGET_01,
                                cnt
                            )
                        }
                        else -> {
                            // When both queries return null, the position goes back to the -1
                            // sentinel, so the next click starts again from 0.
                            prefs.putIntForKey(
                                context,
                                PrefsManager.PrefKey.CURRENT_EVENT_WIDGET_01,
                                -1
                            )
                            prefs.putIntForKey(
                                context,
                                PrefsManager.PrefKey.CURRENT_EVENT_ID_WIDGET_01,
                                0
                            )
                        }
                    }

                    // The redraw runs only after both keys are stored, so anything drawWidget
                    // reads from them during this redraw sees the new values.
                    with(widgetIds?.let { AppWidgetManager.getInstance(context) }) {
                        widgetIds?.forEach {
                            this?.let { it1 ->
                                updateAppWidget(
                                    context,
                                    it1,
                                    it
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Wraps one widget id in a new WidgetUpdater for each call. inBackground defaults to false;
     * only the ACTION_TIME_TICK branch passes true.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, inBackground: Boolean = false) =
        drawWidget(WidgetUpdater(context, appWidgetManager, appWidgetId), inBackground)

    companion object {
        // Builds the PendingIntent for widget clicks: an explicit broadcast to this provider
        // carrying the given action, which onReceive matches against "OPEN_APP_CLICK" and
        // "NEXT_EVENT_CLICK".
        @JvmStatic
        fun createBroadcastIntent(context: Context, action: String): PendingIntent {
            val broadcastIntent = Intent(context, Widget01::class.java)
            broadcastIntent.action = action
            // Request code and flags are both 0, so the action string is what tells two of these
            // PendingIntents apart; the same action returns a matching PendingIntent.
            return PendingIntent.getBroadcast(context, 0, broadcastIntent, 0)
        }
    }
}
