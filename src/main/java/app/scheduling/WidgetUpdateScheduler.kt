/*
 * Keeps home-screen widgets refreshed by one of two means, chosen by the WIDGET_UPDATE_MODE
 * preference, and turns the other off. Mode 1, the default, stops WidgetUpdateBgWorkService,
 * enables WidgetsUpdateReceiver and arms a one-shot alarm for it under request code 103. Any other
 * value cancels that alarm, disables the receiver and starts the service. hasEnabledWidgets gates
 * all of it: nothing happens while no widget is flagged enabled.
 */
package app.scheduling

import android.app.ActivityManager
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import app.prefs.PrefsManager
import tech.torbevik.cdt.app.receivers.WidgetsUpdateReceiver
import tech.torbevik.cdt.app.services.WidgetUpdateBgWorkService

object WidgetUpdateScheduler {

    /**
     * True if any of the four widget flags is set; a missing flag reads as false.
     */
    fun hasEnabledWidgets(context: Context) : Boolean{
        val prefsManager = PrefsManager()
        return prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_1_ENABLED, false)
                || prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_2_ENABLED, false)
                || prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_3_ENABLED, false)
                || prefsManager.getBooleanForKey(context, PrefsManager.PrefKey.WIDGET_4_ENABLED, false)
    }

    fun updateWidgets(ctx: Context, callNowToo: Boolean = false) {
        if (!hasEnabledWidgets(ctx)) {
            return
        }
        val prefs = ctx.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // A missing value reads as 1, the alarm mode.
        val updateWidgetsMode = prefs.getInt("WIDGET_UPDATE_MODE", 1)

        if (updateWidgetsMode == 1) {
            // stop service if running
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

            var serviceRunning = false // Loop through the running services
            // Searches the running services by class name to decide whether a stop is needed.
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WidgetUpdateBgWorkService::class.java.name == service.service.className) {
                    serviceRunning = true
                    break
                }
            }
            if (serviceRunning) {
                Log.d("WidUpdScheduler", "WidgetUpdateBgWorkService will be stopped now.")

                val serviceIntent = Intent(ctx, WidgetUpdateBgWorkService::class.java)
                ctx.stopService(serviceIntent)
            }
            Log.d("WidUpdScheduler", "SilentModeAlarm will be started now.")
            // activate alarm for silent mode
            val receiver1 = ComponentName(ctx, WidgetsUpdateReceiver::class.java)
            ctx.packageManager
                    .setComponentEnabledSetting(receiver1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP)

            val intent1 = Intent(ctx, WidgetsUpdateReceiver::class.java)
            // Intent matching includes the action, so both branches set the same action and
            // request code 103 to build a PendingIntent that matches this alarm.
            intent1.action = "tech.torbevik.cdt.intent.action.WIDGETS_UPDATE"

            val pendingIntent1 = PendingIntent.getBroadcast(ctx, 103, intent1, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager1 = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager1.cancel(pendingIntent1)
            // 1000 * 100 = 100,000 ms, so the broadcast comes 100 seconds from now; the alarm is
            // one-shot, so this method schedules a single update.
            alarmManager1.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 100), pendingIntent1)
            Log.e("WidUpdScheduler", "SilentModeAlarm: Alarm scheduled.")

            // THIS WILL EXECUTE THE WIDGET UPDATES IMMEDIATELY
            if (callNowToo) {
                // Sends the same intent straight away, in addition to the alarm already set.
                ctx.sendBroadcast(intent1)
                Log.e("WidUpdScheduler", "SilentModeAlarm: callNowToo = true: Broadcast sent.")
            }
        } else {
            // stop alarm for silent mode
            val receiver1 = ComponentName(ctx, WidgetsUpdateReceiver::class.java)
            ctx.packageManager
                    .setComponentEnabledSetting(receiver1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP)

            val intent1 = Intent(ctx, WidgetsUpdateReceiver::class.java)
            intent1.action = "tech.torbevik.cdt.intent.action.WIDGETS_UPDATE"
            val pendingIntent1 = PendingIntent.getBroadcast(ctx, 103, intent1, PendingIntent.FLAG_UPDATE_CURRENT)
            val alarmManager1 = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            alarmManager1.cancel(pendingIntent1)
            pendingIntent1.cancel()
            Log.e("WidUpdScheduler", "SilentModeAlarm: Alarm cancelled.")

            // The service is started only if it is not already found running.
            val manager = ctx.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            var serviceRunning = false
            // Loop through the running services
            for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
                if (WidgetUpdateBgWorkService::class.java.name == service.service.className) {
                    serviceRunning = true
                    break
                }
            }
            if (!serviceRunning) {
                Log.d("WidUpdScheduler", "WidgetUpdateBgWorkService will be started now.")

                val serviceIntent = Intent(ctx, WidgetUpdateBgWorkService::class.java)
                // From Android O a service started this way has to call startForeground shortly
                // after starting, a platform rule.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    ctx.startForegroundService(serviceIntent)
                else
                    ctx.startService(serviceIntent)
            } else {
                Log.d("WidUpdScheduler", "WidgetUpdateBgWorkService is already running...")
            }
        }
    }
}
