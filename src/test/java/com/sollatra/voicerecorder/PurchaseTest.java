/*
 * Checks what the purchase screens do for each way the tests seed BillingClient. They read the
 * toast, the activity result and what SettingsStore records afterwards. After noStore the screens
 * report that billing is not available. An empty purchase list for a SKU type gives the try-later
 * message. A seeded purchase passed to onPurchasesUpdated is acknowledged, unlocks pro and
 * finishes the screen with RESULT_OK. Store state is cleared both before and after each test.
 */
package com.sollatra.voicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.sollatra.voicerecorder.ui.IAPActivity;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.SubscriptionsActivity;
import com.sollatra.voicerecorder.ui.SubscriptionsDemoActivity;

import app.consent.SettingsStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The purchase screen and the two subscription screens on the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * The store reads the settings of the same application the screens write to, so assertions see
     * what a purchase stored.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SettingsStore store = new SettingsStore(app);

    @Before
    @After
    public void storeUnavailable() {
        // Also after: the stand-in's purchases are static and would reach later tests.
        SettingsTest.noStore();
    }

    @Test
    public void drawerPowerUpsRowOpensThePurchaseScreenWhichFindsNoBilling() throws Exception {
        MainActivity main = (MainActivity) AppStart.launch();
        // Starts the intent the drawer's power-ups row produced, then idles so the screen's
        // startup work has run.
        IAPActivity iap = (IAPActivity) AppStart.start(SettingsTest.tapDrawerRow(main, main.getString(R.string.power_ups)).intent);
        shadowOf(Looper.getMainLooper()).idle();

        iap.findViewById(R.id.lifetime_button).performClick();

        assertEquals("Google Play Billing not available", ShadowToast.getTextOfLatestToast());
        // Without billing, the screen cancels and nothing becomes premium.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(iap).getResultCode());
        assertFalse(store.isPremium());
    }

    @Test
    public void storeWithoutTheProductAsksToTryLater() throws Exception {
        // An empty in-app list makes billing reachable but with no product, which gives the
        // try-later toast.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, Collections.emptyList());
        IAPActivity iap = (IAPActivity) start(IAPActivity.class);

        iap.findViewById(R.id.lifetime_button).performClick();

        assertEquals("Google Play Billing not available yet, try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifetimePurchaseTheStoreReportsUnlocksProAndIsAcknowledged() throws Exception {
        Purchase bought = purchase("ads_unlock", false);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.INAPP, List.of(bought));
        IAPActivity iap = (IAPActivity) start(IAPActivity.class);

        // The update is passed straight to the screen's listener, as for a finished purchase;
        // idling lets the acknowledgement, the stored flag and the finish run.
        iap.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(bought));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(store.isPremium());
        assertTrue(bought.isAcknowledged());
        assertEquals(Activity.RESULT_OK, shadowOf(iap).getResultCode());
        assertTrue(iap.isFinishing());
        assertEquals(app.getString(R.string.thanks_for_purchase), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionScreensOnAStoreThatIsNotAvailable() throws Exception {
        Activity subscriptions = start(SubscriptionsActivity.class);
        // On an unavailable store, progress is hidden and the not-available view is shown.
        assertEquals(View.GONE, subscriptions.findViewById(R.id.progress).getVisibility());
        assertEquals(View.VISIBLE, subscriptions.findViewById(R.id.billing_not_available).getVisibility());

        Activity offer = start(SubscriptionsDemoActivity.class);
        // The offer screen still shows its trial, and its monthly button reports that billing is
        // not available.
        assertEquals(View.VISIBLE, offer.findViewById(R.id.trial).getVisibility());
        offer.findViewById(R.id.monthly_button).performClick();
        assertEquals("Google Play Billing not available", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionScreensOnAStoreWithoutDetails() throws Exception {
        // An empty subscription list: neither the not-available view nor the details are shown,
        // and buying yearly asks to try later.
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, Collections.emptyList());
        Activity subscriptions = start(SubscriptionsActivity.class);
        assertEquals(View.GONE, subscriptions.findViewById(R.id.progress).getVisibility());
        assertEquals(View.GONE, subscriptions.findViewById(R.id.billing_not_available).getVisibility());
        assertEquals(View.GONE, subscriptions.findViewById(R.id.subscription_details).getVisibility());

        Activity offer = start(SubscriptionsDemoActivity.class);
        offer.findViewById(R.id.yearly_button).performClick();
        assertEquals("Google Play Billing not available yet, try again later.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void subscriptionTheStoreReportsIsStoredAndUnlocksPro() throws Exception {
        Purchase subscribed = purchase("monthly_subscription", true);
        BillingClient.setPurchasesForTest(BillingClient.SkuType.SUBS, List.of(subscribed));
        SubscriptionsDemoActivity offer = (SubscriptionsDemoActivity) start(SubscriptionsDemoActivity.class);

        offer.onPurchasesUpdated(new BillingResult(BillingClient.BillingResponseCode.OK), List.of(subscribed));
        shadowOf(Looper.getMainLooper()).idle();

        // The subscription SKU and its auto-renew flag are stored, and the active subscription
        // also counts as premium.
        assertTrue(store.isSubscriptionActive());
        assertEquals("monthly_subscription", store.getSubscriptionSku());
        assertTrue(store.isAutoRenewing());
        assertTrue(store.isPremium());
        assertTrue(subscribed.isAcknowledged());
        assertEquals(Activity.RESULT_OK, shadowOf(offer).getResultCode());
        assertTrue(offer.isFinishing());
    }

    private Activity start(Class<? extends Activity> screen) throws Exception {
        // Idles the main looper after starting, so work the screen posts at start has run before
        // the caller asserts.
        Activity activity = AppStart.start(new Intent(app, screen));
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static Purchase purchase(String sku, boolean autoRenewing) {
        // A purchase in the PURCHASED state whose token is built from the SKU and whose last
        // argument sets auto-renewal.
        return new Purchase(new ArrayList<>(List.of(sku)), Purchase.PurchaseState.PURCHASED, 1700000000000L, "token-" + sku, false, autoRenewing);
    }
}
