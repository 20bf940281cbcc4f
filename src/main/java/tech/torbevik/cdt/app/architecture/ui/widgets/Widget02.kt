/*
 * Home-screen widget provider that tracks whether the widget is placed, redraws its instances and
 * handles two tap actions. onEnabled and onDisabled set the WIDGET_2_ENABLED flag in CDT_PREFS on
 * a background thread, and onEnabled also asks WidgetUpdateScheduler to update widgets. onReceive
 * lets the base class dispatch the standard broadcasts first, then works out which widget ids to
 * act on and branches on the intent action. The update branches redraw through updateAppWidget,
 * NEXT_EVENT_CLICK moves a stored event index forward using database counts before redrawing, and
 * OPEN_APP_CLICK launches SplashActivity. Every branch except the two update branches also logs an
 * analytics event, unless the device reports that it is a Firebase Test Lab device.
 */
package tech.torbevik.cdt.app.architecture.ui.widgets

import app.widget.drawWidget
import app.widget.Widget02Updater
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import app.concurrent.BackgroundExecutor
import app.prefs.PrefsManager
import app.scheduling.WidgetUpdateScheduler
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.app.architecture.model.room.AppDatabase
import tech.torbevik.cdt.app.architecture.ui.SplashActivity
import java.util.ArrayList
import java.util.Calendar

