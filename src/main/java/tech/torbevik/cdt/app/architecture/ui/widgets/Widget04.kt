/*
 * Home-screen widget provider that turns system widget broadcasts into redraws and analytics
 * events. Every broadcast first goes through the framework's own dispatch. Then onReceive works
 * out which widget ids it concerns and branches on the action. Update and time-tick actions redraw
 * each id through updateWidget. Lifecycle and click actions log a VIEW_ITEM event, and the click
 * action also opens SplashActivity. onEnabled and onDisabled record whether any instance exists
 * under the WIDGET_4_ENABLED key in CDT_PREFS, writing it on a background thread, while drawing
 * itself is delegated to drawWidget with a Widget04Updater built per id.
 */
package tech.torbevik.cdt.app.architecture.ui.widgets

import app.widget.drawWidget
import app.widget.Widget04Updater
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import app.scheduling.WidgetUpdateScheduler
import app.concurrent.BackgroundExecutor
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.app.architecture.ui.SplashActivity

class Widget04 : AppWidgetProvider() {

    /**
     * Receives every broadcast aimed at this provider, including the custom OPEN_APP_CLICK action;
     * actions not listed in the when block get only the superclass handling.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // The superclass runs first, so its own dispatch to onUpdate, onEnabled, onDisabled and
        // the other callbacks happens before any branch below.
        super.onReceive(context, intent)
        // Stays null only when the intent carries no readable id list and the manager returns no
        // array; the update branches then do nothing.
        var widgetIds: ArrayList<Int>? = null
        if (intent.extras != null) {
            if (intent.extras!!.containsKey(AppWidgetManager.EXTRA_APPWIDGET_IDS)) {
                // The getter yields null when the extra is absent or not stored as an Integer
                // list, which sends control into the fallback below.
                widgetIds = intent.getIntegerArrayListExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)
            }
        }

        if (widgetIds == null) {
            // Fallback is every id currently bound to this provider class, so a broadcast without
            // ids, such as a time tick, reaches all placed instances; an empty array gives an
            // empty list and no redraw.
            val allWidgetIds = AppWidgetManager.getInstance(context)
                    .getAppWidgetIds(ComponentName(context, Widget04::class.java))
            if (allWidgetIds != null) {
                widgetIds = ArrayList()
                allWidgetIds.toCollection(widgetIds)
            }
        }

        when (intent.action) {
            AppWidgetManager.ACTION_APPWIDGET_ENABLED -> {
                Log.d("Widget04", "Widget04 action DEF_APPWIDGET_ENABLED fired.")
                try {
                    // Analytics are skipped only when this system setting reads exactly "true"; a
                    // missing setting returns null, which differs from "true", so the event is
                    // logged. The same check guards every analytics block in this file.
                    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val params = Bundle()
                        // Each analytics branch differs only in the TERM value, e.g.
                        // "e:APPWIDGET_ENABLED" here, while ITEM_NAME stays "WIDGET_Event" for all
                        // widget events.
                        params.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_ENABLED")
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                    }
                } catch (e: Exception) {
                    // Failures from the settings lookup or the analytics call are only printed, so
                    // they do not stop the rest of the broadcast handling.
                    e.printStackTrace()
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_DISABLED -> {
                Log.d("Widget04", "Widget04 action DEF_APPWIDGET_DISABLED fired.")

                try {
                    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_DISABLED")
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED -> {
                Log.d("Widget04", "Widget04 action DEF_APPWIDGET_UPDATE_OPTIONS fired.")
                try {
                    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_UPDATE_OPTIONS")
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_CONFIGURE -> {
                Log.d("Widget04", "Widget04 action DEF_APPWIDGET_CONFIGURE fired.")

                try {
                    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_CONFIGURE")
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_UPDATE -> {
                Log.d("Widget04", "Widget04 action DEF_APPWIDGET_UPDATE fired.")
                // Redraws each id with inBackground left at its default of false.
                if (widgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    widgetIds.forEach { appWidgetId -> updateWidget(context, appWidgetManager, appWidgetId) }
                }
            }

            AppWidgetManager.ACTION_APPWIDGET_DELETED -> {
                Log.d("Widget04", "Widget04 action DEF_APPWIDGET_DELETED fired.")
                try {
                    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.TERM, "e:APPWIDGET_DELETED")
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            Intent.ACTION_TIME_TICK -> {
                Log.d("Widget04", "Widget04 action ACTION_AUTO_UPDATE fired.")
                if (widgetIds != null) {
                    val appWidgetManager = AppWidgetManager.getInstance(context)
                    // Unlike the update action, the tick passes true for inBackground to
                    // drawWidget.
                    widgetIds.forEach { appWidgetId -> updateWidget(context, appWidgetManager, appWidgetId, true) }
                }
            }

            "OPEN_APP_CLICK" -> {
                Log.d("Widget04", "Widget04 action DEF_OPEN_APP_CLICK fired.")

                try {
                    val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
                    if ("true" != testLabSetting) {
                        val params = Bundle()
                        params.putString(FirebaseAnalytics.Param.TERM, "e:OPEN_APP_CLICK")
                        params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                // Starting an activity from a receiver context needs FLAG_ACTIVITY_NEW_TASK;
                // FLAG_ACTIVITY_CLEAR_TASK also clears any existing task of the app, so
                // SplashActivity starts as its root.
                val widgetIntent = Intent(context, SplashActivity::class.java)
                widgetIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
                context.startActivity(widgetIntent)
            }
        }
    }

    /**
     * Called through the superclass for the ids in a standard update broadcast; draws each one
     * with inBackground false.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        appWidgetIds.forEach { appWidgetId -> updateWidget(context, appWidgetManager, appWidgetId) }
    }

    /**
     * The preference write and the first refresh run on a background thread, while the analytics
     * block below runs on the calling thread and may finish before either.
     */
    override fun onEnabled(context: Context) {
        Log.e("Widget04", "WIDGET4 onEnabled  called.")
        // update status of widget enabled in the async thread.
        BackgroundExecutor.runInBackground {
            val settings = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putBoolean("WIDGET_4_ENABLED", true)
            // commit returns only after the write, so WIDGET_4_ENABLED is already true when
            // updateWidgets is called.
            editor.commit()

            // update the widget when it is enabled the first time.
            WidgetUpdateScheduler.updateWidgets(context, true)
        }

        try {
            val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
            if ("true" != testLabSetting) {
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.TERM, "e:onEnabled")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * Mirrors onEnabled but only clears WIDGET_4_ENABLED in the background and requests no redraw.
     */
    override fun onDisabled(context: Context) {
        Log.e("Widget04", "WIDGET4 onDisabled called.")
        // update status of widget disabled in the async thread.
        BackgroundExecutor.runInBackground {
            val settings = context.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
            val editor = settings.edit()

            editor.putBoolean("WIDGET_4_ENABLED", false)
            editor.commit()
        }

        try {
            val testLabSetting = Settings.System.getString(context.contentResolver, "firebase.test.lab")
            if ("true" != testLabSetting) {
                val params = Bundle()
                params.putString(FirebaseAnalytics.Param.TERM, "e:onDisabled")
                params.putString(FirebaseAnalytics.Param.ITEM_NAME, "WIDGET_Event")
                FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.VIEW_ITEM, params)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }
    /**
     * Builds a fresh Widget04Updater for one id and hands it to drawWidget; only the time-tick
     * path passes true for inBackground.
     */
    private fun updateWidget(context: Context, appWidgetManager: AppWidgetManager, appWidgetId: Int, inBackground: Boolean = false) =
        drawWidget(Widget04Updater(context, appWidgetId, appWidgetManager), inBackground)

}
