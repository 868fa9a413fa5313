/*
 * Sells the yearly and monthly subscriptions. Builds for other app stores are sent to IAPActivity,
 * and this screen then connects billing, queries both SKUs and shows the monthly price and the
 * yearly price next to a struck-through figure of twelve months at the monthly rate. A button
 * starts the billing flow for the matching details. When a stored subscription is active, not
 * auto-renewing and of a different SKU, the flow is built as a subscription update from its stored
 * token. Purchase updates acknowledge purchases not yet acknowledged, save the subscription and
 * finish with RESULT_OK; otherwise the result stays RESULT_CANCELED.
 */
package com.sollatra.voicerecorder.ui;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.StrikethroughSpan;
import android.text.style.URLSpan;
import android.view.Menu;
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
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.consent.SettingsStore;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;

public class SubscriptionsDemoActivity extends AppCompatActivity implements PurchasesUpdatedListener, SkuDetailsResponseListener, AcknowledgePurchaseResponseListener {

    private BillingClient billingClient;
    /**
     * Set by onSkuDetailsResponse; while still null, launchPurchaseFlow reports that billing is
     * not available yet.
     */
    private SkuDetails yearlySku = null;
    private SkuDetails monthlySku = null;
    private TextView yearlyPriceView;
    private TextView monthlyPriceView;
    private SettingsStore prefs;

    /**
     * Taken from the setup result, and checked by launchPurchaseFlow before it looks at the
     * details.
     */
    private boolean billingAvailable = false;

    /**
     * Makes the privacy text's links clickable and swaps every URL span that reaches offset 295 or
     * later for a URLSpanNoUnderline over the same range; spans that end before that offset keep
     * their default style.
     */
    private void showPrivacyLinks() {
        TextView privacy = findViewById(R.id.privacy);
        privacy.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spannableString = new SpannableString(privacy.getText());
        URLSpan[] spans =  spannableString.getSpans(295, spannableString.length(), URLSpan.class);
        for (URLSpan span : spans) {
            int spanStart = spannableString.getSpanStart(span);
            int spanEnd = spannableString.getSpanEnd(span);
            // The old span is removed first so each range ends up with a single URL span.
            spannableString.removeSpan(span);
            spannableString.setSpan(new Utils.URLSpanNoUnderline(span.getURL()), spanStart, spanEnd, 0);
        }

        privacy.setText(spannableString);
    }



    /**
     * Thanks the user and closes; callers set RESULT_OK before calling this.
     */
    private void onPurchaseComplete() {
        Toast.makeText(getApplicationContext(), getString(R.string.thanks_for_purchase), Toast.LENGTH_LONG).show();
        finish();
    }