class Widget02 : AppWidgetProvider() {
    /**
     * The framework calls this when the first instance of this provider is added. The preference
     * write and the scheduler call run on the background executor, while the analytics event is
     * logged on the calling thread.
     */
    override fun onEnabled(context: Context) {
        Log.e(TAG, "WIDGET2 onEnabled  called.")
        BackgroundExecutor.runInBackground {
            val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            // commit writes synchronously, so the flag is stored before updateWidgets runs on the
            // same background thread, and code reading WIDGET_2_ENABLED after that point sees
            // true.
            with(prefs.edit()){
                putBoolean("WIDGET_2_ENABLED", true)
                commit()
            }
            WidgetUpdateScheduler.updateWidgets(context, true)
        }
        try {
            // This setting reads "true" on Firebase Test Lab devices, so test runs are kept out of
            // analytics. Any exception in this block is printed and swallowed, and the callback
            // still returns normally.
            if ("true" != Settings.System.getString(context.contentResolver, "firebase.test.lab")) {
                val bundle = Bundle()
                bundle.putString("term", "e:onEnabled")
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                FirebaseAnalytics.getInstance(context).logEvent(
                    FirebaseAnalytics.Event.VIEW_ITEM,
                    bundle
                )
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }
    }

    /**
     * The framework calls this when the last instance is removed. Here only the flag is cleared to
     * false; no scheduler call is made.
     */
    override fun onDisabled(context: Context) {
        Log.e(TAG, "WIDGET2 onDisabled called.")
        BackgroundExecutor.runInBackground {
            val prefs = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            with(prefs.edit()){
                putBoolean("WIDGET_2_ENABLED", false)
                commit()
            }
        }
        try {
            if("true" != Settings.System.getString(
                    context.contentResolver,
                    "firebase.test.lab"
                )
            ){
                val bundle = Bundle()
                bundle.putString("term", "e:onDisabled");
                bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event");
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
            }
        } catch (err: Exception) {
            err.printStackTrace()
        }

    }

    /**
     * Each id is redrawn with inBackground left false. An empty array draws nothing.
     */
    override fun onUpdate(
        context: Context, appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (appWidgetId in appWidgetIds) {
            updateAppWidget(context, appWidgetManager, appWidgetId)
        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The base class dispatches the standard widget actions to onUpdate, onEnabled,
        // onDisabled, onDeleted and onAppWidgetOptionsChanged first, so the matching branches
        // below run in addition to those callbacks.
        super.onReceive(context, intent)
        var tempAppWidgetIds: ArrayList<Int>? = null
        // The ids are read from the extra as an integer list. If the key is missing or the list
        // comes back null, the fallback below is used.
        if (intent.extras != null && intent.extras!!.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
            tempAppWidgetIds = intent.getIntegerArrayListExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
        }
        // Fallback: every instance of this provider currently placed. If this is also null, the id
        // list stays null and the drawing branches skip their loops.
        if (tempAppWidgetIds == null) {
            val appWidget = AppWidgetManager.getInstance(context)
            val appWidgetIds = appWidget.getAppWidgetIds(ComponentName(context, Widget02::class.java))
            if (appWidgetIds != null) {
                val newAppWidgetIds: ArrayList<Int> = ArrayList()
                appWidgetIds.toCollection(newAppWidgetIds)
                tempAppWidgetIds = newAppWidgetIds
            }
        }
        // A read-only copy of the resolved id list is kept because the NEXT_EVENT_CLICK background
        // task captures it.
        val appWidgetIds: ArrayList<Int>? = tempAppWidgetIds
        when(intent.action){
            // This is the only path that passes inBackground = true to updateAppWidget.
            ACTION_AUTO_UPDATE -> {
                Log.d(TAG, "Widget02 action ACTION_AUTO_UPDATE fired.")
                if (appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId, true)
                    }
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                Log.d(TAG, "Widget02 action DEF_APPWIDGET_ENABLED fired.")
                try {
                    if("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ){
                        val bundle = Bundle()
                        bundle.putString("term", "e:APPWIDGET_ENABLED")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                Log.d(TAG, "Widget02 action DEF_APPWIDGET_DISABLED fired.")
                try {
                    if("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ){
                        val bundle = Bundle()
                        bundle.putString("term", "e:APPWIDGET_DISABLED")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                Log.d(TAG, "Widget02 action DEF_APPWIDGET_DELETED fired.")
                try {
                    if("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ){
                        val bundle = Bundle()
                        bundle.putString("term", "e:APPWIDGET_DELETED")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
            }
            // This branch redraws the same ids as onUpdate would. When the extra was unreadable,
            // these are all placed instances.
            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d(TAG, "Widget02 action DEF_APPWIDGET_UPDATE fired.")
                if(appWidgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    for (appWidgetId in appWidgetIds) {
                        updateAppWidget(context, appWidgetManager, appWidgetId)
                    }
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                Log.d(TAG, "Widget02 action DEF_APPWIDGET_CONFIGURE fired.")
                try {
                    if ("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ) {
                        val bundle = Bundle()
                        bundle.putString("term", "e:APPWIDGET_CONFIGURE")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(
                            FirebaseAnalytics.Event.VIEW_ITEM,
                            bundle
                        )
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
            }
            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                Log.d(TAG, "Widget02 action DEF_APPWIDGET_UPDATE_OPTIONS fired.")
                try {
                    if("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ){
                        val bundle = Bundle()
                        bundle.putString("term", "e:APPWIDGET_UPDATE_OPTIONS")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
            }
            NEXT_EVENT_CLICK -> {
                Log.d(TAG, "Widget02 action DEF_NEXT_EVENT_CLICK fired.")
                try {
                    if("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ){
                        val bundle = Bundle()
                        bundle.putString("term", "e:NEXT_EVENT_CLICK")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }

                // The database queries, preference writes and redraw all run in sequence on the
                // background executor, off the broadcast thread.
                BackgroundExecutor.runInBackground {
                    //Handle appWidget onClick
                    val prefI = PrefsManager()

                    // The !! throws if no database instance is returned, which ends the task
                    // before any preference is changed.
                    val db = AppDatabase.getInstance(context)!!

                    val key = PrefsManager.PrefKey.CURRENT_EVENT_ID_WIDGET_02
                    val cur_t = PrefsManager.PrefKey.CURRENT_EVENT_WIDGET_02
                    // A value of -1 means no index is stored yet. The first tap gives 0 and each
                    // later tap adds one, so a stored 2 becomes 3.
                    var cur_val = prefI.getIntForKey(context, cur_t,-1)
                    if (cur_val == -1){
                        cur_val = 0
                    }else{
                        cur_val += 1
                    }

                    var eventCount: Int?
                    eventCount = db.dataDao().countByIdAndDate(cur_val, Calendar.getInstance().time)
                    if (eventCount == null){
                        cur_val = 0
                        eventCount = db.dataDao().countByDate(Calendar.getInstance().time)
                    }
                    // With a count, the index is stored under cur_t and the count under key.
                    // Without one, both are reset to -1 and 0, so the next tap starts again at
                    // index 0.
                    if(eventCount != null) {
                        prefI.putIntForKey(context, cur_t, cur_val)
                        prefI.putIntForKey(context, key, eventCount)
                    }else{
                        prefI.putIntForKey(context, cur_t, -1)
                        prefI.putIntForKey(context, key, 0)
                    }

                    // The redraw happens only after both preference values have been written on
                    // this thread.
                    if (appWidgetIds != null) {
                        val appWidgetManager = AppWidgetManager.getInstance(context)
                        for (appWidgetId in appWidgetIds) {
                            updateAppWidget(context, appWidgetManager, appWidgetId)
                        }
                    }
                }
            }
            OPEN_APP_CLICK -> {
                Log.d(TAG, "Widget02 action DEF_OPEN_APP_CLICK fired.")
                try {
                    if("true" != Settings.System.getString(
                            context.contentResolver,
                            "firebase.test.lab"
                        )
                    ){
                        val bundle = Bundle()
                        bundle.putString("term", "e:OPEN_APP_CLICK")
                        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle)
                    }
                } catch (err: Exception) {
                    err.printStackTrace()
                }
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
                // context rather than an activity. FLAG_ACTIVITY_CLEAR_TASK removes the app's
                // existing task, so the splash screen becomes its root.
                val intentSplash = Intent(context,
                    SplashActivity::class.java
                )
                intentSplash.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK

                context.startActivity(intentSplash)
            }
        }
    }

    /**
     * inBackground defaults to false. Only the ACTION_AUTO_UPDATE branch passes true, and the
     * value is forwarded unchanged to drawWidget along with a Widget02Updater for this single id.
     */
    private fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, inBackground: Boolean = false) =
        drawWidget(Widget02Updater(context, appWidgetManager, appWidgetId), inBackground)

    companion object {
        private const val TAG = "Widget02"
        private const val NEXT_EVENT_CLICK = "NEXT_EVENT_CLICK"
        private const val OPEN_APP_CLICK = "OPEN_APP_CLICK"
        // This string equals Intent.ACTION_TIME_TICK, so this branch handles the system
        // minute-tick broadcast whenever it is delivered to this receiver.
        private const val ACTION_AUTO_UPDATE = "android.intent.action.TIME_TICK"

        // The explicit intent targets this provider, and its action selects the onReceive branch.
        // Because the action is part of intent identity, calls with different actions get distinct
        // PendingIntents even though all use request code 0. Repeated calls with the same action
        // match the existing one.
        fun createActionPendingIntent(context: Context,action: String): PendingIntent {
            val intent = Intent(context, Widget02::class.java)
            intent.action = action
            return PendingIntent.getBroadcast(context, 0, intent, 0)
        }
    }
}
