/*
 * Stand-in for Google Play Billing, which no registry here serves: a store that answers unpaid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/**
 * The billing client. Its store lists every product asked for, at one price; the owned purchases
 * are empty and a purchase flow ends cancelled, so nothing is ever bought. Only a test's own call
 * to {@link #recordOwnedPurchase} adds an owned purchase.
 */
public final class BillingClient {
    public static final class SkuType {
        public static final String INAPP = "inapp";
    }

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int ITEM_NOT_OWNED = 8;
    }

    static final String PRICE = "US$1.99";
    private static final List<Purchase> ownedPurchases = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    /** For tests only: the store owns this purchase from now on. */
    public static void recordOwnedPurchase(Purchase purchase) {
        ownedPurchases.add(purchase);
    }

    /** For tests only: the store forgets every purchase. */
    public static void clearOwnedPurchases() {
        ownedPurchases.clear();
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        // Ready at once and always OK, unlike the library, which connects asynchronously and can
        // fail or disconnect.
        ready = true;
        handler.post(() -> stateListener.onBillingSetupFinished(result(BillingResponseCode.OK)));
    }

    public void endConnection() {
        ready = false;
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            // Any sku gets details at one fixed price; the library answers only for products the
            // store defines.
            details.add(new SkuDetails(sku, PRICE));
        }
        handler.post(() -> responseListener.onSkuDetailsResponse(result(ready ? BillingResponseCode.OK : BillingResponseCode.SERVICE_DISCONNECTED), details));
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        // The sku type is ignored here, unlike the library, which filters by it.
        return new Purchase.PurchasesResult(BillingResponseCode.OK, new ArrayList<>(ownedPurchases));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        // No purchase screen opens; the listener always hears USER_CANCELED with a null list.
        handler.post(() -> listener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null));
        return result(BillingResponseCode.OK);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        int code = BillingResponseCode.ITEM_NOT_OWNED;
        for (Purchase purchase : ownedPurchases) {
            if (purchase.getPurchaseToken() != null && purchase.getPurchaseToken().equals(params.purchaseToken)) {
                try {
                    purchase.acknowledge();
                    code = BillingResponseCode.OK;
                } catch (org.json.JSONException e) {
                    code = BillingResponseCode.ITEM_NOT_OWNED;
                }
            }
        }
        BillingResult answer = result(code);
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(answer));
    }

    private static BillingResult result(int code) {
        return new BillingResult(code, "");
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
