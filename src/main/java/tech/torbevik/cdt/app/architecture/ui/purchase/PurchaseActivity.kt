/*
 * Shows the screen for buying the pro pack: a tabbed pager of pro content, a buy button, and a
 * Play billing connection that is opened only when the app is not already pro. onCreate logs
 * analytics view events, builds the pager and button, and calls startBillingConnection. When setup
 * succeeds, that method queries product details for productIds and hands them to
 * PurchaseSkuListener. Purchase results arrive in onPurchasesUpdated, which stores the pro flag in
 * the CDT_PREFS preferences, sets AppFlavor.isPro, hides the button and acknowledges the first
 * purchase. acknowledgeUnacknowledgedPurchases acknowledges any owned purchases that are still
 * pending through PurchaseAcknowledgeCallback, and onDestroy closes the billing connection.
 */
package tech.torbevik.cdt.app.architecture.ui.purchase

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.Log
import android.view.Menu
import android.view.View
import android.view.ViewGroup

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import com.google.android.material.tabs.TabLayout
import com.google.firebase.analytics.FirebaseAnalytics

import java.util.ArrayList
import java.util.Calendar
import java.util.Date

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetailsParams

import kotlinx.android.synthetic.main.activity_purchase.*

import app.config.AppFlavor
import app.purchase.BuyButtonClickListener
import app.purchase.MultiplePurchaseResultListener
import app.purchase.PurchaseSkuListener
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.theme.ThemeActivity
import app.ui.event.selection.ProTabPagerAdapter

import tech.torbevik.cdt.R

class PurchaseActivity : ThemeActivity(), PurchasesUpdatedListener {

    /**
     * Created by startBillingConnection and kept null when AppFlavor.isPro is already true in
     * onCreate, so any code that uses billingClient!! must run only after that call.
     */
    var billingClient: BillingClient? = null
    lateinit var skuDetailsList: List<SkuDetails>
    /**
     * Null-aware view of skuDetailsList: reading the lateinit field before it is assigned would
     * throw, so this getter returns null until then.
     */
    val skuDetails: List<SkuDetails>?
        get() = if (::skuDetailsList.isInitialized) skuDetailsList else null
    /**
     * Set near the end of onCreate to the time the screen was set up, and null before that.
     */
    var openedTime: Date? = null

