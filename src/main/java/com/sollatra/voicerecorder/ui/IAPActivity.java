/*
 * Sells a single one-time product, ads_unlock, through the Play Billing library. onCreate picks
 * the layout by store, wires the purchase button on Google Play and connects a BillingClient. When
 * setup succeeds and the feature check passes, queryPurchases fetches the product details, stores
 * them in adsUnlockPurchase and shows the price on the UI thread. The button starts the billing
 * flow with those details, and the outcome arrives in onPurchasesUpdated, which acknowledges the
 * purchase, records it in SettingsStore, returns RESULT_OK and closes the screen. billingReady,
 * subscriptionsSupported and adsUnlockPurchase are written from billing callbacks and read on the
 * button path.
 */
package com.sollatra.voicerecorder.ui;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.TextFormatUtils;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;

import java.util.List;

import collect.ReadOnlyList;

public class IAPActivity extends AppCompatActivity implements PurchasesUpdatedListener, AcknowledgePurchaseResponseListener {

    private BillingClient billingClient;
    /**
     * Set only in onBillingSetupFinished; until then launchPurchaseFlow shows the not-available
     * toast.
     */
    private boolean billingReady;
    /**
     * Overwritten by the feature check after setup; it gates both queryPurchases and
     * launchPurchaseFlow.
     */
    private boolean subscriptionsSupported;
    private SettingsStore preferences;
    /**
     * Filled by the product details response. It is null until that response arrives, or for good
     * if the query fails, which launchPurchaseFlow reports with the try-again toast.
     */
    private ProductDetails adsUnlockPurchase = null;
    private TextView lifetimePriceView;

    public IAPActivity() {
        // initialize booleans
        // - billing is not ready until the connection has been set up
        billingReady = false;

        // - assumed supported until the connection result updates this flag
        subscriptionsSupported = true;
    }

