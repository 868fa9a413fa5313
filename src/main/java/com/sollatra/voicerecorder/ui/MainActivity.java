/*
 * Main screen of the voice recorder, with a two-page pager (a recording page and a record list
 * page), a side drawer of categories and actions, and a multi-select action mode over the listed
 * records. Record data lives in the shared RecordManager. Most edits end in reloadRecordList,
 * which asks the store to reload, and onChanged filters the store's records by selectedCategory
 * and pushes them to the list page. selectedCategory indexes recordStore.getCategories(), and the
 * drawer shows the same categories one row lower because of its header view. onCreate starts
 * consent, ads, billing and remote config; child screens report back through onActivityResult by
 * request code; and onResume shows a PIN screen when the last unlock is older than five minutes.
 */
package com.sollatra.voicerecorder.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Parcelable;
import android.os.RemoteException;
import android.provider.Settings;
import android.support.v4.media.session.MediaControllerCompat;
import android.view.ActionMode;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.facebook.ads.AdSettings;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.VoiceRecorder;
import com.sollatra.voicerecorder.model.Category;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.editor.AudioEditorActivity;
import com.sollatra.voicerecorder.ui.settings.SettingsActivity;
import com.sollatra.voicerecorder.utils.ResumingServiceManager;
import com.sollatra.voicerecorder.utils.Utils;

import app.adapters.DrawerListAdapter;
import app.adapters.MainPagerAdapter;

import app.ads.AdProvider;

import app.dialog.MessageDialog;

import app.consent.RecordManager;
import app.consent.SettingsStore;

import app.dialogs.ImportDialog;
import app.dialogs.SaveRecordingDialog;

import app.drawer.DrawerItem;

import app.ipc.IRecordService;

import app.recorder.PermissionUtils;
import app.recorder.RateAdvisor;
import app.recorder.ServiceBinder;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The listener roles are tab selection, drawer row clicks, record-store change callbacks through
 * onChanged, and the billing connection and purchase update callbacks.
 */
