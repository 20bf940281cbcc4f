/*
 * Turns each broadcast it receives into a new-version notification job on
 * NotificationJobIntentService, queued under the same job ID, 1000, that the other notification
 * receivers use.
 */
package tech.torbevik.cdt.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import tech.torbevik.cdt.app.services.NotificationJobIntentService

/**
 * New version notification receiver
 */
class NewVersionNotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "NewVersionNotifRcv"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Broadcast received")
        // The action of the incoming intent is not inspected, so any delivery here queues the job.
        JobIntentService.enqueueWork(
            context,
            NotificationJobIntentService::class.java,
            1000,
            Intent(
                context,
                NotificationJobIntentService::class.java
            ).apply {
                action = "action.NOTIFICATION_NEW_VERSION"
                // BootCompleted is false here, unlike the boot receiver's scheduling job, which
                // sets it to true.
                putExtra("BootCompleted", false)
            })
    }
}
