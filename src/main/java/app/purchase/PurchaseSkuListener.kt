/*
 * Handles the result of a product-details query made by PurchaseActivity and decides whether the
 * "get PRO" button is shown. On success it stores the list on the activity, then synchronously
 * queries owned in-app purchases through the activity's billing client. If the PRO pack is owned,
 * it persists the PRO flag, enables PRO, enqueues FCM registration and finishes the activity.
 * Otherwise it shows the priced, animated button and logs an analytics view. On failure it may
 * reconnect or report the error, and always hides the button.
 */
package app.purchase

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.provider.Settings
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import com.google.firebase.analytics.FirebaseAnalytics
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.SkuDetailsResponseListener
import kotlinx.android.synthetic.main.activity_purchase.*
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.config.AppFlavor
import app.toast.ShowToastRunnable
import tech.torbevik.cdt.R
import tech.torbevik.cdt.app.Application
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import tech.torbevik.cdt.library.fcm.FcmRegistrationIntentService

class PurchaseSkuListener(val activity: PurchaseActivity) : SkuDetailsResponseListener {

    /**
     * Called by the billing client once the query started by the activity completes; the
     * activity's billingClient must still be set, since it is dereferenced with !!.
     */
    override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: MutableList<SkuDetails>?) {

        val responseCode: Int = billingResult.responseCode

        // 0: billing response OK
        if (responseCode == 0) {

            Log.d("PurchaseActivity", "querySkuDetailsAsync, responseCode: $responseCode")

            // A null list with an OK code throws here, outside the try below, so nothing later in
            // this method runs.
            activity.skuDetailsList = skuDetailsList!!

            // check product types and update state
            var isPROButtonHidden = false
            // Any exception from the purchase check is reported and leaves isPROButtonHidden
            // false, so the button is still shown with a price.
            try {
                if (activity.billingClient!!.isReady) {
                    val result = activity.billingClient!!.queryPurchases("inapp")

                    // A null purchasesList gives a null proPack, so it is treated as not bought.
                    val proPack = result.purchasesList?.find { purchase -> purchase.sku == "get_pro_pack" }
                    if (proPack != null) {
                        //ALREADY BOUGHT!
                        Log.d("PurchaseActivity", "PRO pack was bought")

                        // The one-time activation only runs while AppFlavor.isPro is false; on
                        // later calls an owned pack just hides the button.
                        if (!AppFlavor.isPro) {
                            val prefs = activity.applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
                            val editor = prefs.edit()
                            editor.putBoolean("PRO_PACK_BOUGHT", true)
                            // commit writes synchronously, so the flag is stored before the
                            // activity is finished.
                            editor.commit()
                            AppFlavor.isPro = true

                            val txt = activity.getString(R.string.pro_pack_activated)
                            val currentActivity = Application.currentActivity
                            if (currentActivity != null && !currentActivity.isFinishing) {
                                try {
                                    // The toast goes to the app's current foreground activity
                                    // rather than this one, which is finished right after.
                                    currentActivity.runOnUiThread(ShowToastRunnable(currentActivity, txt, 1))
                                } catch (e: Exception) {
                                    Log.e("Toaster", "Error to show toast in main thread (#2): " + e.message, e)
                                }
                            }

                            FcmRegistrationIntentService.enqueueWork(activity, Intent())

                            // finish does not end this method, so execution continues and the
                            // button is still hidden below.
                            activity.finish()
                        }

                        isPROButtonHidden = true
                    } else {

                        // Acknowledging runs only when the PRO pack is not among the owned
                        // purchases.
                        activity.acknowledgeUnacknowledgedPurchases()

                        Log.d("PurchaseActivity", "PRO pack wasn't bought yet")
                    }
                } else {
                    Log.e("PurchaseActivity", "checkPROPackBought FAIL : billingClient not ready")
                    ErrorReporter.instance.report(Exception("checkPROPackBought FAIL : billingClient not ready"))
                }
            } catch (ex: Exception) {
                Log.e("PurchaseActivity", "checkPROPackBought FAIL : Exception!", ex)
                ErrorReporter.instance.report(Exception("checkPROPackBought FAIL : Exception!", ex))
            }

            if (isPROButtonHidden) {
                activity.btnGetPRO.visibility = View.GONE

            } else {
                activity.btnGetPRO.let {
                    // The price shown comes from the second entry of the stored list, so that list
                    // needs at least two items.
                    val priceText = String.format(activity.getString(R.string.get_pro_price), activity.skuDetailsList[1].price)
                    it.text = priceText
                    it.visibility = View.VISIBLE
                }
                // Handler() binds to the calling thread's Looper; after one second the vibration
                // animation plays with its duration forced to 70 ms.
                Handler().postDelayed({
                    val target = activity.btnGetPRO
                    val loop_anim = AnimationUtils.loadAnimation(activity, R.anim.vibration)
                    loop_anim.duration = (70).toLong()
                    target.startAnimation(loop_anim)
                }, 1000)
                //FIREBASE ANALYTICS (skipped on Firebase Test Lab devices)
                try {
                    // Comparing with "true" on the left means a missing setting (null) also counts
                    // as a real device and the event is logged.
                    if ("true" != Settings.System.getString(activity.contentResolver, "firebase.test.lab")) {
                        val bundle = Bundle()
                        bundle.putString("item_name", "SHOW_PROButton_Shown")
                        FirebaseAnalytics.getInstance(activity).logEvent("view_item", bundle)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

        } else {
            Log.d("PurchaseActivity", "Can't querySkuDetailsAsync, responseCode: $responseCode")

            when (responseCode) {
                // -1: service disconnected, -3: service timeout
                -1, -3 -> {
                    Log.d("PurchaseActivity", "Can't querySkuDetailsAsync, service disconnected. Trying to reconnect...")
                    val list = PurchaseActivity.productIds
                    // Reconnecting starts a new billing connection from the activity.
                    activity.startBillingConnection()
                }
                // 2: service unavailable
                2 -> {
                }
                // 6: general error
                6 -> {
                    Log.d("PurchaseActivity", "Can't querySkuDetailsAsync, ERROR: ${billingResult.debugMessage}")
                    ErrorReporter.instance.report(Exception("onLoadProducts FAIL : $responseCode"))
                }
                else -> {
                    ErrorReporter.instance.report(Exception("onLoadProducts FAIL : $responseCode"))
                }
            }

            // Every failure code ends here, so no stale or missing price stays visible.
            activity.btnGetPRO.let {
                it.visibility = View.GONE
            }
        }
    }
}
