/*
 * Reacts to Play Billing's answer to a purchase acknowledgement. On success it logs an analytics
 * event, schedules the progress notification and shows a confirmation toast on whichever activity
 * is in front. It then enqueues FCM registration work and finishes the purchase activity. On any
 * other response code it only logs and reports the failure, so the purchase activity stays open.
 */
package app.purchase

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.scheduling.NotificationScheduler
import app.toast.ShowToastRunnable
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import tech.torbevik.cdt.app.receivers.ProgressNotificationReceiver
import tech.torbevik.cdt.library.fcm.FcmRegistrationIntentService

class MultiplePurchaseResultListener(private val activity: PurchaseActivity) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        // Zero is the billing library's OK code; every other code goes to the failure branch.
        if (billingResult.responseCode == 0) {
            Log.d("PurchaseActivity", "AllowMultiplePurchases success, responseCode: " + billingResult.responseCode)

            // Analytics events are not sent when running in Firebase Test Lab
            try {
                if ("true" != Settings.System.getString(activity.contentResolver, "firebase.test.lab")) {
                    val bundle = Bundle()
                    bundle.putString("item_name", "ACTION_GET_PRO_Purchase_OK")
                    FirebaseAnalytics.getInstance(activity).logEvent("view_item", bundle)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            NotificationScheduler.scheduleProgressNotification(activity, ProgressNotificationReceiver::class.java)
            val ok = activity.getString(R.string.pro_pack_activated)
            // The toast targets Application.currentActivity rather than the purchase activity,
            // which is finished below. It is skipped when no activity is current or that activity
            // is already finishing.
            val currentActivity: Activity? = Application.currentActivity
            if (currentActivity != null && !currentActivity.isFinishing) {
                try {
                    // runOnUiThread posts the toast to that activity's main thread, so it can be
                    // shown from whatever thread delivers this callback.
                    currentActivity.runOnUiThread(ShowToastRunnable(currentActivity, ok, Toast.LENGTH_LONG))
                } catch (e: Exception) {
                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                }
            }

            // The service is given an empty Intent, with no extras.
            FcmRegistrationIntentService.enqueueWork(activity, Intent())
            activity.finish()
        } else {
            Log.d("PurchaseActivity", "Can't allowMultiplePurchases, responseCode: " + billingResult.responseCode)
            // The response code goes into the reported message, so a code of 6 reads
            // "acknowledgePurchase FAIL : 6".
            ErrorReporter.report(java.lang.Exception("acknowledgePurchase FAIL : " + billingResult.responseCode))
        }
    }
}
