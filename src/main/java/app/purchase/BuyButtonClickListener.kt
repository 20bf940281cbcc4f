/*
 * Handles a tap on the buy button. It starts the Play billing flow for the second product loaded
 * by the purchase activity. It then logs, as an analytics event, how many seconds passed between
 * the activity opening and the tap. It reads skuDetails, billingClient and openedTime from the
 * activity, so the activity must set these before the click arrives.
 */
package app.purchase

import android.os.Bundle
import android.provider.Settings
import android.view.View
import lib.core.shared.app.monitoring.crash.ErrorReporter
import com.android.billingclient.api.BillingFlowParams
import com.google.firebase.analytics.FirebaseAnalytics
import tech.torbevik.cdt.app.architecture.ui.purchase.PurchaseActivity
import java.util.Calendar
import java.util.concurrent.TimeUnit

class BuyButtonClickListener(private val activity: PurchaseActivity) : View.OnClickListener {

        @Suppress("BlockingMethodInNonBlockingContext")
        override fun onClick(view: View) {
            val skuDetailsList = activity.skuDetails
            if (skuDetailsList != null) {
                // Index 1 is the second product, so the list needs at least two entries or this
                // throws.
                val skuDetails = skuDetailsList[1]

                val paramsMultiple = BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build()

                // The non-null assertion throws if the activity has not created its billing client
                // yet.
                activity.billingClient!!.launchBillingFlow(activity, paramsMultiple)
            } else {
                ErrorReporter.report(Exception("skuDetailsList not initialized!"))
            }

            val timeToPurchase: Int
            val calendarBuy = Calendar.getInstance()
            val dateTimeBuy = calendarBuy.time
            // Truncates to whole seconds: opening 90,500 ms before the tap gives 90. A value of -1
            // marks an unknown open time.
            timeToPurchase = if (activity.openedTime != null) {
                TimeUnit.SECONDS.convert(dateTimeBuy.time - activity.openedTime!!.time, TimeUnit.MILLISECONDS).toInt()
            } else {
                -1
            }

            // Analytics events are not sent when running in Firebase Test Lab
            val decision = "Decision: $timeToPurchase seconds"
            // This event is logged even when the product list was missing and no billing flow
            // started.
            try {
                if ("true" != Settings.System.getString(activity.contentResolver, "firebase.test.lab")) {
                    val bundle = Bundle()
                    bundle.putString("term", decision)
                    bundle.putString("item_name", "ACTION_GET_PRO_OK")
                    FirebaseAnalytics.getInstance(activity).logEvent("view_item", bundle)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

}
