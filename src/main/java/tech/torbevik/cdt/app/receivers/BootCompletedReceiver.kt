/*
 * Reacts only to the boot-completed broadcast and ignores every other action. It enqueues two
 * pieces of work on NotificationJobIntentService: a progress-notification scheduling job marked
 * with BootCompleted=true, and milestone scheduling through enqueueScheduleMilestone.
 */
package tech.torbevik.cdt.app.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

import androidx.core.app.JobIntentService

import tech.torbevik.cdt.app.services.NotificationJobIntentService

/**
 * Boot completed event receiver.
 */
class BootCompletedReceiver : BroadcastReceiver() {

    companion object {
        private val TAG = "BootCompletedReceiver"
    }

    override fun onReceive(context: Context, intent: Intent) {
        when (intent.action) {
            Intent.ACTION_BOOT_COMPLETED -> {
                Log.d(TAG, "Boot completed event")
                // JobIntentService requires the same job ID for every enqueue of a given service
                // class, which is why each receiver here uses 1000.
                JobIntentService.enqueueWork(
                    context,
                    NotificationJobIntentService::class.java,
                    1000,
                    Intent(
                        context,
                        NotificationJobIntentService::class.java
                    ).apply {
                        // Setting BootCompleted to true lets the service tell this path apart from
                        // ProgressNotificationReceiver, which sends false.
                        action = "action.ACTION_SCHEDULE_PROGRESS_NOTIFICATION"
                        putExtra("BootCompleted", true)
                    })
                NotificationJobIntentService.enqueueScheduleMilestone(context, true, null)
            }
        }
    }
}
