/*
 * Runs as a foreground service with an ongoing low-importance notification. On the main looper, a
 * runnable enqueues a redraw of the enabled widgets and then posts itself again a minute later.
 * onDestroy removes that runnable, which ends the loop.
 */
package tech.torbevik.cdt.app.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import tech.torbevik.cdt.R

/**
 * The "background service" widget update mode: a foreground service that redraws the enabled
 * widgets every minute while it runs.
 */
class WidgetUpdateBgWorkService : Service() {

    private val handler = Handler(Looper.getMainLooper())

    private val refresh = object : Runnable {
        override fun run() {
            WidgetUpdateJobIntentService.enqueueEnabledWidgets(this@WidgetUpdateBgWorkService)
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist from Android O on; earlier versions build the notification
        // without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.widget_update_title), NotificationManager.IMPORTANCE_MIN))
        }
        startForeground(NOTIFICATION_ID, NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_widget_service_title))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build())
        // Removing the runnable first means a repeated start restarts the one-minute cycle rather
        // than adding a second loop.
        handler.removeCallbacks(refresh)
        handler.post(refresh)
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }

    override fun onDestroy() {
        handler.removeCallbacks(refresh)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "CDT_Widget_update_Channel_id"
        private const val NOTIFICATION_ID = 104
    }
}
