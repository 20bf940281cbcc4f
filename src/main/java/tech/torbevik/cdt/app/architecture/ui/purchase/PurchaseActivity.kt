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

import k.a.a.a.b
import k.a.a.a.c
import k.a.a.a.d
import k.a.a.a.e
import k.a.a.a.g
import k.a.a.a.h
import k.a.a.a.i
import k.a.a.a.r
import k.a.a.a.s

import kotlinx.android.synthetic.main.activity_purchase.*

import app.config.AppFlavor
import app.purchase.BuyButtonClickListener
import app.purchase.MultiplePurchaseResultListener
import app.purchase.PurchaseSkuListener
import lib.core.shared.app.monitoring.crash.ErrorReporter
import app.theme.ThemeActivity
import app.ui.event.selection.ProTabPagerAdapter

import tech.torbevik.cdt.R

class PurchaseActivity : ThemeActivity(), h {

    var billingClient: c? = null
    lateinit var skuDetails: List<SkuDetails>
    private var openedTime: Date? = null

    override fun F(): Boolean {
        f.a()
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
        G(toolbar)
        val settings = getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
        val userNameS: String = settings.getString("USER_NAME_SIMPLE", "Unknown")!!
        try {
            if (Settings.System.getString(contentResolver, "firebase.test.lab") != "true") {
                //Firebase Analytics
                val bundleAny = Bundle()
                bundleAny.putString("term", userNameS)
                bundleAny.putString("item_name", "OPENED_\$\$\$_Purchase_UserName")
                FirebaseAnalytics.getInstance(this).a.d(null, "view_item", bundleAny, false, true, null)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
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
                        FirebaseAnalytics.getInstance(this).a.d(null, "view_item", bundleAny, false, true, null)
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
                        FirebaseAnalytics.getInstance(this).a.d(null, "view_item", bundleAny, false, true, null)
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
                    FirebaseAnalytics.getInstance(this).a.d(null, "view_item", bundleAny, false, true, null)
                }
            } catch (ee: Exception) {
                ee.printStackTrace()
            }
        }
        B()!!.m(true)
        B()!!.n(true)
        toolbar.title = "  " + toolbar.title

        vpGetPRO.adapter = ProTabPagerAdapter(this)
        tabGetPRO.setupWithViewPager(vpGetPRO)
        tabGetPRO.tabMode = TabLayout.MODE_SCROLLABLE

