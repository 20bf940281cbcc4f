package app.fcm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import app.fcm.FcmTokenManager

/**
 * On its first broadcast it unregisters itself, so it fires at most once per register call.
 */
class RegistrationReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        LocalBroadcastManager.getInstance(ctx).unregisterReceiver(this)
        // Cleared so the next register call files a new receiver.
        FcmTokenManager.receiverRegistered = false
    }
}