    /**
     * Does nothing until both price views and both details objects exist; onSkuDetailsResponse
     * calls it after each reply.
     */
    private void showPrices(SkuDetails monthly, SkuDetails yearly) {

        if (monthlyPriceView == null || yearlyPriceView == null) return;

        if (monthly == null || yearly == null)
            return;

        monthlyPriceView.setText(monthly.a());

        NumberFormat formatter = NumberFormat.getCurrencyInstance();
        formatter.setCurrency(Currency.getInstance(monthly.c()));
        // Twelve times monthly.b(), divided by 1,000,000, formatted in the currency whose code c()
        // returns; e.g. a b() of 2,990,000 gives 35.88. Currency.getInstance throws
        // IllegalArgumentException if c() is not a valid ISO 4217 code.
        String monthlyPriceFormatted = formatter.format(monthly.b() * 12 / 1000000d);

        Spannable spannable = new SpannableString(String.format("%s %s", monthlyPriceFormatted, yearly.a()));
        // The strikethrough covers only the computed annual figure, which comes first in the
        // combined string.
        spannable.setSpan(new StrikethroughSpan(), 0, monthlyPriceFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        yearlyPriceView.setText(spannable);
    }

    /**
     * Returns early at each of three checks: silently for other store builds, and with a toast
     * when billing setup failed or the chosen details have not loaded yet.
     */
    private void launchPurchaseFlow(SkuDetails sku) {
        if (Utils.appStore != Utils.AppStore.GOOGLE_PLAY) {
            return;
        }

        if (!billingAvailable) {
            Toast.makeText(this, "Google Play Billing not available", Toast.LENGTH_SHORT).show();
            return;
        }

        if (sku == null) {
            Toast.makeText(this, "Google Play Billing not available yet, try again later.", Toast.LENGTH_SHORT).show();
            return;
        }

        BillingFlowParams.SubscriptionUpdateParams upgradeSubscription;

        BillingFlowParams billingFlow = BillingFlowParams.a()
                .setSkuDetails(sku)
                .a();

        // Only in this case is the plain flow above replaced by one that carries update params
        // built from the stored token; an active auto-renewing subscription, or the same SKU,
        // keeps the plain flow.
        if (prefs.isSubscriptionActive() && !prefs.isAutoRenewing()) {
            String subscriptionSku = prefs.getSubscriptionSku();
            String subscriptionToken = prefs.getSubscriptionToken();
            if (!subscriptionSku.equals(sku.d())) {
                upgradeSubscription = BillingFlowParams.SubscriptionUpdateParams
                        .a()
                        .b(subscriptionToken)
                        .d(1)
                        .a();

                billingFlow = BillingFlowParams.a()
                        .setSubscriptionUpdateParams(upgradeSubscription)
                        .setSkuDetails(sku)
                        .a();
            }
        }


        billingClient.launchBillingFlow(this, billingFlow);

    }
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
        // Ignores a null list. For each purchase whose b() is 1, it sends an acknowledgement when
        // g() is false; this activity is the listener, and its onAcknowledgePurchaseResponse is
        // empty.
        if (purchases == null) {
            return;
        }

        for (Purchase purchase:
                purchases
             ) {
            if (purchase.b() == 1) {
                if (!purchase.g()) {
                    // Подтверждаем покупку, если это не было сделано ранее
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.b()
                                    .b(purchase.d())
                                    .a();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                }

                // Strings from f() are matched against the two known SKUs; null entries and any
                // other value are skipped, and a match saves the purchase details and finishes
                // with RESULT_OK.
                for (String sku:
                        purchase.f()) {
                    if (sku == null) continue;
                    if (sku.equals("yearly_subscription")) {
                        prefs.saveSubscription(sku, purchase.h(), purchase.c(), purchase.d());
                        setResult(RESULT_OK);
                        onPurchaseComplete();
                    }
                    if (sku.equals("monthly_subscription")) {
                        prefs.saveSubscription(sku, purchase.h(), purchase.c(), purchase.d());
                        setResult(RESULT_OK);
                        onPurchaseComplete();
                    }
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finish() only marks this activity to close, so the rest of onCreate still runs after
        // IAPActivity is started.
        if (Utils.appStore != Utils.AppStore.GOOGLE_PLAY) {
            Intent premiumActivity = new Intent(getApplicationContext(), IAPActivity.class);
            finish();
            startActivity(premiumActivity);
        }

        Utils.applyTheme(this, false);
        setResult(RESULT_CANCELED);
        setContentView(R.layout.layout_premium_demo);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        yearlyPriceView = findViewById(R.id.yearly_price);
        monthlyPriceView = findViewById(R.id.monthly_price);
        prefs = new SettingsStore(this);

        View trialView = findViewById(R.id.trial);
        // INVISIBLE rather than GONE keeps the trial view's space in the layout.
        trialView.setVisibility(prefs.isTrialNotGranted() ? View.VISIBLE : View.INVISIBLE);
        setTitle("");

        showPrivacyLinks();

        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .b()
                .a();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult result) {
                // Stored before the query so the purchase buttons know the setup outcome even
                // before the details arrive.
                billingAvailable = result.b() == 0;
                if (result.b() == 0) {
                    // Both SKUs go in one query, and the results arrive in onSkuDetailsResponse.
                    List<String> skuList = new ArrayList<>();
                    skuList.add("yearly_subscription");
                    skuList.add("monthly_subscription");
                    SkuDetailsParams.Builder params = SkuDetailsParams.c();
                    params.setSkusList(skuList).setType("subs");

                    billingClient.querySkuDetailsAsync(params.a(), SubscriptionsDemoActivity.this);
                } else {
                    result.b();
                }
            }

            @Override
            public void k() {
            }
        });

        findViewById(R.id.monthly_button).setOnClickListener((View v) -> { SubscriptionsDemoActivity.this.onMonthlyButtonClick(v); });
        findViewById(R.id.yearly_button).setOnClickListener((View v) -> { SubscriptionsDemoActivity.this.onYearlyButtonClick(v); });

        // Logs the display_subscriptions event each time this screen is created.
        FirebaseAnalytics.getInstance(this).logEvent("display_subscriptions", null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.subscriptions_demo_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
            // The close item behaves like Up, and both act as Back.
            case R.id.close:
                super.onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void onMonthlyButtonClick(View view) {
        launchPurchaseFlow(monthlySku);
    }

    private void onYearlyButtonClick(View view) {
        launchPurchaseFlow(yearlySku);
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
        // Runs on the UI thread because it changes views. Entries are sorted into yearlySku and
        // monthlySku by d(), so a reply lacking one keeps the earlier value, and the prices appear
        // only once both are known.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                for (SkuDetails sku:
                        skuDetailsList) {
                    if (sku.d().equals("yearly_subscription")) {
                        yearlySku = sku;
                    }
                    if (sku.d().equals("monthly_subscription")) {
                        monthlySku = sku;
                    }

                }
                showPrices(monthlySku, yearlySku);
            }
        });
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

    }
}