        vpGetPRO.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val calendar: Calendar = Calendar.getInstance()
        openedTime = calendar.time
        btnGetPRO.setOnClickListener(app.purchase.BuyButtonClickListener(this))
        btnGetPRO.visibility = View.INVISIBLE
        if (!AppFlavor.isPro) {
            startBillingConnection()
        }
    }


    private fun startBillingConnection() {
        if (billingClient==null) {
            billingClient = d(null, this, this)
        }
        val listener = object : e {
            override fun b(result: g) {
                val deviceLanguage =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        val locale = this@PurchaseActivity.applicationContext.resources.configuration.locales[0]
                        locale.country + " " + locale.displayCountry + " " + locale.displayName
                    } else {
                        "Unknown"
                    }
                if (result.a == 0) {
                    Log.d("PurchaseActivity", "BILLING | startConnection | RESULT OK")
                    try {
                        if (Settings.System.getString(
                                this@PurchaseActivity.contentResolver, "firebase.test.lab") != "true") {
                            //Firebase Analytics
                            val bundleAny = Bundle()
                            val term = "u:" + deviceLanguage
                            bundleAny.putString("term", term)
                            bundleAny.putString("item_name", "CHECK_OK_BILLING")
                            FirebaseAnalytics.getInstance(this@PurchaseActivity).a.d(null, "view_item", bundleAny, false, true, null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    if (billingClient!!.b()) {
                        val skuList = ArrayList<String>()
                        productIds.forEach {
                            skuList.add(it)
                        }
                        val params = i()
                        params.a = "inapp"
                        params.b = skuList
                        try {
                            billingClient!!.d(params,
                                app.purchase.PurchaseSkuListener(this@PurchaseActivity))
                        } catch (e : Exception) {
                            ErrorReporter.instance.report(Exception("onLoadProducts FAIL. Exception!$e"))
                        }
                    }
                    else {
                        Log.d("PurchaseActivity", "Billing Client not ready")
                    }
                } else {
                    Log.d("PurchaseActivity", "BILLING | startConnection | RESULT: " + result.a)
                    try {
                        if (Settings.System.getString(
                                this@PurchaseActivity.contentResolver, "firebase.test.lab") != "true") {
                            //Firebase Analytics
                            val bundleAny = Bundle()
                            val term = "u:" + deviceLanguage
                            bundleAny.putString("term", term)
                            bundleAny.putString("item_name", "CHECK_FAIL_BILLING")
                            FirebaseAnalytics.getInstance(this@PurchaseActivity).a.d(null, "view_item", bundleAny, false, true, null)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    ErrorReporter.instance.report(Exception("CHECK_BILLING_FAIL : " + result.a))

                }
            }
            override fun a() {
                Log.d("PurchaseActivity", "BILLING | onBillingServiceDisconnected | DISCONNECTED")
            }
        }
        // Connects the billing client to the Play Store billing service
        val client = billingClient!! as d
        if (client.b()) {
            k.b.a.b.g.i.a.a("BillingClient", "Service connection is valid. No need to re-initialize.")
            listener.b(s.k)
        } else {
            val state = client.a
            if (state == 1) {
                k.b.a.b.g.i.a.b("BillingClient",
                    "Client is already in the process of connecting to billing service.")
                listener.b(s.d)
            } else if (state == 3) {
                k.b.a.b.g.i.a.b("BillingClient",
                    "Client was already closed and can't be reused. Please create another instance.")
                listener.b(s.l)
            } else {
                client.a = 1
                val broadcastManager = client.d
                val purchasesReceiver = broadcastManager.b
                val receiverContext = broadcastManager.a
                val filter = IntentFilter("com.android.vending.billing.PURCHASES_UPDATED")
                if (!purchasesReceiver.b) {
                    receiverContext.registerReceiver(purchasesReceiver.c.b, filter)
                    purchasesReceiver.b = true
                }
                k.b.a.b.g.i.a.a("BillingClient", "Starting in-app billing setup.")
                client.g = r(client, listener)
                val intent = Intent("com.android.vending.billing.InAppBillingService.BIND")
                intent.setPackage("com.android.vending")
                val services = client.e.packageManager.queryIntentServices(intent, 0)
                if (services != null && services.isNotEmpty()) {
                    val serviceInfo = services[0].serviceInfo
                    if (serviceInfo != null) {
                        val packageName = serviceInfo.packageName
                        val name = serviceInfo.name
                        if ("com.android.vending" == packageName && name != null) {
                            val componentName = ComponentName(packageName, name)
                            val bindIntent = Intent(intent)
                            bindIntent.component = componentName
                            bindIntent.putExtra("playBillingLibraryVersion", client.b)
                            if (client.e.bindService(bindIntent, client.g, 1)) {
                                k.b.a.b.g.i.a.a("BillingClient", "Service was bonded successfully.")
                                return
                            }
                            k.b.a.b.g.i.a.b("BillingClient", "Connection to Billing service is blocked.")
                        } else {
                            k.b.a.b.g.i.a.b("BillingClient", "The device doesn't have valid Play Store.")
                        }
                    }
                }
                client.a = 0
                k.b.a.b.g.i.a.a("BillingClient", "Billing service unavailable on device.")
                listener.b(s.c)
            }
        }
    }

    override fun b(resultResponse: g, purchases: List<Purchase?>?) {
        Log.d("PurchaseActivity","onPurchasesUpdated: " + resultResponse.a)
        when {
           resultResponse.a == 0 && purchases != null && (purchases).isNotEmpty() -> {
               val settings = applicationContext.getSharedPreferences("CDT_PREFS", Context.MODE_PRIVATE)
               val editor = settings.edit()
               editor.putBoolean("PRO_PACK_BOUGHT", true)
               editor.commit()
               AppFlavor.isPro = true
               btnGetPRO.visibility = View.GONE
               val purchase = (purchases).firstOrNull()
               // Acknowledge the purchase if it hasn't already been acknowledged.
               if (purchase != null && !purchase.c.optBoolean("acknowledged", true) ){
                   val purchaseToken = purchase.a()
                       ?: throw IllegalArgumentException("Purchase token must be set")
                   val acknowledgePurchaseParams = k.a.a.a.a()
                   acknowledgePurchaseParams.a = purchaseToken
                   billingClient!!.a(acknowledgePurchaseParams, app.purchase.MultiplePurchaseResultListener(this@PurchaseActivity))
               }
            }
            // handle user cancelation.
            resultResponse.a == 1 -> {
                Log.d("PurchaseActivity", "onPurchasesUpdated() response: User cancelled ${resultResponse.a}")

                try {
                    if (Settings.System.getString(
                            this@PurchaseActivity.contentResolver, "firebase.test.lab") != "true") {
                        //Firebase Analytics
                        val bundleAny = Bundle()
                        val term = "S: " + "PurchaseActivity"
                        bundleAny.putString("term", term)
                        bundleAny.putString("item_name", "ACTION_\$\$\$_Purchase_USER_CANCELED")
                        FirebaseAnalytics.getInstance(this).a.d(null, "view_item", bundleAny, false, true, null)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
            else -> {
                // handle any other error codes.
                Log.e("PurchaseActivity","onPurchasesUpdated - Unknown response code: ${resultResponse.a}")

                ErrorReporter.instance.report(Exception("onPurchasesUpdated NOT DONE : " + resultResponse.a))
            }
        }
    }

    /**
     * Acknowledges every in-app purchase that is not acknowledged yet.
     **/
    fun acknowledgeUnacknowledgedPurchases()
    {
        val localBillingClient = billingClient!!
        val r = localBillingClient.c("inapp")

        r.a?.let { purchases ->
            for (purchase in purchases) {
                if (!purchase.c.optBoolean("acknowledged", true)) {
                    val purchaseToken = purchase.a()
                        ?: throw IllegalArgumentException("Purchase token must be set")
                    val acknowledgePurchaseParams = k.a.a.a.a()
                    acknowledgePurchaseParams.a = purchaseToken
                    billingClient!!.a(acknowledgePurchaseParams, PurchaseAcknowledgeCallback)
                }
            }
        }
    }
    object  PurchaseAcknowledgeCallback: b {
        override fun a(billingResult: g) {
            val responseCode = billingResult.a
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
        val currentClient = billingClient
        if (currentClient != null) {
            // Ends the connection to the billing service
            val client = currentClient as d
            try {
                client.d.a()
                val connection = client.g
                if (connection != null) {
                    synchronized(connection.a) {
                        connection.c = null
                        connection.b = true
                    }
                }
                if (client.g != null && client.f != null) {
                    k.b.a.b.g.i.a.a("BillingClient", "Unbinding from service.")
                    client.e.unbindService(client.g)
                    client.g = null
                }
                client.f = null
                val executor = client.r
                if (executor != null) {
                    executor.shutdownNow()
                    client.r = null
                }
            } catch (e: Exception) {
                val message = e.toString()
                k.b.a.b.g.i.a.b("BillingClient",
                    "There was an exception while ending connection: " + message)
            } finally {
                client.a = 3
            }
        }
    }
}