    override fun onSupportNavigateUp(): Boolean {
        // Routes the toolbar Up arrow through the back dispatcher so it acts like a back press;
        // returning true marks the navigation as handled.
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    companion object {
        @JvmField
        val productIds: List<String> = listOf(
            "android.test.purchased",
            "get_pro_pack"
        )
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        this.menuInflater.inflate(R.menu.menu_basic, menu)
        return true
    }

    @SuppressLint("ApplySharedPref")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_purchase)
        setSupportActionBar(toolbar)
        val settings = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        // Falls back to "Unknown" when no user name is stored.
        val userNameS: String = settings.getString("USER_NAME_SIMPLE", "Unknown")!!
        try {
            // Analytics are skipped when the system setting firebase.test.lab reads "true", which
            // Firebase Test Lab devices set; a missing setting returns null and counts as a normal
            // device. Every analytics block in this class repeats this check inside its own try.
            if (Settings.System.getString(contentResolver, "firebase.test.lab") != "true") {
                //Firebase Analytics
                val bundleAny = Bundle()
                bundleAny.putString("term", userNameS)
                bundleAny.putString("item_name", "OPENED_\$\$\$_Purchase_UserName")
                FirebaseAnalytics.getInstance(this).logEvent("view_item", bundleAny)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Logs an open event whose term says where the screen came from: "O:" plus the Origin
        // extra, "O:Unknown (#1)" when the intent has no extras, or "O:Unknown (#2)" if reading
        // the extras throws. For example Origin "menu" gives "O:menu", and extras without Origin
        // give "O:".
        try {
            val bundleIntent = intent.extras
            if (bundleIntent != null) {
                val origin = bundleIntent.getString("Origin", "")
                val termOrigin = "O:" + origin
                try {
                    if (Settings.System.getString(contentResolver, "firebase.test.lab") != "true") {
                        //Firebase Analytics
                        val bundleAny = Bundle()
                        bundleAny.putString("term", termOrigin)
                        bundleAny.putString("item_name", "OPENED_Purchase")
                        FirebaseAnalytics.getInstance(this).logEvent("view_item", bundleAny)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            } else {
                try {
                    if (Settings.System.getString(contentResolver, "firebase.test.lab") != "true") {
                        //Firebase Analytics
                        val bundleAny = Bundle()
                        bundleAny.putString("term", "O:Unknown (#1)")
                        bundleAny.putString("item_name", "OPENED_Purchase")
                        FirebaseAnalytics.getInstance(this).logEvent("view_item", bundleAny)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        } catch (e: Exception) {
            try {
                if (Settings.System.getString(contentResolver, "firebase.test.lab") != "true") {
                    //Firebase Analytics
                    val bundleAny = Bundle()
                    bundleAny.putString("term", "O:Unknown (#2)")
                    bundleAny.putString("item_name", "OPENED_Purchase")
                    FirebaseAnalytics.getInstance(this).logEvent("view_item", bundleAny)
                }
            } catch (ee: Exception) {
                ee.printStackTrace()
            }
        }
        // Both !! calls rely on setSupportActionBar above having installed the toolbar as the
        // action bar.
        supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        supportActionBar!!.setHomeButtonEnabled(true)
        toolbar.title = "  " + toolbar.title

        vpGetPRO.adapter = ProTabPagerAdapter(this)
        // Links the tab strip to the pager so tapping a tab and swiping stay in step; scrollable
        // mode lets the tabs run past the screen width.
        tabGetPRO.setupWithViewPager(vpGetPRO)
        tabGetPRO.tabMode = TabLayout.MODE_SCROLLABLE

        vpGetPRO.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val calendar: Calendar = Calendar.getInstance()
        openedTime = calendar.time
        btnGetPRO.setOnClickListener(app.purchase.BuyButtonClickListener(this))
        // Starts invisible but keeps its layout space; nothing in this class shows it again, and
        // onPurchasesUpdated removes it with GONE.
        btnGetPRO.visibility = View.INVISIBLE
        // Pro users get no billing connection, so billingClient stays null for them.
        if (!AppFlavor.isPro) {
            startBillingConnection()
        }
    }


    /**
     * Builds the client only on the first call and reuses it afterwards, then starts an
     * asynchronous connection; setup results arrive on the listener below, and purchase updates go
     * to this activity's onPurchasesUpdated.
     */
    fun startBillingConnection() {
        if (billingClient==null) {
            billingClient = BillingClient.newBuilder(this).enablePendingPurchases().setListener(this).build()
        }
        val listener = object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                // Describes the device locale for analytics as country code, display country and
                // display name joined by spaces; below API 24 the locale list is not available, so
                // "Unknown" is used.
                val deviceLanguage =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val locale = this@PurchaseActivity.applicationContext.resources.configuration.locales[0]
                        locale.country + " " + locale.displayCountry + " " + locale.displayName
                    } else {
                        "Unknown"
                    }
                // 0 is the library's OK code; any other code is logged, sent to analytics as
                // CHECK_FAIL_BILLING and reported with the code in the message.
                if (result.responseCode == 0) {
                    Log.d("PurchaseActivity", "BILLING | startConnection | RESULT OK")
                    try {
                        if (Settings.System.getString(
                                this@PurchaseActivity.contentResolver, "firebase.test.lab") != "true") {
                            //Firebase Analytics
                            val bundleAny = Bundle()
                            val term = "u:" + deviceLanguage
                            bundleAny.putString("term", term)
                            bundleAny.putString("item_name", "CHECK_OK_BILLING")
                            FirebaseAnalytics.getInstance(this@PurchaseActivity).logEvent("view_item", bundleAny)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // Even after a successful setup the client is checked again, and no product
                    // query is made when it reports not ready.
                    if (billingClient!!.isReady) {
                        val skuList = ArrayList<String>()
                        productIds.forEach {
                            skuList.add(it)
                        }
                        // Copies productIds into a mutable list for the builder and queries them
                        // as one-time in-app products, not subscriptions.
                        val params = SkuDetailsParams.newBuilder().setSkusList(skuList).setType(BillingClient.SkuType.INAPP).build()
                        try {
                            // Details arrive later on PurchaseSkuListener rather than being
                            // returned here; an exception thrown by the call itself is reported
                            // instead of crashing the activity.
                            billingClient!!.querySkuDetailsAsync(params,
                                app.purchase.PurchaseSkuListener(this@PurchaseActivity))
                        } catch (e : Exception) {
                            ErrorReporter.instance.report(Exception("onLoadProducts FAIL. Exception!$e"))
                        }
                    }
                    else {
                        Log.d("PurchaseActivity", "Billing Client not ready")
                    }
                } else {
                    Log.d("PurchaseActivity", "BILLING | startConnection | RESULT: " + result.responseCode)
                    try {
                        if (Settings.System.getString(
                                this@PurchaseActivity.contentResolver, "firebase.test.lab") != "true") {
                            //Firebase Analytics
                            val bundleAny = Bundle()
                            val term = "u:" + deviceLanguage
                            bundleAny.putString("term", term)
                            bundleAny.putString("item_name", "CHECK_FAIL_BILLING")
                            FirebaseAnalytics.getInstance(this@PurchaseActivity).logEvent("view_item", bundleAny)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    ErrorReporter.instance.report(Exception("CHECK_BILLING_FAIL : " + result.responseCode))

                }
            }
            override fun onBillingServiceDisconnected() {
                // No reconnect is attempted here; calling startBillingConnection again would reuse
                // the existing client.
                Log.d("PurchaseActivity", "BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        }
        // Connects the billing client to the Play Store billing service
        billingClient!!.startConnection(listener)
    }

    /**
     * Called by the billing library when a purchase flow ends. Code 0 with at least one purchase
     * unlocks pro; code 1 (user canceled) only logs analytics; anything else, including code 0
     * with a null or empty list, is logged as an error and reported.
     */
    override fun onPurchasesUpdated(resultResponse: BillingResult, purchases: List<Purchase?>?) {
        Log.d("PurchaseActivity","onPurchasesUpdated: " + resultResponse.responseCode)
        when {
           resultResponse.responseCode == 0 && purchases != null && (purchases).isNotEmpty() -> {
               val settings = applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
               val editor = settings.edit()
               editor.putBoolean("PRO_PACK_BOUGHT", true)
               // commit writes the flag synchronously before the in-memory flag and the UI are
               // updated.
               editor.commit()
               AppFlavor.isPro = true
               btnGetPRO.visibility = View.GONE
               // Only the first purchase in the list is acknowledged here; others are left to
               // acknowledgeUnacknowledgedPurchases.
               val purchase = (purchases).firstOrNull()
               // Acknowledge the purchase if it hasn't already been acknowledged.
               if (purchase != null && !purchase.isAcknowledged ){
                   val purchaseToken = purchase.purchaseToken
                       ?: throw IllegalArgumentException("Purchase token must be set")
                   val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                   // The acknowledgement result is delivered asynchronously to
                   // MultiplePurchaseResultListener, which is built with this activity.
                   billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, app.purchase.MultiplePurchaseResultListener(this@PurchaseActivity))
               }
            }
            // handle user cancelation.
            resultResponse.responseCode == 1 -> {
                Log.d("PurchaseActivity", "onPurchasesUpdated() response: User cancelled ${resultResponse.responseCode}")

                try {
                    if (Settings.System.getString(
                            this@PurchaseActivity.contentResolver, "firebase.test.lab") != "true") {
                        //Firebase Analytics
                        val bundleAny = Bundle()
                        val term = "S: " + "PurchaseActivity"
                        bundleAny.putString("term", term)
                        bundleAny.putString("item_name", "ACTION_\$\$\$_Purchase_USER_CANCELED")
                        FirebaseAnalytics.getInstance(this).logEvent("view_item", bundleAny)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            else -> {
                // handle any other error codes.
                Log.e("PurchaseActivity","onPurchasesUpdated - Unknown response code: ${resultResponse.responseCode}")

                ErrorReporter.instance.report(Exception("onPurchasesUpdated NOT DONE : " + resultResponse.responseCode))
            }
        }
    }

    /**
     * Acknowledges every in-app purchase that is not acknowledged yet.
     **/
    fun acknowledgeUnacknowledgedPurchases()
    {
        // Requires startBillingConnection to have created the client; otherwise this !! throws.
        // queryPurchases returns the in-app purchases the Play Store app already has cached for
        // this user.
        val localBillingClient = billingClient!!
        val r = localBillingClient.queryPurchases(BillingClient.SkuType.INAPP)

        // A null purchases list means nothing is acknowledged; each unacknowledged purchase gets
        // its own request, and all of them share the one callback object.
        r.purchasesList?.let { purchases ->
            for (purchase in purchases) {
                if (!purchase.isAcknowledged) {
                    val purchaseToken = purchase.purchaseToken
                        ?: throw IllegalArgumentException("Purchase token must be set")
                    val acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchaseToken).build()
                    billingClient!!.acknowledgePurchase(acknowledgePurchaseParams, PurchaseAcknowledgeCallback)
                }
            }
        }
    }
    /**
     * Stateless singleton, so one instance serves every acknowledgement request. Success is only
     * logged, while any non-zero code is logged and reported; for example, code 5 gives the
     * message "acknowledgeAllPurchases FAIL : 5".
     */
    object  PurchaseAcknowledgeCallback: AcknowledgePurchaseResponseListener {
        override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
            val responseCode = billingResult.responseCode
            val msg = "acknowledgeAllPurchases FAIL : " + responseCode
            when (responseCode) {
                0 -> {
                    Log.d("PurchaseActivity", "(acknowledgeAllPurchases) AllowMultiplePurchases success, responseCode: $responseCode")
                }
                else -> {
                    Log.d("PurchaseActivity", "(acknowledgeAllPurchases) Can't allowMultiplePurchases, responseCode: $responseCode")
                    ErrorReporter.instance.report(Exception(msg))
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.d("PurchaseActivity", "onDestroy method called.")
        // The ?. call skips this for pro users, who never create a client; otherwise it ends the
        // connection opened by startConnection.
        billingClient?.endConnection()
    }
}
