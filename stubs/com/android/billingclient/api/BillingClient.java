// Stand-in for Google Play Billing (com.android.billingclient.api.BillingClient): there is no Play
// Store here, so the client answers unpaid. Every answer is posted to the main Looper, as the real
// client answers later (MainActivity starts the connection before its drawer exists). The store
// reports BILLING_UNAVAILABLE until a test calls setPurchasesForTest; then it is available and owns
// just the purchases the test named. Lists handed to listeners are never null. Members are the
// ones the app calls, under the names it calls them (some are shortened: b()/a() on the builder,
// g() = query purchases, f() = query purchase history).
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BillingClient {

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int BILLING_UNAVAILABLE = 3;
        int ITEM_UNAVAILABLE = 4;
        int ITEM_NOT_OWNED = 8;
    }

    public @interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    // Purchases the store owns, by sku type. Empty means no store (BILLING_UNAVAILABLE).
    private static final Map<String, List<Purchase>> testPurchases = new HashMap<>();

    /**
     * Test hook only; the app never calls it. Makes the store available and owning the given
     * purchases of the given type (SkuType.INAPP or SkuType.SUBS; an empty list means available
     * with nothing bought). Passing null removes that type; with no type left the store is
     * unavailable again.
     */
    public static void setPurchasesForTest(String skuType, List<Purchase> purchases) {
        if (purchases == null) {
            testPurchases.remove(skuType);
        } else {
            testPurchases.put(skuType, new ArrayList<>(purchases));
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder() {
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder b() {
            return enablePendingPurchases();
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }

        public BillingClient a() {
            return build();
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int setupCode = BillingResponseCode.SERVICE_DISCONNECTED;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    private BillingResult state() {
        return new BillingResult(setupCode);
    }

    private List<Purchase> owned(String skuType) {
        List<Purchase> list = testPurchases.get(skuType);
        if (setupCode != BillingResponseCode.OK || list == null) {
            return new ArrayList<>();
        }
        return new ArrayList<>(list);
    }

    public void startConnection(BillingClientStateListener listener) {
        handler.post(() -> {
            setupCode = testPurchases.isEmpty() ? BillingResponseCode.BILLING_UNAVAILABLE : BillingResponseCode.OK;
            listener.onBillingSetupFinished(state());
        });
    }

    public BillingResult isFeatureSupported(String feature) {
        return state();
    }

    // The store has no product catalogue, so no details are found.
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        handler.post(() -> listener.onProductDetailsResponse(state(), new ArrayList<>()));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener listener) {
        handler.post(() -> listener.onSkuDetailsResponse(state(), new ArrayList<>()));
    }

    // Nothing can be bought here: the flow fails and the listener hears of it with no purchases.
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult result = new BillingResult(setupCode == BillingResponseCode.OK
                ? BillingResponseCode.ITEM_UNAVAILABLE : setupCode);
        handler.post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, null));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        handler.post(() -> {
            int code = setupCode;
            if (code == BillingResponseCode.OK) {
                code = BillingResponseCode.ITEM_NOT_OWNED;
                for (List<Purchase> list : testPurchases.values()) {
                    for (Purchase purchase : list) {
                        if (purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                            purchase.acknowledge();
                            code = BillingResponseCode.OK;
                        }
                    }
                }
            }
            listener.onAcknowledgePurchaseResponse(new BillingResult(code));
        });
    }

    // queryPurchasesAsync
    public void g(String skuType, PurchasesResponseListener listener) {
        handler.post(() -> listener.onQueryPurchasesResponse(state(), owned(skuType)));
    }

    // queryPurchaseHistoryAsync: the store's history is what it owns.
    public void f(String skuType, PurchaseHistoryResponseListener listener) {
        handler.post(() -> listener.onPurchaseHistoryResponse(state(), owned(skuType)));
    }
}
