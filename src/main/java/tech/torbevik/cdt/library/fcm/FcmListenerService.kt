package tech.torbevik.cdt.library.fcm

import android.content.Intent
import android.util.Log

import app.fcm.command.Command
import app.fcm.command.NotifyUserCommand
import app.fcm.command.UnknownCommand
import app.fcm.command.UpdateCommand

import com.google.firebase.messaging.FirebaseMessagingService

import j.e.a

import k.b.b.x.i0

import org.json.JSONException
import org.json.JSONObject

/**
 * Fcm Message receiver service.
 */
class FcmListenerService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FcmListenerService"
    }

    override fun f(message: i0) {
        // Build the message data from the bundle extras once
        if (message.b == null) {
            val extras = message.a
            val data = a<String, String>()
            for (key in extras.keySet()) {
                val value = extras.get(key)
                if (value is String) {
                    if (!key.startsWith("google.") && !key.startsWith("gcm.") && key != "from"
                            && key != "message_type" && key != "collapse_key") {
                        data.put(key, value)
                    }
                }
            }
            message.b = data
        }
        val messageData = message.b
        // A non-string "command" fails the cast outside the inner catch, so no command runs and
        // this outer handler logs it.
        try {
            val jsonObject = JSONObject(messageData)
            // Pick the command by its "command" value
            val command: Command = try {
                // A missing "command" key throws JSONException and falls back to UnknownCommand,
                // the same as an unrecognised value.
                when (jsonObject.get("command") as String?) {
                    "notification" -> NotifyUserCommand(jsonObject)
                    "update" -> UpdateCommand(jsonObject)
                    else -> UnknownCommand()
                }
            } catch (e: JSONException) {
                Log.e("CommandFactory", "Error creating the command", e)
                UnknownCommand()
            }
            command.execute(applicationContext)
        } catch (ex: Exception) {
            Log.e(TAG, "Error processing push command", ex)
        }
        // Logged whether or not the command succeeded.
        Log.e(TAG, "Message received")
    }

    override fun h(newToken: String) {
        try {
            Log.d(TAG, "Refreshed token received")
            // The new token itself is not passed on; the registration service gets an empty
            // Intent.
            FcmRegistrationIntentService.enqueueWork(applicationContext, Intent())
        } catch (ex: Exception) {
            Log.e(TAG, "Error on: FcmListenerService.onNewToken", ex)
        }
    }

}
