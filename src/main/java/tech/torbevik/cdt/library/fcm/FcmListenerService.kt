/*
 * Handles incoming push messages: it turns the message's data map into a JSON object and uses its
 * "command" value to pick a command object, which it runs with the application context. A token
 * refresh instead queues registration work in FcmRegistrationIntentService with an empty intent.
 * Errors on both paths are logged, not rethrown.
 */
package tech.torbevik.cdt.library.fcm

import android.content.Intent
import android.util.Log

import app.fcm.command.Command
import app.fcm.command.NotifyUserCommand
import app.fcm.command.UnknownCommand
import app.fcm.command.UpdateCommand

import com.google.firebase.messaging.FirebaseMessagingService


import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException
import org.json.JSONObject

/**
 * Fcm Message receiver service.
 */
class FcmListenerService : FirebaseMessagingService() {

    companion object {
        private const val TAG = "FcmListenerService"
    }

    override fun onMessageReceived(message: RemoteMessage) {
        // The message data, as a map of its keys
        val messageData = message.data
        try {
            val jsonObject = JSONObject(messageData)
            // Pick the command by its "command" value
            val command: Command = try {
                // A missing "command" key makes get throw JSONException, which falls back to
                // UnknownCommand. Any value other than "notification" or "update" also maps to
                // UnknownCommand.
                when (jsonObject.get("command") as String?) {
                    "notification" -> NotifyUserCommand(jsonObject)
                    "update" -> UpdateCommand(jsonObject)
                    else -> UnknownCommand()
                }
            } catch (e: JSONException) {
                Log.e("CommandFactory", "Error creating the command", e)
                UnknownCommand()
            }
            // An exception thrown while building or running the command reaches the outer catch
            // and is logged there.
            command.execute(applicationContext)
        } catch (ex: Exception) {
            Log.e(TAG, "Error processing push command", ex)
        }
        // Logged after every message, whether or not the command succeeded.
        Log.e(TAG, "Message received")
    }

    override fun onNewToken(newToken: String) {
        try {
            Log.d(TAG, "Refreshed token received")
            FcmRegistrationIntentService.enqueueWork(applicationContext, Intent())
        } catch (ex: Exception) {
            Log.e(TAG, "Error on: FcmListenerService.onNewToken", ex)
        }
    }

}
