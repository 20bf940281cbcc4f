/*
 * Turns each broadcast it receives into a progress notification job on
 * NotificationJobIntentService, using the shared job ID 1000.
 */
package tech.torbevik.cdt.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import tech.torbevik.cdt.app.services.NotificationJobIntentService

/**
 * Progress notification receiver
 */
class ProgressNotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "ProgressNotifRcv"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Broadcast received")
        // Any broadcast delivered to this receiver queues the job, because the incoming action is
        // never checked.
        JobIntentService.enqueueWork(
            context,
            NotificationJobIntentService::class.java,
            1000,
            Intent(
                context,
                NotificationJobIntentService::class.java
            ).apply {
                // This action differs from the boot receiver's, which schedules progress
                // notifications instead of posting one.
                action = "action.ACTION_PROGRESS_NOTIFICATION"
                putExtra("BootCompleted", false)
            })
    }
}