public class MainActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, AdapterView.OnItemClickListener, RecordManager.Listener, BillingClientStateListener, PurchasesUpdatedListener {
    /**
     * Request codes for child activities; onActivityResult switches on them, so each code it
     * handles must be unique. PLAYER_CHECK is the code used for the PIN screen, not for the
     * player.
     */
    private static final int REQUEST_PLAYER = 502;
    private static final int REQUEST_CODE_IMPORT = 1001;
    private static final int REQUEST_CATEGORY_RENAME = 1004;
    private static final int PLAYER_CHECK = 1008;
    private static final int REQUEST_SHOW_FILES = 1009;
    private static final int REQUEST_SAVE_RECORD = 1005;
    private static final int REQUEST_SETTINGS = 1006;
    private static final int REQUEST_CATEGORY_CREATE = 1003;
    private static final int REQUEST_SHOW_IAP = 1007;
    private static final int REQUEST_EDIT = 1010;
    private static final int REQUEST_CODE_MAP = 1011;
    /**
     * Permission request codes, matched in onRequestPermissionsResult;
     * REQUEST_PERMISSION_NOTIFICATIONS has no case there, so its result is not acted on.
     */
    private static final int PERMISSION_REQUEST_CODE = 81;
    private static final int PERMISSION_REQUEST_CODE_MANAGE_FILES = 82;
    private static final int PERMISSION_REQUEST_CODE_MANAGE_EDITOR = 84;
    private static final int REQUEST_PERMISSION_NOTIFICATIONS = 101;
    /**
     * Fixed category layout used throughout: index 0 holds all recordings and is the default,
     * index 1 is favourites, and user categories start at index 2 with the built-in records
     * category; the ones the user made start at index 3.
     */
    public static int defaultCategoryIndex = 0;
    public static int favouritesCategoryIndex = 1;
    public static int firstUserCategoryIndex = 2;
    public static int firstCustomCategoryIndex = 3;
    /**
     * Static and set in onCreate from the view pager's tag, so it reflects the layout variant
     * loaded for the current configuration.
     */
    public static boolean isTabletLandscape;
    /**
     * Set once per onCreate from Utils.isRegionAllowed and kept static so other screens can read
     * it without a reference to this activity.
     */
    public static boolean regionAllowed = false;
    public FirebaseAnalytics analytics;
    public View drawerContainer;
    public DrawerLayout drawerLayout;
    public boolean isTabletSupported = false;
    /**
     * Index into recordStore.getCategories(); the matching drawer row is one higher because the
     * drawer header occupies row 0. onChanged and onCreate reset it to 0 when it is out of range.
     */
    public int selectedCategory = 0;
    /**
     * Stays true until bindRecordService reports success in checkAuthentication, and returns to
     * true when the service disconnects so the next onStart binds again.
     */
    public boolean accessLocked = true;
    private Toolbar toolbar;
    private ListView drawerList;
    private DrawerListAdapter drawerAdapter;
    private List<DrawerItem> drawerItems;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * PIN session state: authenticated is set when the PIN screen returns OK, and authTime is the
     * moment from which onResume measures the five minute timeout.
     */
    private boolean authenticated = false;
    /**
     * The starting value of -1 makes the first onResume see an elapsed time far above 300000 ms,
     * so a PIN, if one is set, is always asked on a fresh start.
     */
    private long authTime = -1;
    private MainPagerAdapter pagerAdapter;
    /**
     * Cleared on every pause; deleteRecord removes non-playable Google Drive records from it.
     */
    private List<Record> recentRecords = new ArrayList<Record>();
    /**
     * Snapshot of the starred records taken when the move action is chosen, so moveRecordsTo works
     * on the selection as it was when the dialog opened.
     */
    private List<Record> movingRecords = new ArrayList<Record>();
    private TabLayout tabLayout;
    private ViewPager viewPager;
    /**
     * Non-null only while the selection bar is shown; openActionMode sets it and
     * onDestroyActionMode clears it, so it doubles as the "selection active" flag.
     */
    private ActionMode actionMode;
    private ViewGroup drawerHeader;
    /**
     * Null until the service connection delivers a binder and again after a disconnect, so every
     * use checks it or catches the resulting exception.
     */
    private IRecordService recorderService = null;
    /**
     * Tied to the activity lifecycle; onStart hands it checkAuthentication to run.
     */
    private ResumingServiceManager serviceManager;
    /**
     * Selection mode over the list page, where a record's starred flag means "selected"; every
     * action reads the starred records of the current category.
     */
    private ActionMode.Callback actionModeCallback = new ActionMode.Callback() {
        @Override
        public boolean onCreateActionMode(ActionMode mode, Menu menu) {
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.edit, menu);

            // On Marshmallow and later the status bar and app bar take the selection colour while
            // the mode is open; onDestroyActionMode restores them.
            int color = ContextCompat.getColor(MainActivity.this, R.color.recordingItemSelectionDark);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(color);
                appBarLayout.setBackgroundColor(color);
            }
            // Each menu icon is wrapped before tinting so the theme's button colour is applied to
            // a wrapped drawable and that wrapper is set back on the item.
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    Drawable wrapDrawable = DrawableCompat.wrap(icon);
                    DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(MainActivity.this, Utils.getThemeResourceId(MainActivity.this, R.attr.buttonColor)));
                    menu.getItem(i).setIcon(wrapDrawable);
                }
            }

            return true;
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Share, favourite, rename and delete stay as toolbar icons, while move and select-all
            // are always kept in the overflow menu.
            menu.findItem(R.id.share).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.add_favourite).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.rename).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.delete).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            menu.findItem(R.id.action_move_item).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
            menu.findItem(R.id.selectAll).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            return true;
        }

        // Gives every record in movingRecords the chosen category's title, then leaves selection
        // mode and returns to the all-recordings view. The index refers to the filtered dialog
        // list, not to the store. Example: with categories [All, Favourites, Records, Work, Home]
        // and Work shown, the dialog lists Records and Home, so index 1 moves the records to Home
        // and shows "Moved 2 items to Home" for two records.
        private void moveRecordsTo(MessageDialog dialog, List<DrawerItem> items, int index) {
            dialog.getDialog().dismiss();
            String targetCategory = items.get(index).title;
            int moved = 0;
            for (Record record : movingRecords) {
                recordStore.setCategory(record.getPath(), targetCategory);
                moved++;
            }
            showMessage(String.format("Moved %s items to %s", moved, targetCategory));
            finishActionMode();
            // After a move the view switches to category 0, so the moved records stay visible
            // wherever they now belong.
            selectedCategory = MainActivity.defaultCategoryIndex;
            drawerList.setItemChecked(defaultCategoryIndex, true);
            getSupportActionBar().setTitle(buildCategoryItems().get(defaultCategoryIndex).title);
            reloadRecordList();
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            // Selection is the set of starred records in the currently shown category; the switch
            // below acts on this list.
            List<Record> selectedItems = new ArrayList<>();
            for (Record i : recordStore.getCategories().get(selectedCategory).getRecords()) {
                if (i.isStarred()) {
                    selectedItems.add(i);
                }
            }

            switch (item.getItemId()) {
                case R.id.action_move_item:
                    // Rebuilt from the starred flags here because moveRecordsTo runs later from
                    // the dialog callback.
                    movingRecords.clear();
                    for (Record i : recordStore.getCategories().get(selectedCategory).getRecords()) {
                        if (i.isStarred()) {
                            movingRecords.add(i);
                        }
                    }

                    if (movingRecords.size() < 0) {
                        break;
                    }

                    // Targets start at firstUserCategoryIndex, so the all-recordings and
                    // favourites entries are never offered, and the category being shown is
                    // skipped by name.
                    final List<DrawerItem> items = new ArrayList<>();
                    String currentCategoryName = recordStore.getCategories().get(selectedCategory).getName();
                    for (int categoryIndex = MainActivity.firstUserCategoryIndex; categoryIndex < recordStore.getCategories().size(); categoryIndex++) {
                        Category category = recordStore.getCategories().get(categoryIndex);
                        if (!currentCategoryName.equals(category.getName())) {
                            items.add(new DrawerItem(category.getName(), Utils.getCategoryIcon(category, MainActivity.this), false));
                        }
                    }
                    final MessageDialog dialog = MessageDialog.create(MainActivity.this, null, null);
                    // The item callback receives the tapped index in items, which moveRecordsTo
                    // uses to read the target title.
                    dialog.setItems(items, which -> { moveRecordsTo(dialog, items, which);});
                    dialog.setNegativeText(getString(android.R.string.cancel));
                    dialog.show();
                    // Returning here, not breaking, keeps the selection bar open while the dialog
                    // is up; moveRecordsTo closes it after the move.
                    return true;
                case R.id.rename:
                    // updateSelectionState shows rename only when exactly one record is starred,
                    // so this loop leaves that single record as the list page's rename target.
                    for (Record r : selectedItems) {
                        pagerAdapter.getSecondPage().selectedRecord = r;
                    }
                    pagerAdapter.getSecondPage().showRenameDialog();
                    return true;
                case R.id.delete:
                    // Delete, favourite and share fall through to finishActionMode below, so the
                    // selection bar closes after each of them.
                    pagerAdapter.getSecondPage().confirmDelete(selectedItems);
                    break;
                case R.id.add_favourite:
                    toggleFavourite(selectedItems);
                    break;
                case R.id.share:
                    shareRecords(selectedItems);
                    break;
                // Stars every record in the current category, then recounts so the title shows the
                // new total; returning true keeps the bar open.
                case R.id.selectAll:
                    for (Record r : recordStore.getCategories().get(selectedCategory).getRecords()) {
                        r.setStarred(true);
                    }

                    pagerAdapter.getSecondPage().refreshAdapter();
                    updateSelectionState();
                    return true;
            }
            // Reached by the cases that break, and by unknown items, which close the mode and
            // report the click as not handled.
            finishActionMode();

            return false;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            // Cleared first so a later updateSelectionState can open a new mode through
            // openActionMode, which returns early while this field is set.
            actionMode = null;
            int color = ContextCompat.getColor(MainActivity.this, R.color.statusBarColorDark);
            MainActivity.this.getWindow().setStatusBarColor(color);
            appBarLayout.setBackgroundColor(ContextCompat.getColor(MainActivity.this, Utils.getThemeResourceId(MainActivity.this, android.R.attr.colorBackground)));
            // The list page may not exist yet or may not be ready; only then are starred flags
            // cleared and the adapter redrawn.
            if (pagerAdapter.getSecondPage() != null && !pagerAdapter.getSecondPage().isNotReady()) {
                boolean updated = false;
                // Unstarring here makes the next selection start empty; the adapter refreshes only
                // when at least one flag actually changed.
                for (Record r : recordStore.getCategories().get(selectedCategory).getRecords()) {
                    if (r.isStarred()) {
                        r.setStarred(false);
                        r.setMarked(false);
                        updated = true;
                    }
                }
                if (updated) {
                    pagerAdapter.getSecondPage().refreshAdapter();
                }
            }
        }
    };
    /**
     * Filled by the load callback in loadInterstitial; showInterstitialAd does nothing while it is
     * null.
     */
    private InterstitialAd interstitialAd = null;

    /**
     * Tap on the subscription label in the drawer header: ignored for premium users, otherwise
     * closes the drawer and opens the purchase screen for a REQUEST_SHOW_IAP result.
     */
    private View.OnClickListener premiumClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (settings.isPremium()) {
                return;
            }
            drawerLayout.closeDrawer(drawerContainer);
            Intent activity = new Intent(getApplicationContext(), IAPActivity.class);
            startActivityForResult(activity, REQUEST_SHOW_IAP);
        }
    };
    /**
     * Receives the recording service binder from ServiceBinder.bindRecordService, which
     * checkAuthentication and onBindingDied call.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The binder is wrapped into the IRecordService interface and passed to the recording
            // page so its buttons can talk to the service.
            recorderService = IRecordService.Stub.asInterface(service);
            FirebaseCrashlytics.getInstance().log("Recording service connected");

            pagerAdapter.getFirstPage().setRecorderService(recorderService);
            // When the launch intent carries START_RECORDING and the service state is not 1, a
            // start-button click on the recording page is posted 500 ms later.
            if (getIntent().getAction() != null && getIntent().getAction().equals("START_RECORDING")) {
                try {
                    if (recorderService.getState() != 1) {
                        new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(@NonNull Message msg) {
                                pagerAdapter.getFirstPage().onButtonClick(R.id.start);
                                return false;
                            }
                        }).sendEmptyMessageDelayed(0, 500);
                    }
                } catch (RemoteException e) {
                    // do nothing
                }
                // The action is reset to ACTION_MAIN so a later reconnect, for example after
                // onBindingDied rebinds, does not start another recording from the same intent.
                getIntent().setAction(Intent.ACTION_MAIN);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Locking again lets the next checkAuthentication, run from onStart, bind the service
            // anew.
            recorderService = null;
            accessLocked = true;
        }

        @Override
        public void onBindingDied(ComponentName name) {
            // Binds again with the same connection object, so onServiceConnected runs again once
            // the service is back.
            ServiceBinder.bindRecordService(MainActivity.this, serviceConnection);
        }
    };
    private SaveRecordingDialog saveDialog;
    private TextView subscriptionLabel;
    private SettingsStore settings;
    private AppBarLayout appBarLayout;
    private BillingClient billingClient;
    private RecordManager recordStore;

    /**
     * Drawer rows after the categories come in a fixed order: new category, settings, optional
     * power-ups, map, import, Wi-Fi transfer, help. onItemClick finds actions by this order, so
     * adding or moving a row means changing its position arithmetic too.
     */
    private void buildDrawerItems() {
        drawerItems = buildCategoryItems();
        drawerItems.add(new DrawerItem(getString(R.string.new_category), R.drawable.create_category, true, false));
        drawerItems.add(new DrawerItem(Utils.capitalize(getString(R.string.action_settings).toLowerCase()), R.drawable.ic_settings_white_24dp, true));

        // Power-ups is listed unless the subscription is both active and auto-renewing, or
        // ads_unlock was bought; onItemClick's noAds flag is the exact negation of this test.
        if (!settings.isSubscriptionActive() || !settings.isAutoRenewing()) {
            if (!settings.isPurchased("ads_unlock")) {
                drawerItems.add(new DrawerItem(getResources().getString(R.string.power_ups), R.drawable.ic_star_black_24dp, true, false));
            }
        }
        // The map row is always listed; only its enabled flag depends on isPremium.
        DrawerItem mapItem = new DrawerItem(getString(R.string.map_view), R.drawable.ic_map_black_24dp, true);
        mapItem.enabled = !settings.isPremium();
        drawerItems.add(mapItem);
        drawerItems.add(new DrawerItem(getString(R.string.import_recordings), R.drawable.ic_file_upload_white_24dp, true));
        drawerItems.add(new DrawerItem(getString(R.string.wifi_transfer), R.drawable.ic_web_white_24dp, true));
        drawerItems.add(new DrawerItem(getResources().getString(R.string.action_help), R.drawable.ic_info_white_24dp, true));
    }

    /**
     * Shows the loaded interstitial only when a fresh SettingsStore still says ads should be
     * shown, so a purchase made since loading suppresses it.
     */
    private void showInterstitialAd() {
        if (interstitialAd != null && (new SettingsStore(this)).shouldShowAds()) {
            interstitialAd.show(MainActivity.this);
        }
    }

    /**
     * Rebuilds the item list from the store and replaces the adapter contents, so drawer counts
     * and purchase-dependent rows follow the latest state.
     */
    private void refreshDrawer() {
        buildDrawerItems();
        drawerAdapter.clear();
        for (DrawerItem item : drawerItems) {
            drawerAdapter.add(item);
        }
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Unlocks the drawer and shows the hamburger indicator; the title is the selected category's
     * name, or the app name when the store has no categories.
     */
    private void updateActionBar() {
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerContainer);
        drawerToggle.setDrawerIndicatorEnabled(true);

        String name = buildCategoryItems().size() > 0 ? buildCategoryItems().get(selectedCategory).title : getString(R.string.app_name);
        getSupportActionBar().setTitle(name);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Flips each record and persists it, then reloads once for the whole batch rather than once
     * per record.
     */
    private void toggleFavourite(List<Record> records) {
        for (Record record : records) {
            toggleFavourite(record);
        }
        reloadRecordList();
    }

    /**
     * Returns false for a blank name or a name equal, ignoring case, to an existing category
     * (creating "work" when "Work" exists fails), and the caller then shows the duplicate message.
     * On success the new category is appended, selected, saved and loaded.
     */
    private boolean createCategory(String name, int colorIndex, int iconIndex) {
        if (name.equals("") || name.trim().isEmpty()) {
            return false;
        }
        for (Category c : recordStore.getCategories()) {
            if (c.getName().equalsIgnoreCase(name)) {
                return false;
            }
        }
        Category category = new Category(new ArrayList<>(), name);
        category.setColorIndex(colorIndex);
        category.setBackgroundIndex(iconIndex);
        recordStore.getCategories().add(category);

        // The new category is the last element, so indexOf gives its position at the end of the
        // list.
        selectedCategory = recordStore.getCategories().indexOf(category);
        settings.saveCategories(recordStore.getCategories());

        drawerList.setItemChecked(selectedCategory, true);
        getSupportActionBar().setTitle(name);
        saveLastCategory();
        reloadRecordList();
        return true;
    }

    /**
     * The category is captured now, so the confirmation message and the delete callback both refer
     * to the one that was shown when the dialog opened.
     */
    private void confirmDeleteCategory() {
        final Category category = recordStore.getCategories().get(selectedCategory);
        MessageDialog confirmDialog = MessageDialog.create(
                this,
                getString(R.string.deleting_title),
                category.getName() + " " + getString(R.string.category_deleting_alert)
        );
        confirmDialog.setNegativeButton(android.R.string.cancel);
        confirmDialog.setPositiveButton(R.string.delete, (di, i) -> { deleteCategory(category, di, i);});
        confirmDialog.show();
    }

    /**
     * Produces exactly one drawer item per category, in store order, so item i describes category
     * i; each carries its record count and whether it is the selected one.
     */
    private List<DrawerItem> buildCategoryItems() {
        List<DrawerItem> items = new ArrayList<>();
        int i = 0;
        for (Category category : recordStore.getCategories()) {
            boolean selected = selectedCategory == i;
            int iconId = Utils.getCategoryIcon(category, this);
            int count = category.getRecords().size();
            if (i == MainActivity.favouritesCategoryIndex) {
                count = recordStore.getCategories().get(MainActivity.favouritesCategoryIndex).getRecords().size();
            }
            items.add(new DrawerItem(category.getName(), iconId, false, count, selected));
            i++;
        }
        return items;
    }

    /**
     * Only purchases whose b() equals PURCHASED are processed, and a purchase whose f() list is
     * empty is skipped entirely.
     */
    private void handlePurchase(Purchase purchase) {
        if (purchase.b() == Purchase.PurchaseState.PURCHASED) {
            if (purchase.f().size() == 0) {
                return;
            }
            // Every string from f() is stored as purchased; ads_unlock and remove_ads also refresh
            // the recording page, the drawer and the header label, which reads "Premium" for
            // ads_unlock and "Ads Free" otherwise.
            for (String sku : purchase.f()) {
                if (sku.equals("ads_unlock") || sku.equals("remove_ads")) {
                    if (pagerAdapter.getFirstPage() != null) {
                        pagerAdapter.getFirstPage().refreshPremiumState();
                    }

                    refreshDrawer();
                    subscriptionLabel.setText(sku.equals("ads_unlock") ? "Premium" : "Ads Free");
                }
                settings.setPurchased(sku, true);
            }
            // When g() is false an acknowledgement built from d() is sent; its response is not
            // examined.
            if (!purchase.g()) {
                AcknowledgePurchaseParams.Builder params = AcknowledgePurchaseParams.b().b(purchase.d());
                billingClient.acknowledgePurchase(params.a(), new AcknowledgePurchaseResponseListener() {
                    @Override
                    public void onAcknowledgePurchaseResponse(BillingResult billingResult) {

                    }
                });
            }
        }
    }

    /**
     * Opens a system picker for one or more audio files; the chosen URIs come back under
     * REQUEST_CODE_IMPORT and are handed to ImportDialog.
     */
    private void importRecordings() {
        Intent chooseFiles = new Intent(Intent.ACTION_GET_CONTENT);
        chooseFiles.addCategory(Intent.CATEGORY_OPENABLE);
        chooseFiles.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        chooseFiles.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        chooseFiles.putExtra("android.content.extra.SHOW_ADVANCED", true);
        chooseFiles.putExtra("android.content.extra.SHOW_FILESIZE", true);
        chooseFiles.putExtra("android.content.extra.FANCY", true);
        chooseFiles.setType("audio/*");
        // Wrapped in a chooser so the user can pick among installed file apps; with none
        // installed, startActivityForResult throws and a snackbar explains it.
        chooseFiles = Intent.createChooser(chooseFiles, "Select files to import");
        try {
            startActivityForResult(chooseFiles, REQUEST_CODE_IMPORT);
        } catch (ActivityNotFoundException ex) {
            showMessage("No suitable File Manager was found.");
        }
    }

    /**
     * Both requestConsent and the consent form callback call this; getAndSet on the shared flag
     * lets only the first caller in the process go on.
     */
    private void initAds() {

        if (VoiceRecorder.initialized.getAndSet(true)) {
            return;
        }

        // SDK setup is posted to the application's startup queue instead of running inline in the
        // caller.
        VoiceRecorder.startupQueue.post(() -> { initAdSdk(); });
    }

    /**
     * Deletes each record of the category through the store, removes the category at
     * selectedCategory, and falls back to the all-recordings view. If it was the default save
     * category, the default becomes the built-in records category.
     */
    private void deleteCategory(Category category, DialogInterface di, int i) {
        for (Record record : category.getRecords()) {
            recordStore.deleteRecord(record.getPath());
        }

        // Removal is by the current index, which is still the category captured in
        // confirmDeleteCategory as long as the selection has not changed while the dialog was up.
        recordStore.getCategories().remove(selectedCategory);
        selectedCategory = MainActivity.defaultCategoryIndex;

        settings.saveCategories(recordStore.getCategories());
        refreshDrawer();

        if (category.getName().equals(settings.getDefaultCategory())) {
            settings.setDefaultCategory(getString(R.string.records));
        }
        drawerList.setItemChecked(selectedCategory, true);
        getSupportActionBar().setTitle(drawerItems.get(selectedCategory).title);
        reloadRecordList();
    }

    /**
     * Runs after the ads SDK finishes initializing: applies the test device configuration, mutes
     * ad audio, then asks AdProvider to begin loading.
     */
    private void onAdsInitialized(InitializationStatus status) {

        RequestConfiguration c = new RequestConfiguration.Builder()
                .setTestDeviceIds(Arrays.asList("58932A3FA227BDEDE55D3DEC5048D0A5", "02D7B0484296E94ECB4822EACDAA992E")).build();
        MobileAds.setRequestConfiguration(c);
        MobileAds.setAppMuted(true);

        AdProvider.getInstance(this).requestLoad();
    }

    /**
     * Reads the consent status, starts the ads SDK with onAdsInitialized as its completion
     * callback, and registers a test device with the Facebook ads settings.
     */
    private void initAdSdk() {
        UserMessagingPlatform.getConsentInformation(this).getConsentStatus();
        MobileAds.initialize(getApplicationContext(), status -> { onAdsInitialized(status);});
        AdSettings.addTestDevice("0b592b02-35d8-4ab4-8806-f8094e2e80ee");
    }

    /**
     * On an OK result the stored purchases are cleared and rebuilt from the returned list, so
     * purchases that are no longer returned stop counting; any other result leaves the stored
     * state untouched.
     */
    private void onInAppPurchasesQueried(BillingResult result, List list) {
        if (result.b() == BillingClient.BillingResponseCode.OK) {
            settings.clearPurchases();
            for (Purchase purchase : (List<Purchase>) list) {
                handlePurchase(purchase);
            }
        }
    }

    /**
     * On OK the stored subscription is cleared and every string from each purchase's f() is saved
     * with that purchase's h(), c() and d() values, then the header label is recomputed.
     */
    private void onSubscriptionsQueried(BillingResult result, List list) {
        if (result.b() == BillingClient.BillingResponseCode.OK) {
            settings.clearSubscription();
            for (Purchase purchase : (List<Purchase>) list) {
                for (String sku : purchase.f()) {
                    settings.saveSubscription(sku, purchase.h(), purchase.c(), purchase.d());
                }
            }
            // Label precedence: Premium first, then Basic while ads are still shown, otherwise Ads
            // Free; onCreate uses the same expression.
            subscriptionLabel.setText(settings.isPremium() ? "Premium" : settings.shouldShowAds() ? "Basic" : "Ads Free");
        }
    }

    /**
     * Only on an OK result; the trial state becomes true when the returned list has at least one
     * entry and false for a null or empty list.
     */
    private void onSubscriptionsRestored(BillingResult result, List list) {
        if (result.b() == BillingClient.BillingResponseCode.OK) {
            settings.setTrialState(list != null && list.size() > 0);
        }
    }

    /**
     * At most one prompt per call: the rating request wins when RateAdvisor wants it, otherwise
     * the interstitial is tried.
     */
    private void showAd() {
        RateAdvisor rateAdvisor = new RateAdvisor(this);
        if (rateAdvisor.shouldAskForRate()) {
            rateAdvisor.askForRate();
        } else {
            showInterstitialAd();
        }
    }

    /**
     * Ads start only once consent information allows requesting them; the form error is not
     * examined.
     */
    private void onConsentUpdated(ConsentInformation consentInfo, FormError consentError) {
        if (consentInfo.canRequestAds()) {
            initAds();
        }
    }

    /**
     * Returns early while a mode is open, so repeated selection changes never stack more than one
     * action mode.
     */
    private void openActionMode() {
        if (actionMode != null) {
            return;
        }
        FirebaseCrashlytics.getInstance().log("Action mode opened");
        actionMode = startActionMode(actionModeCallback);
    }

    /**
     * Opens the purchase screen from the logo only while a subscription is active.
     */
    private void openPurchaseScreen() {
        if (settings.isSubscriptionActive()) {
            startActivity(new Intent(getApplicationContext(), IAPActivity.class));
        }
    }

    /**
     * Results of the two queries arrive in onInAppPurchasesQueried and onSubscriptionsQueried; the
     * third call, with onSubscriptionsRestored as its callback, is made only while the trial state
     * has never been set.
     */
    private void queryPurchases() {
        billingClient.g(BillingClient.SkuType.INAPP, (result, list) -> { onInAppPurchasesQueried(result, list);});
        billingClient.g(BillingClient.SkuType.SUBS, (result, list) -> { onSubscriptionsQueried(result, list);});

        if (settings.isTrialStateUnset()) {
            billingClient.f(BillingClient.SkuType.SUBS, (result, list) -> { onSubscriptionsRestored(result, list);});
        }
    }

    /**
     * Builds ACTION_SEND for one record and ACTION_SEND_MULTIPLE otherwise, converting each file
     * path to a content URI so the receiving app can read it with the granted read permission.
     */
    public void shareRecords(List<Record> records) {
        Intent chooserIntent;
        if (records.size() > 1) {
            chooserIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        } else {
            chooserIntent = new Intent(Intent.ACTION_SEND);
        }
        chooserIntent.setType("audio/*");
        chooserIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        ArrayList<Uri> uris = new ArrayList<>();
        for (Record uri : records) {
            File file = new File(uri.getPath());
            // The authority is the package name plus ".provider", which must match the
            // FileProvider declared for this app or getUriForFile throws.
            Uri contentUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", file);
            uris.add(contentUri);
        }
        // A single URI goes in EXTRA_STREAM as one Parcelable; two or more go in as a list, as
        // ACTION_SEND_MULTIPLE expects.
        if (records.size() == 1) {
            chooserIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
        } else {
            chooserIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        }
        startActivity(Intent.createChooser(chooserIntent, "Share via"));
    }

    /**
     * Binds the recording service while it is locked; accessLocked clears only when
     * bindRecordService reports success, so a failed bind is retried on the next onStart.
     */
    public void checkAuthentication() {
        if (accessLocked) {
            accessLocked = !ServiceBinder.bindRecordService(this, serviceConnection);
        }
    }

    /**
     * Null or empty messages are ignored; others appear as a long snackbar anchored to the
     * snackbar_layout view.
     */
    public void showMessage(String message) {
        if (message != null && !message.isEmpty()) {
            Snackbar.make(findViewById(R.id.snackbar_layout), message, Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Starts the save screen for a finished recording, passing its name, path, format, sample
     * rate, size and duration plus the list of categories it can be filed under.
     */
    public void openSaveDialog(String file,
                               String path,
                               int length,
                               int format,
                               int sampleRate) {
        // Integer division gives whole kilobytes, for example a 2,560,000 byte file gives 2500.
        int fileLength = (int) (new File(path).length() / 1024); // in kB
        List<Category> categories = new ArrayList<>();

        String defaultCategoryName = settings.getDefaultCategory();
        Category defaultCategory = null;
        // Only user categories, from index 2 on, are offered. The default save category is moved
        // to the front so index 0 (sent as _current_category) preselects it. Example: [All,
        // Favourites, Records, Work, Home] with default Work gives [Work, Records, Home].
        for (int i = firstUserCategoryIndex; i < recordStore.getCategories().size(); i++) {
            Category inputCategory = recordStore.getCategories().get(i);
            if (inputCategory.getName().equals(defaultCategoryName)) {
                defaultCategory = inputCategory;
                continue;
            }
            categories.add(new Category(inputCategory.getName(), inputCategory.getColorIndex(), inputCategory.getBackgroundIndex()));
        }
        // The default entry is the store's own object, while the others are new Category copies
        // holding name, colour and icon index only.
        if (defaultCategory != null) {
            categories.add(0, defaultCategory);
        }

        Intent saveIntent = new Intent(this, SaveActivity.class);
        Bundle args = new Bundle();
        args.putString("_full_name", file);
        args.putString("_path", path);
        args.putInt("_format", format);
        args.putInt("_sample_rate", sampleRate);
        args.putInt("_file_length", fileLength);
        args.putInt("_duration", length);
        args.putInt("_current_category", 0);
        args.putParcelableArrayList("_categories", (ArrayList<? extends Parcelable>) categories);
        saveIntent.putExtras(args);
        startActivityForResult(saveIntent, REQUEST_SAVE_RECORD);
    }

    /**
     * Public counterpart of refreshDrawer with the same steps, for callers outside this class.
     */
    public void refreshDrawerItems() {
        buildDrawerItems();
        drawerAdapter.clear();
        for (DrawerItem item : drawerItems) {
            drawerAdapter.add(item);
        }
        drawerAdapter.notifyDataSetChanged();
    }

    /**
     * Flips the in-memory flag and persists the new value for the record's path; callers reload
     * the list themselves.
     */
    public void toggleFavourite(Record record) {
        record.favorite = !record.favorite;
        recordStore.setFavorite(record.getPath(), record.favorite);
    }

    /**
     * Asks the consent platform for fresh information; on success the form is shown if needed, and
     * errors go to onConsentError.
     */
    public void requestConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().setTagForUnderAgeOfConsent(false).build();
        ConsentInformation consentInfo = UserMessagingPlatform.getConsentInformation(this);
        consentInfo.requestConsentInfoUpdate(
                this,
                params,
                () -> { onConsentInfoUpdated(consentInfo);},
                formError -> {onConsentError(formError);});

        // Checked right away as well, using the consent information already stored on the device,
        // so returning users get ads without waiting for the update; initAds ignores the repeat
        // call.
        if (consentInfo.canRequestAds()) {
            initAds();
        }
    }

    /**
     * Finishing triggers onDestroyActionMode, which clears actionMode and unstars the selection.
     */
    public void finishActionMode() {
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    /**
     * Playable records are deleted through the store and its result is returned. Other records
     * return true; those on Google Drive are also dropped from recentRecords and the list page
     * redrawn.
     */
    public boolean deleteRecord(Record item) {
        if (item.playable) {
            return recordStore.deleteRecord(item.getPath());
        }
        if (item.isOnGoogleDrive()) {
            recentRecords.remove(item);
            pagerAdapter.getSecondPage().refreshAdapter();
        }
        return true;
    }

    /**
     * Store callback: rebuilds the list for the selected category from category 0, which holds
     * every record, then refreshes drawer counts and hands the result to the list page.
     */
    @Override
    public void onChanged() {
        List<Record> recordItems = new ArrayList<>();

        if (recordStore.getCategories().size() > 0) {
            // Guards against a category having been removed since the index was chosen; an
            // out-of-range index falls back to all recordings.
            if (selectedCategory >= recordStore.getCategories().size()) {
                selectedCategory = MainActivity.defaultCategoryIndex;
            }

            // Example: with Work selected, only records whose storage field equals "Work" are
            // kept; with category 0 selected every record is kept.
            for (Record e : recordStore.getCategories().get(MainActivity.defaultCategoryIndex).getRecords()) {
                // Add all records for the default category, otherwise those stored in the selected one
                if (selectedCategory == MainActivity.defaultCategoryIndex || (recordStore.getCategories().get(selectedCategory).getName().equals(e.storage))) {
                    recordItems.add(e);
                }

                // Or add items if we are showing a favorited items category
                if (selectedCategory == MainActivity.favouritesCategoryIndex & e.favorite) {
                    recordItems.add(e);
                }
            }
        }

        // The drawer is rebuilt so its per-category counts match the records just loaded.
        refreshDrawer();
        pagerAdapter.getSecondPage().setRecords(recordItems);
    }

    /**
     * A null list means nothing to process; each purchase goes through handlePurchase, which
     * checks its state itself, and the result code is not examined.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        if (purchases == null) {
            return;
        }
        for (Purchase purchase : purchases) {
            handlePurchase(purchase);
        }
    }

    /**
     * Billing availability is reported to analytics only for builds not distributed through Google
     * Play.
     */
    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        boolean available = billingResult.b() == BillingClient.BillingResponseCode.OK;
        if (Utils.appStore != Utils.AppStore.GOOGLE_PLAY) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("available", available);
            bundle.putString("store", Utils.appStore.name());
            FirebaseAnalytics.getInstance(this).logEvent("billing_availability", bundle);
        }
        // Settings and drawer updates are posted to the UI thread, while the purchase queries are
        // started directly.
        if (available) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    settings.setBillingAvailable();
                    refreshDrawer();
                }
            });
            queryPurchases();
        }
    }

    @Override
    public void onBillingServiceDisconnected() {
    }

    /**
     * Dispatches the results of the child activities started with the request codes above.
     */
    @Override
    protected void onActivityResult(int requestCode, int responseCode, Intent data) {
        super.onActivityResult(requestCode, responseCode, data);

        switch (requestCode) {
            // The played file's favourite state is set from the player's answer: favorite is
            // preset to the opposite and toggleFavourite flips and persists it. Example: EXTRA_FAV
            // true gives false, then the toggle stores true.
            case REQUEST_PLAYER:
                if (data != null) {
                    String path = data.getStringExtra(PlayerActivity.EXTRA_DATA);
                    boolean shouldSave = data.getBooleanExtra(PlayerActivity.EXTRA_FAV, false);

                    if (path != null) {
                        Record playedItem = new Record(path, Record.formatDate(System.currentTimeMillis()));
                        playedItem.favorite = !shouldSave;
                        toggleFavourite(playedItem);
                        reloadRecordList();
                    }
                }
                break;
            // Multiple selections arrive in ClipData and a single one in getData; both feed one
            // ImportDialog.
            case REQUEST_CODE_IMPORT:
                if (responseCode == RESULT_OK) {
                    ArrayList<Uri> filesToImport = new ArrayList<>();
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            filesToImport.add(item.getUri());
                        }
                    } else {
                        filesToImport.add(data.getData());
                    }

                    ImportDialog importDialog = ImportDialog.newInstance(filesToImport);
                    FragmentTransaction fr = getSupportFragmentManager().beginTransaction();
                    fr.add(importDialog, "import_dialog");
                    // Committed allowing state loss because this can run while the activity's
                    // saved state is already recorded, where a plain commit would throw.
                    fr.commitAllowingStateLoss();
                }
                break;
            // Non-premium users were sent to the purchase screen under this code, which returns no
            // _path, so only a map pick opens the player.
            case REQUEST_CODE_MAP:
                if (responseCode == RESULT_OK) {
                    if (data == null) {
                        break;
                    }
                    String path = data.getStringExtra("_path");
                    if (path == null) {
                        break;
                    }
                    // Any open selection is closed before the player opens for the chosen
                    // recording.
                    finishActionMode();
                    Intent intent = new Intent(this, PlayerActivity.class);
                    intent.putExtra(PlayerActivity.EXTRA_DATA, path);
                    startActivityForResult(intent, REQUEST_PLAYER);
                }
                break;
            case REQUEST_SHOW_IAP:
                if (responseCode == RESULT_OK) {
                    if (pagerAdapter.getFirstPage() != null) {
                        pagerAdapter.getFirstPage().refreshPremiumState();
                    }
                    refreshDrawer();
                }
                break;
            // The save screen reports either a discard (ACTION_DELETE) or a save with the chosen
            // category and the file path.
            case REQUEST_SAVE_RECORD:
                if (responseCode == RESULT_OK) {
                    // On discard the finished notification is cancelled after 500 ms and the
                    // method returns, so no ad follows a discarded recording.
                    if (data.getAction() != null && data.getAction().equals("ACTION_DELETE")) {
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (recorderService != null) {
                                        recorderService.cancelFinishedNotification();
                                    }
                                } catch (RemoteException e) {
                                    // do nothing
                                }
                            }
                        }, 500);
                        return;
                    }
                    // This local name shadows the field; the string is the chosen category name,
                    // which selectCategoryForFile turns into an index.
                    String selectedCategory = data.getStringExtra("_current_category");
                    File file = new File(data.getStringExtra("_path"));
                    selectCategoryForFile(file, selectedCategory);
                    // A saved or cancelled save both end with the delayed ad or rating prompt;
                    // only a discard skips it.
                    showAdDelayed();

                    // Pass the saved file to the recording service
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (recorderService != null && file != null) {
                                    recorderService.showSavedNotification(file.getName(), file.getAbsolutePath());
                                }
                            } catch (RemoteException e) {
                                // do nothing
                            }
                        }
                    }, 500);
                } else {
                    showAdDelayed();
                }
                break;
            // Defaults are colour index 5 and icon index 1 when the category screen omits them.
            case REQUEST_CATEGORY_CREATE:
                if (responseCode == RESULT_OK) {
                    final int colorIndex = data.getIntExtra("_color", 5);
                    final int iconIndex = data.getIntExtra("_icon", 1);
                    final String categoryName = data.getStringExtra("_full_name");

                    if (categoryName != null) {
                        // A blank or duplicate name shows the message and stays on the current
                        // page; on success the list page is shown.
                        if (!createCategory(categoryName, colorIndex, iconIndex)) {
                            showMessage("Category with the same name already exists.");
                            break;
                        }
                    }
                    // A result without a name still moves to the list page.
                    viewPager.setCurrentItem(1, false);
                }
                break;
            // Renaming needs both names; the change is applied to the selected category, whose old
            // name was sent as _source_name.
            case REQUEST_CATEGORY_RENAME:
                if (responseCode == RESULT_OK) {
                    final int colorIndex = data.getIntExtra("_color", 5);
                    final int iconIndex = data.getIntExtra("_icon", 1);
                    final String categoryName = data.getStringExtra("_full_name");
                    final String oldName = data.getStringExtra("_source_name");

                    if (categoryName != null && oldName != null) {
                        renameCategory(oldName, categoryName, colorIndex, iconIndex);
                    }
                }
                break;
            // A theme change recreates the activity with a fade so the new theme applies to every
            // view.
            case REQUEST_SETTINGS:
                boolean themeChanged = false;
                if (data != null) {
                    themeChanged = data.getBooleanExtra("FLAG_THEME_CHANGED", false);
                }
                if (themeChanged) {
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                    recreate();
                }
                break;
            // Backing out of the PIN screen closes the main screen; any other result unlocks the
            // session and starts its five minute window.
            case PLAYER_CHECK:
                if (responseCode == RESULT_CANCELED) {
                    finish();
                    break;
                }
                authTime = System.currentTimeMillis();
                authenticated = true;
                break;
            // The files screen may have changed records, so the list is reloaded whatever its
            // result.
            case REQUEST_SHOW_FILES:
                reloadRecordList();
                break;
        }
    }

    /**
     * Skipped while finishing, and an IllegalStateException from the default back handling is
     * swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (!isFinishing()) {
                super.onBackPressed();
            }
        } catch (IllegalStateException e) {
            // do nothing
        }

    }

    /**
     * Forwards the view's id to the recording page's button handler with a long-press haptic; it
     * does nothing until the pager and its first page exist.
     */
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (pagerAdapter != null && pagerAdapter.getFirstPage() != null) {
            v.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            pagerAdapter.getFirstPage().onButtonClick(v.getId());
        }
    }

    /**
     * Setup order matters: theme before content view, migration check before any UI, store
     * listener before views that load data, and drawer items built before the adapter that shows
     * them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView or the inflated views would use the
        // default theme.
        Utils.applyTheme(this, false);

        // The resource forces portrait on the configurations where it is true.
        final boolean portraitOnly = getResources().getBoolean(R.bool.player_portrait_only);
        if (portraitOnly) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // The settings store is created first because the first-launch, migration and PIN checks
        // below all read it.
        settings = new SettingsStore(this);
        serviceManager = new ResumingServiceManager(this.getLifecycle());

        // The first-launch flag is cleared before asking, so notification permission is requested
        // only on the very first start.
        if (settings.isFirstLaunch()) {
            settings.markFirstLaunchDone();
            // Request for notification permission
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                boolean permissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
                if (!permissionGranted) {
                    ActivityCompat.requestPermissions(
                            this,
                            new String[] { Manifest.permission.POST_NOTIFICATIONS },
                            REQUEST_PERMISSION_NOTIFICATIONS
                    );
                }
            }
        }

        // When migration is needed, the migration screen replaces this task and onCreate returns
        // before any view or store is set up; onDestroy's null check on recordStore covers this
        // path.
        if (settings.needsMigration()) {
            Intent intent = new Intent(this, MigrationActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }
        // Only launches that get past the migration redirect are counted.
        settings.registerLaunch();

        // Consent is requested before the layout so ad setup can begin as early as possible.
        requestConsent();
        setContentView(R.layout.fragment_activity);

        // The main layout has the record store registered as a data source right after the pager
        // adapter is built, so onChanged can reach the list page.
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager(), null);
        recordStore = RecordManager.getInstance(this);
        recordStore.addListener(this);
        DrawablesValidatorActivity.validateDrawables(this);

        viewPager = findViewById(R.id.root_layout);
        viewPager.setAdapter(pagerAdapter);
        // A limit of 2 keeps pages within two positions of the current one alive instead of
        // destroying them when the user switches tabs.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tabLayout);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(this);
        // The tablet landscape layout marks its pager with the "tablet-landscape" tag, and that
        // tag decides the static flag.
        isTabletLandscape = (viewPager.getTag() != null && viewPager.getTag().equals("tablet-landscape"));
        regionAllowed = Utils.isRegionAllowed(this);
        isTabletSupported = getResources().getBoolean(R.bool.isTabletSupported);

        appBarLayout = findViewById(R.id.appbar_layout);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setUserProperty("is_dark_theme", String.valueOf(Utils.isDarkTheme(this)));
        analytics.setUserProperty("version_type", Utils.appStore.name());

        // Remote config fetches at most once a day (3600 s times 24 = 86400 s), uses the XML
        // defaults until then, and activates fetched values immediately.
        FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L * 24).build();

        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults);
        remoteConfig.fetchAndActivate();

        // Purchase updates go to onPurchasesUpdated; startConnection reports through
        // onBillingSetupFinished, which triggers the purchase queries.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this)
                .b()
                .a();
        billingClient.startConnection(this);

        // On recreation the saved category is restored but reset to 0 if it no longer exists, the
        // open save dialog fragment is found again by tag, and a restored unlock restarts its
        // timer.
        if (savedInstanceState != null) {
            selectedCategory = savedInstanceState.getInt("_CATEGORY_KEY");
            if (selectedCategory >= buildCategoryItems().size()) {
                selectedCategory = MainActivity.defaultCategoryIndex;
            }
            this.saveDialog = (SaveRecordingDialog) getSupportFragmentManager().findFragmentByTag("SaveDialog");
            authenticated = savedInstanceState.getBoolean("_ACCESS_AUTH");
            if (authenticated) {
                authTime = System.currentTimeMillis();
            }
        }

        // With a PIN set, FLAG_SECURE keeps the window out of screenshots and the recent-apps
        // preview.
        if (settings.getPassword() != null) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }

        // The list's parent is the drawer panel itself, used for opening, closing and locking it.
        drawerList = findViewById(R.id.drawer_view);
        drawerContainer = (View) drawerList.getParent();

        drawerLayout = findViewById(R.id.drawer_layout);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        buildDrawerItems();
        drawerAdapter = new DrawerListAdapter(this, drawerItems);

        // The header is added as row 0 of the list, so every adapter item appears one position
        // lower in onItemClick.
        drawerHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.drawer_view, drawerList, false);
        subscriptionLabel = drawerHeader.findViewById(R.id.premium_title);
        subscriptionLabel.setOnClickListener(premiumClickListener);
        drawerHeader.findViewById(R.id.logo_container).setOnClickListener(this::onLogoClick);
        subscriptionLabel.setText(settings.isPremium() ? "Premium" : settings.shouldShowAds() ? "Basic" : "Ads Free");
        drawerList.addHeaderView(drawerHeader);
        drawerList.setAdapter(drawerAdapter);
        drawerList.setOnItemClickListener(this);

        // Any drawer movement collapses the list page's search field.
        drawerToggle = new ActionBarDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            @Override
            public void onDrawerStateChanged(int newState) {
                pagerAdapter.getSecondPage().collapseSearch();
            }
        };

        drawerLayout.addDrawerListener(drawerToggle);
        // The row checked at start comes from selectedCategory, which may have just been restored
        // from saved state.
        drawerList.setItemChecked(selectedCategory, true);

        // Open the first page when the launching intent asks for it
        if (getIntent().getBooleanExtra("com.first75.voicerecorder2.CLICK", false)) {
            tabLayout.getTabAt(0).select();
        }

        updateActionBar();
    }

    /**
     * recordStore is null when onCreate returned early for migration, so the listener is removed
     * only if it was added.
     */
    @Override
    public void onDestroy() {
        if (recordStore != null) {
            recordStore.removeListener(this);
        }
        super.onDestroy();
    }

    /**
     * Maps a tapped drawer row to an action by position, mirroring the order in buildDrawerItems.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 is the header view, which has its own click listeners.
        if (position <= 0) {
            return;
        }

        // padding is the position of the new category row: header plus one row per category.
        // Example: 5 categories gives padding 6, settings 7; with the power-ups row present that
        // gives 8 power-ups, 9 map, 10 import, 11 Wi-Fi, 12 help, and without it each of these is
        // one lower.
        int headerCount = 1;
        int padding = buildCategoryItems().size() + headerCount;
        // Matches the test in buildDrawerItems, so diff is 1 exactly when the power-ups row is
        // present.
        boolean noAds = (settings.isSubscriptionActive() && settings.isAutoRenewing()) || settings.isPurchased("ads_unlock");
        int diff = noAds ? 0 : 1;

        if (position == padding + 1) {
            drawerLayout.closeDrawer(drawerContainer);
            startActivityForResult(new Intent(getApplicationContext(), SettingsActivity.class), REQUEST_SETTINGS);
            return;
        } else if (diff == 1 && position == padding + 2) {
            drawerLayout.closeDrawer(drawerContainer);
            startActivityForResult(new Intent(getApplicationContext(), IAPActivity.class), REQUEST_SHOW_IAP);
            return;
        } else if (position == padding + 2 + diff) {
            drawerLayout.closeDrawer(drawerContainer);
            // Premium users get the map, others the purchase screen; both report under
            // REQUEST_CODE_MAP.
            startActivityForResult(new Intent(getApplicationContext(), settings.isPremium() ? MapsActivity.class : IAPActivity.class), REQUEST_CODE_MAP);
        } else if (position == padding + 3 + diff) {
            drawerLayout.closeDrawer(drawerContainer);
            importRecordings();
        } else if (position == padding + 4 + diff) {
            drawerLayout.closeDrawer(drawerContainer);
            startActivity(new Intent(this, WifiTransferActivity.class));
        } else if (position == padding + 5 + diff) {
            drawerLayout.closeDrawer(drawerContainer);
            Intent intent = new Intent(getApplicationContext(), HelpActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("url", "https://support.example/");
            startActivity(intent);
        } else if (position == padding) {
            drawerLayout.closeDrawer(drawerContainer);
            Intent categoryIntent = new Intent(this, CategoryActivity.class);
            categoryIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(categoryIntent, REQUEST_CATEGORY_CREATE);
        } else {
            FirebaseCrashlytics.getInstance().log("Switching category");
            tabLayout.getTabAt(1).select();
            selectedCategory = position - 1;
            saveLastCategory();
            drawerList.setItemChecked(position, true);
            drawerLayout.closeDrawer(drawerContainer);

            getSupportActionBar().setTitle(buildCategoryItems().get(selectedCategory).title);
            finishActionMode();
            reloadRecordList();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Ctrl+N starts a recording through the recording page after 500 ms when the service state
        // is not 1. Before the service is bound, the resulting NullPointerException is caught and
        // ignored.
        if ((event.getMetaState() & KeyEvent.META_CTRL_ON) != 0 && keyCode == KeyEvent.KEYCODE_N) {
            try {
                if (recorderService.getState() != 1) {
                    new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(@NonNull Message msg) {
                            pagerAdapter.getFirstPage().onButtonClick(R.id.start);
                            return false;
                        }
                    }).sendEmptyMessageDelayed(0, 500);
                }
            } catch (Exception e) {
                // ignore
            }
        }
        // The key always continues to the default handling, whether or not the shortcut fired.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button first, so the category actions below only see
        // other items.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_delete_category:
                confirmDeleteCategory();
                return true;
            // Sends the selected category's name, colour and icon so the category screen can
            // prefill them; the answer returns under REQUEST_CATEGORY_RENAME.
            case R.id.action_rename_category:
                Intent intent = new Intent(this, CategoryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Category category = recordStore.getCategories().get(selectedCategory);
                intent.putExtra("_source_name", category.getName());
                intent.putExtra("_source_color", category.getColorIndex());
                intent.putExtra("_source_icon", category.getBackgroundIndex());
                startActivityForResult(intent, REQUEST_CATEGORY_RENAME);
                return true;
            case R.id.action_sort:
                pagerAdapter.getSecondPage().showSortDialog();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Pausing remembers the category as the default save target, drops recentRecords and restarts
     * the unlock window from this moment.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveLastCategory();
        recentRecords.clear();
        if (authenticated) {
            authTime = System.currentTimeMillis();
        }
    }

    /**
     * When storage access is permanently denied the app's system settings page opens; otherwise
     * the permission is requested and answered under PERMISSION_REQUEST_CODE_MANAGE_FILES.
     */
    public void onPermissionClick(View v) {
        if (PermissionUtils.isStoragePermissionDenied(this)) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // do nothing
            }
        } else {
            PermissionUtils.checkStoragePermission(MainActivity.this, true, PERMISSION_REQUEST_CODE_MANAGE_FILES);
        }
    }

    /**
     * Syncing after restore makes the drawer indicator match whether the drawer was left open or
     * closed.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(true);
        }
        drawerToggle.syncState();
    }

    /**
     * An empty result array comes from an interrupted request; the list is still reloaded if read
     * storage access is granted.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        if (grantResults.length == 0) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                reloadRecordList();
            }
            return;
        }
        // Only the first result is checked for file access, while the other two codes require
        // every requested permission and show the same message otherwise.
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE_MANAGE_FILES:
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    reloadRecordList();
                    pagerAdapter.getSecondPage().updatePermissionState(false);
                } else {
                    pagerAdapter.getSecondPage().updatePermissionState(true);
                    showMessage("No permission to load recordings");
                }
                break;
            case PERMISSION_REQUEST_CODE:
                boolean granted = true;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        granted = false;
                        break;
                    }
                }
                if (!granted) {
                    showMessage("Permission denied. Go to settings and enable permissions");
                }
                break;
            case PERMISSION_REQUEST_CODE_MANAGE_EDITOR:
                boolean editorGranted = true;
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_DENIED) {
                        editorGranted = false;
                        break;
                    }
                }
                if (!editorGranted) {
                    showMessage("Permission denied. Go to settings and enable permissions");
                }
                break;
        }
    }

    /**
     * Crashlytics is told which screen is active, the drawer is unlocked, and the PIN timeout is
     * checked.
     */
    @Override
    public void onResume() {
        super.onResume();

        String customString = "current_activity";
        String customParam = "MainActivity";
        FirebaseCrashlytics.getInstance().setCustomKey(customString, customParam);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, drawerContainer);

        // 300000 ms is five minutes. Example: paused at 10:00, resumed at 10:04 keeps the unlock
        // and restarts the window; resumed at 10:06 drops it and shows the PIN screen.
        if (System.currentTimeMillis() - authTime >= 300000L) {
            authenticated = false;
        } else if (authenticated) {
            authTime = System.currentTimeMillis();
        }

        // The PIN screen receives the stored PIN and reports back under PLAYER_CHECK.
        String pin = settings.getPassword();
        if (!authenticated && pin != null) {
            Intent authIntent = new Intent(this, PinActivity.class);
            authIntent.putExtra("_PASSWORD", pin);
            authIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivityForResult(authIntent, PLAYER_CHECK);
        }
    }

    /**
     * The category and unlock flag are stored under the keys onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt("_CATEGORY_KEY", selectedCategory);
        outState.putBoolean("_ACCESS_AUTH", authenticated);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service bind runs through the lifecycle-aware manager instead of being called
        // directly here.
        serviceManager.schedule(this::checkAuthentication);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Mirrors the tab into the pager and sets the title: the app name on the recording page or
     * when the index is out of range, otherwise the selected category's name.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        FirebaseCrashlytics.getInstance().setCustomKey("current_tab", tab.getPosition());
        viewPager.setCurrentItem(tab.getPosition());

        if (tab.getPosition() == 0 || recordStore.getCategories().size() <= selectedCategory) {
            getSupportActionBar().setTitle(getString(R.string.app_name));
            return;
        }
        Category categoryItem = recordStore.getCategories().get(selectedCategory);
        if (categoryItem != null) {
            getSupportActionBar().setTitle(categoryItem.getName());
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Passes the service's current recording path, and whether the service is bound, to the
     * store's loader; a RemoteException leaves the path null.
     */
    public void reloadRecordList() {
        boolean absent = recorderService == null;
        String path = null;
        if (!absent) {
            try {
                path = recorderService.getRecordingPath();
            } catch (RemoteException ex) {
                // Ignore
            }
        }

        recordStore.startLoading(path, absent);
    }

    /**
     * Shows the list page and selects the category with the given name. An unknown name keeps the
     * current selection, and a null name skips straight to the reload.
     */
    public void selectCategoryForFile(File file, String selectedCategory) {
        tabLayout.getTabAt(1).select();
        if (recordStore.getCategories() != null && selectedCategory != null) {
            for (int i = 0; i < recordStore.getCategories().size(); i++) {
                Category categoryItem = recordStore.getCategories().get(i);
                if (categoryItem.getName().equals(selectedCategory)) {
                    this.selectedCategory = i;
                    break;
                }
            }
            saveLastCategory();
            // The header row shifts the drawer position by one relative to the category index.
            drawerList.setItemChecked(this.selectedCategory + 1, true);
            drawerLayout.closeDrawer(drawerContainer);
            if (buildCategoryItems().size() > this.selectedCategory) {
                getSupportActionBar().setTitle(buildCategoryItems().get(this.selectedCategory).title);
            }
            finishActionMode();
        }
        reloadRecordList();
    }

    /**
     * Handles a single record's popup menu by wrapping it in a one-element list for the shared
     * share and delete paths.
     */
    public void onRecordMenuAction(Record record, int id) {
        List<Record> records = new ArrayList<>();
        records.add(record);

        switch (id) {
            // Starring the record and recounting opens the action mode with this record as the
            // first selection.
            case R.id.select:
                record.setStarred(true);
                record.setMarked(true);
                pagerAdapter.getSecondPage().refreshAdapter();

                updateSelectionState();
                break;
            case R.id.share:
                shareRecords(records);
                break;
            case R.id.rename:
                pagerAdapter.getSecondPage().selectedRecord = record;
                pagerAdapter.getSecondPage().showRenameDialog();
                break;
            case R.id.delete:
                pagerAdapter.getSecondPage().confirmDelete(records);
                break;
            // Editing needs storage permission (the request answers under
            // PERMISSION_REQUEST_CODE_MANAGE_EDITOR) and, on Google Play builds, premium;
            // otherwise the purchase screen opens.
            case R.id.edit:
                if (!PermissionUtils.checkStoragePermission(MainActivity.this, true, PERMISSION_REQUEST_CODE_MANAGE_EDITOR)) {
                    return;
                }
                if (!settings.isPremium() && Utils.appStore == Utils.AppStore.GOOGLE_PLAY) {
                    Utils.startIapActivity(this);
                    return;
                }
                finishActionMode();
                Intent intent = new Intent(this, AudioEditorActivity.class);
                intent.putExtra(AudioEditorActivity.EXTRA_RECORD, record);
                startActivityForResult(intent, REQUEST_EDIT);
                // Any running media session is stopped once the editor is opened.
                if (MediaControllerCompat.getMediaController(this) != null) {
                    MediaControllerCompat.getMediaController(this).getTransportControls().stop();
                }
                break;
        }
    }

    /**
     * Counts starred records in the current category, opens or closes the action mode to match,
     * and shows the count as its title.
     */
    public void updateSelectionState() {
        final Category category = recordStore.getCategories().get(selectedCategory);
        int selectedItems = 0;
        for (Record item : category.getRecords()) {
            if (item.isStarred()) {
                selectedItems++;
            }
        }
        boolean hasSelected = selectedItems > 0;
        boolean singleItemSelected = selectedItems == 1;
        // Moving is offered from all recordings (index 0) and user categories (index 2 and up),
        // never from favourites. Example: two records selected in favourites show title "2" with
        // rename and move hidden.
        boolean allowMove = selectedCategory > favouritesCategoryIndex || selectedCategory == defaultCategoryIndex;
        if (hasSelected) {
            if (actionMode == null) {
                openActionMode();
            }
            actionMode.setTitle(selectedItems + "");
            // Rename needs exactly one target, so it is hidden for zero or several selections.
            actionMode.getMenu().findItem(R.id.rename).setVisible(singleItemSelected);
            actionMode.getMenu().findItem(R.id.action_move_item).setVisible(allowMove);
        } else if (actionMode != null) {
            finishActionMode();
        }
    }

    /**
     * The store may return a different Category object after the update, so its index is looked up
     * again before saving and re-checking the drawer row.
     */
    void renameCategory(String oldName, String newName, int colorIndex, int iconIndex) {
        Category category = recordStore.updateCategory(recordStore.getCategories().get(selectedCategory), newName, colorIndex, iconIndex);
        if (category != null) {
            selectedCategory = recordStore.getCategories().indexOf(category);
        }

        saveLastCategory();

        settings.saveCategories(recordStore.getCategories());

        drawerList.setItemChecked(selectedCategory, true);
        getSupportActionBar().setTitle(newName);
        drawerList.setItemChecked(selectedCategory, true);
        reloadRecordList();
    }

    /**
     * Renames through the store by path, then reloads so the list shows the new name.
     */
    public void renameRecord(Record record, String newName) {
        RecordManager.getInstance(MainActivity.this).renameRecord(record.getPath(), newName);
        reloadRecordList();
    }

    /**
     * Stores the selected category's name as the default save target, which openSaveDialog puts
     * first.
     */
    public void saveLastCategory() {
        // With fewer than three categories no user category exists yet, so nothing is stored.
        if (recordStore.getCategories().size() < 3) {
            return;
        }
        Category category = recordStore.getCategories().get(selectedCategory);
        // All recordings, favourites and a category named Wear in any letter case are never stored
        // as the default.
        if (selectedCategory <= MainActivity.favouritesCategoryIndex || category.getName().equalsIgnoreCase("Wear")) {
            return;
        }
        settings.setDefaultCategory(category.getName());
    }

    /**
     * Does nothing when ads are off. A successful load stores the ad in interstitialAd, while a
     * failed load leaves it unchanged.
     */
    public void loadInterstitial() {
        if (!(new SettingsStore(this).shouldShowAds())) {
            return;
        }
        Bundle extras = new Bundle();

        // The npa network extra set to "1" asks AdMob for non-personalized ads when the user chose
        // that.
        if ((new SettingsStore(this)).isAdsNotPersonalized()) {
            extras.putString("npa", "1");
        }
        // The AdMob adapter extras carry the npa choice with the request.
        InterstitialAd.load(
                this,
                "YOUR_INTERSTITIAL_AD_UNIT_ID",
                new AdRequest.Builder()
                        .addNetworkExtrasBundle(AdMobAdapter.class, extras)
                        .build(),
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd ad) {
                        interstitialAd = ad;
                    }
                }
        );
    }

    /**
     * Waits 200 ms before deciding between the rating prompt and the interstitial.
     */
    private void showAdDelayed() {
        new Handler().postDelayed(() -> { showAd();}, 200);
    }

    /**
     * The form shows only if the platform requires it; either way the callback then checks whether
     * ads may be requested.
     */
    private void requestConsentForm(final ConsentInformation consentInfo) {
        UserMessagingPlatform.loadAndShowConsentFormIfRequired(this, formError -> { onConsentUpdated(consentInfo, formError);});
    }

    private void onConsentInfoUpdated(final ConsentInformation consentInfo) {
        requestConsentForm(consentInfo);
    }

    /**
     * Consent update errors are ignored, so ads then start only if the check in requestConsent
     * already allowed them.
     */
    private static void onConsentError(FormError formError) {
    }

    /**
     * Logo taps in the drawer header lead to the purchase screen only for active subscribers.
     */
    private void onLogoClick(View view) {
        openPurchaseScreen();
    }

    public List<DrawerItem> getDrawerItems() {
        return drawerItems;
    }

    /**
     * Assumes selectedCategory is in range; onChanged and onCreate reset it to 0 when it is not.
     */
    public Category getSelectedCategory() {
        return recordStore.getCategories().get(selectedCategory);
    }

    public IRecordService getRecorderService() {
        return recorderService;
    }

    /**
     * True exactly while the selection bar is shown.
     */
    public boolean isActionModeActive() {
        return actionMode != null;
    }
}
