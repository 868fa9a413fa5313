/*
 * Shows the user's current subscription. The activity connects the billing client, and once setup
 * succeeds it copies the auto-renew flag from SettingsStore and asks for details of the stored
 * subscription SKU. The asynchronous details callback hides the progress view and fills in the
 * price and renewal text. If setup fails, a "billing not available" view replaces the progress
 * view. A link opens the store's subscription page and adds sku and package parameters when the
 * sku field is non-null.
 */
package com.sollatra.voicerecorder.ui;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionsActivity extends AppCompatActivity implements SkuDetailsResponseListener, PurchasesUpdatedListener {

    private BillingClient billingClient;

    /**
     * Copied from SettingsStore before the details query starts, so it is already set when
     * onSkuDetailsResponse reads it.
     */
    private boolean autoRenew;
    private  String sku = null;

    private SettingsStore prefs;

    /**
     * Tries the store app's URI first and opens the web page when no activity can handle it, which
     * is signalled by ActivityNotFoundException.
     */
    private void openSubscriptionsStore() {
        String uri = "market://subscriptions";
        String webUri = "https://play.google.com/store/account/subscriptions";
        if (sku != null) {
            uri += "?sku=" + sku + "&package=" + getPackageName();
            webUri += "?sku=" + sku + "&package=" + getPackageName();
        }
        try {
            startActivity(Utils.createViewIntent(uri));
        } catch (ActivityNotFoundException anfe) {
            startActivity(Utils.createViewIntent(webUri));
        }
    }

    /**
     * Requests details for a single subs-type SKU; the reply reaches onSkuDetailsResponse because
     * this activity is passed as the listener.
     */
    private void querySubscription(String sku) {
        List<String> skuList = new ArrayList<>();
        skuList.add(sku);

        SkuDetailsParams.Builder params = SkuDetailsParams.c();
        params.setSkusList(skuList).setType("subs");

        billingClient.querySkuDetailsAsync(params.a(), this);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {

        findViewById(R.id.progress).setVisibility(View.GONE);

        if (skuDetailsList.size() > 0) {
            SkuDetails skuDetails = skuDetailsList.get(0);

            boolean monthly = skuDetails.d().equals("monthly_subscription");

            String price = skuDetails.a() + " / " + (monthly ? "month" : "year");
            String autoRenewing = autoRenew ? "Automatically Renews" : "Cancels";

            ((TextView) findViewById(R.id.price)).setText(price);
            ((TextView) findViewById(R.id.renews)).setText(autoRenewing);

            findViewById(R.id.subscription_details).setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.applyTheme(this, true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("Subscriptions");
        setContentView(R.layout.activity_subscriptions);
        prefs = new SettingsStore(this);

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .b()
                .a();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                // Setup counts as successful only when b() returns 0, and the subscription query
                // runs only in that case.
                boolean ok = billingResult.b() == 0;
                if (ok) {
                    autoRenew = prefs.isAutoRenewing();
                    querySubscription(prefs.getSubscriptionSku());
                } else {
                    findViewById(R.id.progress).setVisibility(View.GONE);
                    findViewById(R.id.billing_not_available).setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void k() {
            }
        });
        findViewById(R.id.play_store_link).setOnClickListener((View v) -> { SubscriptionsActivity.this.onPlayStoreLinkClick(v); });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up behaves the same as Back.
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
    }

    private void onPlayStoreLinkClick(View view) {
        openSubscriptionsStore();
    }
}
