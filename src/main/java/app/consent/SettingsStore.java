/*
 * Reads and writes app settings kept in several SharedPreferences files. One file holds general
 * state such as launches, trial, migration, sorting and password; the others hold one-time
 * purchases, the subscription, custom categories, per-recording pins and legacy favourites. Each
 * method opens the file it needs by name on each call, except getLegacyFavourites, which uses the
 * preferences field opened in the constructor. Writes go through apply, so they reach disk
 * asynchronously while later reads in the same process already see them. Some answers combine
 * stored flags: isPremium and shouldShowAds read the purchase and subscription files, and
 * getPassword clears the password when isPremium is false.
 */
package app.consent;

import android.content.Context;
import android.content.SharedPreferences;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SettingsStore {
    /**
     * Bound to the legacy favourites file; only getLegacyFavourites reads it.
     */
    private SharedPreferences preferences;
    private Context context;
    public SettingsStore(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("com.first75.voicerecorder2.FAVOURITE_DATA", Context.MODE_PRIVATE);
    }

    /**
     * Removes every pin string; convertRecordings calls this only after all recordings have moved
     * into the database.
     */
    public void clearRecordingPins() {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.RECORDING_PINS_KEY", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Keeps only categories that are unselected and custom, then rewrites the file as indexed keys
     * plus a count. Clearing first removes entries left over from a longer earlier list. Two kept
     * categories give ITEMS_SIZE 2 and keys CATEGORY_LIST0 and CATEGORY_LIST1, with matching
     * colour and icon keys.
     */
    public void saveCategories(List<Category> categories) {
        List<Category> temp = new ArrayList<>();
        for (Category category : categories) {
            if (!category.selected && Utils.isCustomCategory(category, context)) temp.add(category);
        }
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.CATEGORY_KEY", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.putInt("ITEMS_SIZE", temp.size());
        int i = 0;
        for (Category category : temp) {
            editor.putString("CATEGORY_LIST" + i, category.getName());
            editor.putInt("CATEGORY_COLOR" + i, category.getColorIndex());
            editor.putInt("CATEGORY_ICON" + i, category.getBackgroundIndex());
            i++;
        }
        editor.apply();
    }

    /**
     * Only ever sets the flag to true; nothing here sets it back to false.
     */
    public void setBillingAvailable() {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("BILLING_AVAILABLE", true);
        editor.apply();
    }

    /**
     * AFTER_MIGRATION takes the result of Utils.requiresMigration, so when that result is true
     * needsMigration returns false from then on.
     */
    public void markFirstLaunchDone() {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("FIRST_LAUNCH", false);
        editor.putLong("FIRST_LAUNCH_DATE", System.currentTimeMillis());
        editor.putBoolean("GOT_MESSAGE", true);
        editor.putBoolean("AFTER_MIGRATION", Utils.requiresMigration());
        editor.apply();
    }

    /**
     * Marks migration as handled whatever the outcome, and records in RECORDINGS_MIGRATED whether
     * it succeeded.
     */
    public void setMigrationFinished(boolean migrated) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("AFTER_MIGRATION", true);
        editor.putBoolean("RECORDINGS_MIGRATED", migrated);
        editor.apply();
    }

    public void setPassword(String password) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("PASSWORD", password);
        editor.apply();
    }

    /**
     * Each one-time purchase is a boolean stored under its sku; clearPurchases wipes them all at
     * once.
     */
    public void setPurchased(String sku, boolean available) {
        SharedPreferences.Editor editor = context.getSharedPreferences("PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).edit();
        editor.putBoolean(sku, available);
        editor.apply();
    }

    public void setSortOptions(int sortMode, boolean sortDescending, boolean pinFavourites) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putInt("SORT_MODE_KEY", sortMode);
        // The sortDescending argument is stored under the SORT_ASCENDING key, and isSortDescending
        // reads that same key back.
        editor.putBoolean("SORT_ASCENDING", sortDescending);
        editor.putBoolean("PIN_FAVOURITES_RECORDINGS_KEY", pinFavourites);
        editor.apply();
    }

    /**
     * Marks the subscription active and stores its sku, token, renewal flag and purchase value,
     * then records the trial state as granted.
     */
    public void saveSubscription(String sku, boolean autoRenewing, long purchaseId, String token) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SUBSCRIPTIONS_PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isActive", true);
        editor.putString("SKU", sku);
        editor.putString("token", token);
        editor.putBoolean("autoRenewing", autoRenewing);
        editor.putLong("purchaseDate", purchaseId);
        editor.apply();

        setTrialState(true);
    }

    public void setTrialState(boolean success) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        // Trial state is 1 after success and 2 after failure; until first set it is absent and
        // read as -1.
        editor.putInt("TRIAL_STATE", success ? 1 : 2);
        editor.apply();
    }

    public boolean isTrialStateUnset() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getInt("TRIAL_STATE", -1) == -1;
    }

    public boolean needsMigration() {
        SharedPreferences prefs = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE);
        // True only when the platform check asks for migration and no earlier run has set
        // AFTER_MIGRATION.
        return Utils.requiresMigration() && !prefs.getBoolean("AFTER_MIGRATION", false);
    }

    public boolean isAdsNotPersonalized() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getBoolean("ADS_NOT_PERSONALIZED", false);
    }

    public void setAdsNotPersonalized(boolean notPersonalized) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ADS_NOT_PERSONALIZED", notPersonalized);
        editor.apply();
    }

    public void setAppException() {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("APP_EXCEPTION", true);
        editor.apply();
    }

    @Deprecated
    public List<String> getLegacyFavourites() {
        List<String> files = new ArrayList<>();
        // Only version 1 data is read; any other or missing version yields an empty list. Null
        // entries within the counted range are skipped.
        if (1 == preferences.getInt("VERSION", 0)) {
            int size = preferences.getInt("ITEMS_SIZE", 0);
            if (size > 0) {
                for (int i = 0; i < size; i++) {
                    String file = preferences.getString("FAVOURITE_DATA" + i, null);
                    if (file != null) files.add(file);
                }
            }
        }
        return files;
    }

    public List<Category> getCategories() {
        SharedPreferences prefs = context.getSharedPreferences("com.first75.voicerecorder2.CATEGORY_KEY", Context.MODE_PRIVATE);
        List<Category> categories = new ArrayList<>();
        // Missing entries default to colour index 3 and icon index 1; null names are skipped, so
        // the list can be shorter than ITEMS_SIZE.
        int size = prefs.getInt("ITEMS_SIZE", 0);
        if (size > 0) {
            for (int i = 0; i < size; i++) {
                String categoryName = prefs.getString("CATEGORY_LIST" + i, null);
                int categoryColor = prefs.getInt("CATEGORY_COLOR" + i, 3);
                int categoryIcon = prefs.getInt("CATEGORY_ICON" + i, 1);
                if (categoryName != null) {
                    Category category = new Category(new ArrayList<>(), categoryName, false);
                    category.setColorIndex(categoryColor);
                    category.setBackgroundIndex(categoryIcon);
                    categories.add(category);
                }
            }
        }
        return categories;
    }

    public void setDefaultCategory(String category) {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putString("com.first75.voicerecorder2.DEFAULT_CATEGORY", category);
        editor.apply();
    }

    /**
     * Ads show only when there is no active subscription and neither ads_unlock nor remove_ads was
     * purchased.
     */
    public boolean shouldShowAds() {
        return !isSubscriptionActive() && !isPurchased("ads_unlock") && !isPurchased("remove_ads");
    }

    public boolean shouldAskForRate() {
        SharedPreferences prefs = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE);
        int launches = prefs.getInt("TOTAL_LAUNCHES", 0);
        prefs.getLong("FIRST_LAUNCH_DATE", System.currentTimeMillis());
        // Asks only from the second launch on, as counted by registerLaunch, and not after
        // disableRateRequest or setAppException.
        return prefs.getBoolean("ASK_FOR_APP_RATE", true) && !prefs.getBoolean("APP_EXCEPTION", false) && launches >= 2;
    }

    public void clearPurchases() {
        SharedPreferences.Editor editor = context.getSharedPreferences("PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Wipes every subscription key, so isActive reads false and the token and sku read null
     * afterwards.
     */
    public void clearSubscription() {
        SharedPreferences.Editor editor = context.getSharedPreferences("SUBSCRIPTIONS_PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).edit();
        editor.clear();
        editor.apply();
    }

    public void disableRateRequest() {
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).edit();
        editor.putBoolean("ASK_FOR_APP_RATE", false);
        editor.apply();
    }

    /**
     * Each call counts itself: the first five calls see stored values 0 to 4 and return true, and
     * the sixth sees 5 and returns false.
     */
    public boolean shouldShowRecordingMonitor() {
        SharedPreferences prefs = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE);
        int counter = prefs.getInt("RECORDING_MONIT", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("RECORDING_MONIT", counter + 1);
        editor.apply();
        return counter < 5;
    }

    /**
     * Falls back to the records string resource, the same default category that RecordingDatabase
     * uses.
     */
    public String getDefaultCategory() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getString("com.first75.voicerecorder2.DEFAULT_CATEGORY", context.getString(R.string.records));
    }

    /**
     * A stored password is removed and null returned whenever isPremium is false, so losing
     * premium drops the password on the next read.
     */
    public String getPassword() {
        String password = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getString("PASSWORD", null);
        if (password != null && !isPremium()) {
            setPassword(null);
            return null;
        }
        return password;
    }

    public boolean isPinFavourites() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getBoolean("PIN_FAVOURITES_RECORDINGS_KEY", true);
    }

    public boolean isPurchased(String sku) {
        return context.getSharedPreferences("PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).getBoolean(sku, false);
    }

    /**
     * The counter starts at 1: the first call returns 1 and stores 2. The read and the write are
     * separate steps, both opened in multi-process mode.
     */
    public long getAndIncrementRecordingCount() {
        long count = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_MULTI_PROCESS).getLong("RECORDING_COUNT_KEY", 1L);
        SharedPreferences.Editor editor = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_MULTI_PROCESS).edit();
        editor.putLong("RECORDING_COUNT_KEY", count + 1);
        editor.apply();
        return count;
    }

    public int getSortMode() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getInt("SORT_MODE_KEY", 0);
    }

    public boolean isSortDescending() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getBoolean("SORT_ASCENDING", false);
    }

    public boolean isSubscriptionActive() {
        return context.getSharedPreferences("SUBSCRIPTIONS_PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).getBoolean("isActive", false);
    }

    public String getSubscriptionToken() {
        return context.getSharedPreferences("SUBSCRIPTIONS_PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).getString("token", null);
    }

    public String getSubscriptionSku() {
        return context.getSharedPreferences("SUBSCRIPTIONS_PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).getString("SKU", null);
    }

    public boolean isPremium() {
        // Premium means an active subscription or the ads_unlock purchase; remove_ads alone only
        // hides ads.
        return isSubscriptionActive() || isPurchased("ads_unlock");
    }

    public boolean isTrialNotGranted() {
        int state = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getInt("TRIAL_STATE", -1);
        // An unset state (-1) counts as not granted, the same as a failed trial (2).
        return state == 2 || state == -1;
    }

    /**
     * Counts every launch, and sets FIRST_LAUNCH_DATE only while it is still 0, so the date is
     * written once.
     */
    public void registerLaunch() {
        SharedPreferences prefs = context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE);
        int launches = prefs.getInt("TOTAL_LAUNCHES", 0);
        long firstLaunchDate = prefs.getLong("FIRST_LAUNCH_DATE", 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("TOTAL_LAUNCHES", launches + 1);
        if (firstLaunchDate == 0) editor.putLong("FIRST_LAUNCH_DATE", System.currentTimeMillis());
        editor.apply();
    }

    public boolean isBillingAvailable() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getBoolean("BILLING_AVAILABLE", false);
    }

    /**
     * True until markFirstLaunchDone writes false.
     */
    public boolean isFirstLaunch() {
        return context.getSharedPreferences("com.first75.voicerecorder2.VOICE_RECORDER_KEY", Context.MODE_PRIVATE).getBoolean("FIRST_LAUNCH", true);
    }

    public boolean isAutoRenewing() {
        return context.getSharedPreferences("SUBSCRIPTIONS_PURCHASE_CONFIGURATIONS", Context.MODE_PRIVATE).getBoolean("autoRenewing", false);
    }

    /**
     * A null or empty id returns an empty string without reading. Pins are stored per audio id as
     * one string, which is empty when absent.
     */
    public String getRecordingPins(String id) {
        if (id == null || id.isEmpty()) return "";
        return context.getSharedPreferences("com.first75.voicerecorder2.RECORDING_PINS_KEY", Context.MODE_MULTI_PROCESS).getString(id, "");
    }
}