    private void showThanksAndFinish() {
        Toast.makeText(getApplicationContext(), getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Returns silently if the details, the price view (null outside Google Play) or a one-time
     * offer is missing, leaving the view's existing text.
     */
    private void showPrice(ProductDetails details) {
        if (details == null) return;

        if (lifetimePriceView == null) return;

        ProductDetails.OneTimePurchaseOfferDetails phase = details.getOneTimePurchaseOfferDetails();
        if (phase == null) return;

        String price = phase.getFormattedPrice();
        lifetimePriceView.setText(price);
    }

    private void launchPurchaseFlow(ProductDetails product) {

        // Outside Google Play the button is not wired, so this guard returns without any message.
        if (Utils.appStore != Utils.AppStore.GOOGLE_PLAY) return;

        if (billingReady && subscriptionsSupported) {
            // The only caller passes adsUnlockPurchase, so this null check also covers the field
            // used to build the params below.
            if (product == null) {
                Toast.makeText(this, "Google Play Billing not available yet, try again later.", Toast.LENGTH_SHORT).show();
                return;
            }

            ReadOnlyList productDetailsParamsList =
                    ReadOnlyList.of(
                            BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(adsUnlockPurchase).build()
                    );

            BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build();

            // Launch the billing flow
            billingClient.launchBillingFlow(IAPActivity.this, billingFlowParams);
        } else {
            Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the details of the in-app product ads_unlock; nothing is queried when
     * subscriptionsSupported is false.
     */
    private void queryPurchases() {
        if (subscriptionsSupported) {
            // query the product details of the ads unlock in-app product
            QueryProductDetailsParams queryPurchasesParams =
                    QueryProductDetailsParams.newBuilder().setProductList(
                            ReadOnlyList.of(
                                    QueryProductDetailsParams.Product.newBuilder().setProductId("ads_unlock").setProductType("inapp").build()
                            )
                    ).build();

            billingClient.queryProductDetailsAsync(queryPurchasesParams, new ProductDetailsResponseListener() {
                private void updateAdsUnlock(List<ProductDetails> productDetails) {
                    // If several entries carry the ads_unlock id, the last one is kept; with no
                    // match, the field keeps its previous value.
                    for (ProductDetails prod : productDetails) {
                        if (prod.getProductId().equals("ads_unlock")) {
                            adsUnlockPurchase = prod;
                        }
                    }

                    showPrice(adsUnlockPurchase);
                }

                @Override
                public void onProductDetailsResponse(@NonNull BillingResult result, @NonNull List<ProductDetails> productDetails) {
                    // A failed query is dropped without a retry, so the price stays unshown and
                    // the button keeps showing the try-again toast.
                    if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                        return;
                    }

                    // Switches to the UI thread because updateAdsUnlock ends in showPrice, which
                    // sets text on a view.
                    runOnUiThread(() -> updateAdsUnlock(productDetails));
                }
            });
        }
    }

    /**
     * Receives the results of the acknowledgePurchase calls made in onPurchasesUpdated; the result
     * is not used.
     */
    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResponseCode) {
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, @Nullable List<Purchase> purchases) {
        // A null list ends processing; the BillingResult code itself is not examined.
        if (purchases == null) {
            return;
        }

        for (Purchase purchase : purchases) {
            // Pending purchases, which enablePendingPurchases lets through, are skipped until a
            // later update reports them as PURCHASED.
            if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                continue;
            }

            // A purchase that is not yet acknowledged is acknowledged here; an acknowledged one
            // goes straight to the product check.
            if (!purchase.isAcknowledged()) {
                AcknowledgePurchaseParams acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken())
                                .build();

                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
            }

            // Each purchase that contains ads_unlock is stored as purchased, sets RESULT_OK and
            // finishes with a thanks toast; other products are ignored.
            List<String> prods = purchase.getProducts();
            for (String prod : prods) {
                if (prod.equals("ads_unlock")) {
                    preferences.setPurchased("ads_unlock", true);
                    setResult(RESULT_OK);

                    showThanksAndFinish();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Utils.applyTheme(this, false);

        // set the default return code for backing out
        setResult(RESULT_CANCELED);

        // Store setup
        setContentView(Utils.appStore != Utils.AppStore.GOOGLE_PLAY ?
                R.layout.layout_billing_not_available :
                R.layout.activity_premium);

        // UI init
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setTitle("");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        preferences = new SettingsStore(IAPActivity.this);

        // Google Play
        if (Utils.appStore == Utils.AppStore.GOOGLE_PLAY) {

            // The price view and the button exist only in the premium layout, so they are looked
            // up only for Google Play.
            lifetimePriceView = findViewById(R.id.lifetime_price);
            findViewById(R.id.lifetime_button).setOnClickListener(this::onLifetimeButtonClick);
            setupPrivacyLink();
        }

        // Billing
        billingClient = BillingClient.newBuilder(IAPActivity.this)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        // The connection is started for every store. Its callback may arrive after onCreate
        // returns, so the price appears later.
        billingClient.startConnection(new BillingClientStateListener() {
            // A disconnect neither reconnects nor clears billingReady.
            @Override
            public void onBillingServiceDisconnected() {
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                billingReady = result.getResponseCode() == BillingClient.BillingResponseCode.OK;

                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // query feature support
                    BillingResult subResult = billingClient.isFeatureSupported("fff");

                    // Feature check with a fixed feature string. Only an OK response keeps
                    // subscriptionsSupported true, and any other response blocks both the price
                    // query and purchases.
                    subscriptionsSupported = (subResult.getResponseCode() == BillingClient.BillingResponseCode.OK);

                    // load the product details to show the price
                    queryPurchases();
                } else {
                    result.getResponseCode();
                }
            }
        });

        // Logged on every creation, including recreation after a configuration change.
        FirebaseAnalytics.getInstance(this).logEvent("display_subscriptions", null);
    }

    /**
     * Tries the market: scheme first and falls back to the web store URL when no activity handles
     * it.
     */
    public void onGooglePlayClick(View v) {
        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
        try {
            startActivity(Utils.createViewIntent("market://details?id=" + appPackageName));
        } catch (ActivityNotFoundException anfe) {
            startActivity(Utils.createViewIntent("http://play.google.com/store/apps/details?id=" + appPackageName));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        //noinspection SimplifiableIfStatement
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void onLifetimeButtonClick(View v) {
        launchPurchaseFlow(adsUnlockPurchase);
    }

    /**
     * Called only in the Google Play branch, where the privacy TextView exists in the layout.
     */
    private void setupPrivacyLink() {
        TextView t = findViewById(R.id.privacy);
        TextFormatUtils.stripLinkUnderlines(t);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
