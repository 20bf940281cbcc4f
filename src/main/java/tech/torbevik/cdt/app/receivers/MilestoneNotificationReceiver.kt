/*
 * Forwards each broadcast it receives to NotificationJobIntentService as a milestone notification
 * job and copies the EventId extra across.
 */
package tech.torbevik.cdt.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import tech.torbevik.cdt.app.services.NotificationJobIntentService

/**
 * Milestone notification receiver
 */
class MilestoneNotificationReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "MilestoneNotifRcv"
    }

    override fun onReceive(context: Context, intent: Intent) {
        Log.d(TAG, "Broadcast received")
        // The incoming action is not checked, so every broadcast delivered here enqueues work
        // under the shared job ID 1000.
        JobIntentService.enqueueWork(
            context,
            NotificationJobIntentService::class.java,
            1000,
            Intent(
                context,
                NotificationJobIntentService::class.java
            ).apply {
                action = "action.ACTION_MILESTONE_NOTIFICATION"
                // If the incoming intent has no EventId, the forwarded value is 0.
                putExtra("EventId", intent.getIntExtra("EventId", 0))
            })
    }
}
