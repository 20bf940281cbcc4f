/*
 * Runs as queued background work under job ID 2. It requests the Firebase instance ID and, once
 * that succeeds, subscribes to the "block" topic and to the topics chosen by FcmTokenManager. It
 * records the outcome as the string "true" or "false" under SENT_TOKEN_FCM_TO_SERVER. A local
 * broadcast named after REGISTRATION_COMPLETE follows in both cases.
 */
package tech.torbevik.cdt.library.fcm

import android.content.Context
import android.content.Intent
import android.util.Log

import app.fcm.FcmTokenManager
import app.prefs.PrefsManager

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.FirebaseMessaging

import androidx.core.app.JobIntentService

import androidx.localbroadcastmanager.content.LocalBroadcastManager

class FcmRegistrationIntentService : JobIntentService() {

    companion object {
        private const val TAG = "FcmRegIntentService"
        private const val JOB_ID = 2
        /**
         * Every caller shares JOB_ID 2, so all registration requests go into one work queue.
         */
        fun enqueueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context,
                    FcmRegistrationIntentService::class.java, JOB_ID, work)
        }
    }

    override fun onHandleWork(intent: Intent) {
        Log.i(TAG, "FcmRegistrationIntentService: Try to send fcm token to Server.")

        // The listener runs only when the task succeeds, which can be after onHandleWork has
        // already returned. If the task fails, nothing is written and no broadcast is sent.
        FirebaseInstanceId.getInstance().instanceId.addOnSuccessListener { _ ->
            Log.d(TAG, "Refreshed token received")
            try {
                // "block" 주제 구독
                FirebaseMessaging.getInstance().subscribeToTopic("block")
                FcmTokenManager.subscribeTopics(applicationContext)
                val prefs = applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                // The value is stored as a string, not a boolean, so readers must use getString
                // for this key.
                editor.putString("SENT_TOKEN_FCM_TO_SERVER", "true")
                editor.commit()
            }
            catch (ex: Exception) {
                // An exception from either subscribe call lands here and records "false" instead.
                val prefs = applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                val editor = prefs.edit()
                editor.putString("SENT_TOKEN_FCM_TO_SERVER", "false")
                editor.commit()
            }
            // 등록 완료 로컬 브로드캐스트
            LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(Intent(PrefsManager.PrefKey.REGISTRATION_COMPLETE.name))
        }
    }
}
