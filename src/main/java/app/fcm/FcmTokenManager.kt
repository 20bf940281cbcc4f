package app.fcm

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.util.Log
import android.widget.Toast
import app.config.AppFlavor
import app.fcm.receiver.RegistrationReceiver
import app.prefs.PrefsManager
import com.google.firebase.messaging.FirebaseMessaging
import java.util.ArrayList
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.common.GoogleApiAvailability
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.library.fcm.FcmRegistrationIntentService

/** A file with token manager to encapsulate all it logic.
 *
 */
object FcmTokenManager {
    /**
     * Set once register has filed the receiver and cleared by RegistrationReceiver when it fires,
     * so only one receiver record is filed per pending registration.
     */
    var receiverRegistered = false
    val GLOBAL_TOPICS = arrayOf("global")

    /** You should notify user to update his Google Play Services. It's not possible to receive messages without updated Play Services.
     *
     * @return report is services updated
     */
    fun isPlayServicesAvailable(ctx: Context): Boolean {
        val apiAvailability = GoogleApiAvailability.getInstance()
        val resultCode = apiAvailability.isGooglePlayServicesAvailable(ctx)
        // 0 means the services are available
        if (resultCode != 0) {
            // A dialog is shown only when the error is user resolvable and there is a current
            // activity; every path with a non-zero code returns false.
            if (apiAvailability.isUserResolvableError(resultCode)) {
                val activity = Application.currentActivity
                if (activity != null) {
                    val dialog = apiAvailability.getErrorDialog(
                        activity,
                        resultCode,
                        9000
                    )
                    dialog.show()
                    return false
                }
            }
            Log.i("FcmTokenManager", "This device is not supported.")
            return false
        }
        return true
    }

    /** Register device and current user for firebase cloud messaging. You wont able to receive messages until you do it.
     *
     */
    fun register(ctx: Context) {
        if (isPlayServicesAvailable(ctx)) {
            /*
             * Register the broadcast receiver - RegistrationReceiver to listen to
             * notifications that indicate token generation is complete. Thereafter, fire up
             * FcmRegistrationIntentService to generate the token.
             */
            if (!receiverRegistered) {
                val receiver = RegistrationReceiver()
                val intentFilter =
                    IntentFilter(PrefsManager.PrefKey.REGISTRATION_COMPLETE.toString())
                LocalBroadcastManager.getInstance(ctx).registerReceiver(receiver, intentFilter)
                receiverRegistered = true
            }
            /*
             * Start IntentService to register this application with FCM.
             */
            FcmRegistrationIntentService.enqueueWork(ctx, Intent())

        } else {
            val messageResId = ctx.getString(R.string.PLAY_SERVICES_NOT_SUPPORTED)
            val activity = Application.currentActivity
            // The toast needs a live activity; with none, or a finishing one, the user is not
            // told. runOnUiThread lets register run on any thread.
            if (activity != null && !activity.isFinishing) {
                try {
                    activity.runOnUiThread {
                        Toast.makeText(activity, messageResId, Toast.LENGTH_LONG).show()
                    }
                } catch (ex: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): ${ex.message}", ex)
                }
            }
        }
    }

    /** Subscribe this device on a Global topics in FCM. Topics will help you to send messages to all users.
     *
     */
    fun subscribeTopics(ctx: Context) {
        // One try covers every step, so a failure skips the remaining subscriptions and preference
        // writes.
        try {
            //Default global subscriptions - Global sends update - Specific: + PRO, + FREE, + Country name,
            for (topic in GLOBAL_TOPICS) {
                FirebaseMessaging.getInstance().subscribeToTopic(topic)
            }

            val objPrefs = PrefsManager()
            //App Language Subscription
            val lastAppLang =
                objPrefs.getStringForKey(ctx, PrefsManager.PrefKey.APP_LANGUAGE)
            // The stored value is upper case too, so it compares equal on the next run; for
            // example "en" gives topic "LANG_EN".
            val currentAppLang = ctx.resources.getString(R.string.current_lang).toUpperCase()
            // On first run nothing is stored, so only the new topic is subscribed; on a change the
            // old topic is dropped first.
            if (lastAppLang != null) {
                if (lastAppLang != currentAppLang) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("LANG_${lastAppLang.toUpperCase()}")
                }
            }
            FirebaseMessaging.getInstance().subscribeToTopic("LANG_$currentAppLang")
            // Stored after subscribing so the next call knows which topic to drop.
            objPrefs.putStringForKey(ctx, PrefsManager.PrefKey.APP_LANGUAGE, currentAppLang)

            //App Location Subscription
            val lastLocation =
                objPrefs.getStringForKey(ctx, PrefsManager.PrefKey.USER_PREV_LOCATION)
            // A missing USER_LOCATION gives "Unknown", so the topic becomes "LOC_UNKNOWN".
            val currentLocation = objPrefs.getStringForKeyOrDefault(
                ctx,
                PrefsManager.PrefKey.USER_LOCATION,
                "Unknown"
            )!!.toUpperCase()
            if (lastLocation != null) {
                if (lastLocation != currentLocation) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("LOC_${lastLocation.toUpperCase()}")
                }
            }
            FirebaseMessaging.getInstance().subscribeToTopic("LOC_$currentLocation")
            objPrefs.putStringForKey(
                ctx,
                PrefsManager.PrefKey.USER_PREV_LOCATION,
                currentLocation
            )

            //Check app type
            val lastAppType = objPrefs.getStringForKey(ctx, PrefsManager.PrefKey.APP_TYPE)
            // The flavor maps to "APP_TYPE_PRO" or "APP_TYPE_FREE".
            var newAppType = "PRO"
            if (!AppFlavor.isPro)
                newAppType = "FREE"
            if (lastAppType != null) {
                if (lastAppType != newAppType) {
                    FirebaseMessaging.getInstance().unsubscribeFromTopic("APP_TYPE_${lastAppType.toUpperCase()}")
                }
            }
            FirebaseMessaging.getInstance().subscribeToTopic("APP_TYPE_$newAppType")
            objPrefs.putStringForKey(ctx, PrefsManager.PrefKey.APP_TYPE, newAppType)
        } catch (ex: Exception) {
            Log.e("FcmTokenManager", "Error subscribing on topics", ex)
        }
    }
}
