package app.fcm.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.fcm.FcmTokenManager

/**
 * On its first broadcast it removes all its own records, so it fires at most once per register
 * call.
 */
class RegistrationReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        val manager = j.p.a.a.a(ctx)
        // Same lock as FcmTokenManager.register uses when filing the records.
        synchronized(manager.b) {
            // Drop every record of this receiver, also those filed under its actions
            val receiverRecords = manager.b.remove(this)
            if (receiverRecords != null) {
                for (i in receiverRecords.size - 1 downTo 0) {
                    val record = receiverRecords[i]
                    record.d = true
                    for (actionIndex in 0 until record.a.countActions()) {
                        val action = record.a.getAction(actionIndex)
                        val actionRecords = manager.c[action]
                        if (actionRecords != null) {
                            // Walking backwards keeps earlier indices valid after removeAt.
                            for (recordIndex in actionRecords.size - 1 downTo 0) {
                                val actionRecord = actionRecords[recordIndex]
                                if (actionRecord.b === this) {
                                    actionRecord.d = true
                                    actionRecords.removeAt(recordIndex)
                                }
                            }
                            // An emptied action list is removed so c keeps no empty entries.
                            if (actionRecords.size <= 0) {
                                manager.c.remove(action)
                            }
                        }
                    }
                }
            }
        }

        // Cleared so the next register call files a new receiver.
        FcmTokenManager.receiverRegistered = false
    }
}
