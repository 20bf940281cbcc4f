/*
 * Does nothing unless at least one of the four widget-enabled preferences is true. Otherwise it
 * re-registers the four widget receivers for ACTION_TIME_TICK and the screen-state receiver for
 * ACTION_SCREEN_ON on the application context. Each receiver is unregistered first so it is not
 * registered twice. It then asks WidgetUpdateScheduler for a refresh and, while the device is
 * interactive, enqueues jobs for the enabled widgets.
 */
package tech.torbevik.cdt.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.PowerManager
import android.util.Log

import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.prefs.PrefsManager
import app.scheduling.WidgetUpdateScheduler

import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.services.WidgetUpdateJobIntentService

/**
 * Widgets automatic update event receiver.
 */
class WidgetsUpdateReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = "WidgetsUpdateBR"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "WidgetsUpdateReceiver received...")
        val prefsManager = PrefsManager()
        // Each flag defaults to false, so an install with no widget enabled returns here before
        // any receiver is registered or any update is started.
        if (!(prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_1_ENABLED, false) ||
                    prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_2_ENABLED, false) ||
                    prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_3_ENABLED, false) ||
                    prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_4_ENABLED, false))
        ) return

        try {
            val filter = IntentFilter(Intent.ACTION_TIME_TICK)
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // currently registered; catching it lets the first launch reach the registration step.
            try {
                context.applicationContext.unregisterReceiver(Application.widget01Receiver)
                context.applicationContext.unregisterReceiver(Application.widget02Receiver)
                context.applicationContext.unregisterReceiver(Application.widget03Receiver)
                context.applicationContext.unregisterReceiver(Application.widget04Receiver)
            } catch (exception: IllegalArgumentException) {
                exception.printStackTrace()
            } finally {
                // Registration happens in finally so it runs whether or not unregistering
                // succeeded. The application context is used because a manifest receiver's own
                // context may not register receivers, and ACTION_TIME_TICK reaches only receivers
                // registered at runtime.
                context.applicationContext.registerReceiver(Application.widget01Receiver, filter)
                context.applicationContext.registerReceiver(Application.widget02Receiver, filter)
                context.applicationContext.registerReceiver(Application.widget03Receiver, filter)
                context.applicationContext.registerReceiver(Application.widget04Receiver, filter)
            }
            Log.d("BootCompletedReceiver", "ACTION_TIME_TICK registered.")
        } catch (exception: Exception) {
            // Any other failure is logged and reported, and does not stop the screen-on
            // registration or the widget update that follow.
            Log.e("BootCompletedReceiver", "Error registering ACTION_TIME_TICK.", exception)
            ErrorReporter.report(Exception("Error registering ACTION_TIME_TICK.", exception))
        }

        try {
            val filterSOn = IntentFilter(Intent.ACTION_SCREEN_ON)
            try {
                context.applicationContext.unregisterReceiver(Application.screenStateReceiver)
            } catch (exception: IllegalArgumentException) {
                exception.printStackTrace()
            } finally {
                // This uses the same unregister-then-register pattern as the tick receivers, so
                // the screen-state receiver stays registered only once.
                context.applicationContext.registerReceiver(Application.screenStateReceiver, filterSOn)
            }
            Log.d("BootCompletedReceiver", "ACTION_SCREEN_ON registered.")
        } catch (exception: Exception) {
            Log.e("BootCompletedReceiver", "Error registering ACTION_SCREEN_ON.", exception)
            ErrorReporter.report(Exception("Error registering ACTION_SCREEN_ON.", exception))
        }

        // The receiver passes false, while the selection screen passes true after the user saves a
        // mode.
        WidgetUpdateScheduler.updateWidgets(context, false)
        val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // PowerManager.isInteractive exists only from API 20. The version check short-circuits on
        // older devices, which then always enqueue.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH || pm.isInteractive)
            WidgetUpdateJobIntentService.enqueueEnabledWidgets(context)
    }
}
