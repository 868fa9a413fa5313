/*
 * Shows the recordings in a RecyclerView grouped into storage sections, and adds search, sort,
 * rename and delete dialogs and a marker on the record the audio service is playing. A new list
 * arrives through setRecords, or filterRecords narrows it. refreshRecords then builds section
 * headers for sectionAdapter, passes the records to recordAdapter in section order and syncs the
 * playing marker from the activity's media controller. Row taps and long presses come back through
 * the Handler as message codes 1, 2, 4 and 5. onStart connects the media browser and registers the
 * stop-playback receiver, and onStop undoes both.
 */
package app.dialogs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.service.AudioService;
import com.sollatra.voicerecorder.ui.MainActivity;
import com.sollatra.voicerecorder.ui.PlayerActivity;
import com.sollatra.voicerecorder.utils.Utils;

import app.adapters.HeaderAdapter;
import app.adapters.RecordListAdapter;
import app.consent.SettingsStore;
import app.drawer.DrawerItem;
import app.recorder.FileNameUtils;
import app.recorder.PermissionUtils;
import widgets.ItemSpacingDecoration;
import app.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RecordsFragment extends Fragment {


    /**
     * Row adapter wrapped by sectionAdapter; it receives the records already regrouped so its
     * positions line up with the section offsets.
     */
    private RecordListAdapter recordAdapter;
    private MainActivity activity;
    private RecyclerView recyclerView;
    private View noRecordsView, noResultsView;
    /**
     * The list currently shown; while a search is active it holds only the matches, and applySort
     * sorts it in place.
     */
    private List<Record> records = new ArrayList<>();
    /**
     * Null when no search is active; otherwise it holds the full list saved at the first non-empty
     * query, which is restored when the query becomes empty.
     */
    private List<Record> filteredRecords = null;
    private MenuItem searchMenuItem;
    private View rootView;
    private HeaderAdapter sectionAdapter;
    private LinearLayout layout;
    private MediaBrowserCompat mediaBrowser;
    /**
     * Given to RecordListAdapter in onCreateView, so row events are delivered here as messages on
     * the main thread.
     */
    private final Handler handler = new Handler(new HandlerCallback());
    /**
     * Record the rename dialog acts on; set from outside this fragment and read only by
     * showRenameDialog.
     */
    public Record selectedRecord = null;
    private TextView searchNoResultsText;
    /**
     * Last query passed to filterRecords, quoted in the no-results text.
     */
    String searchQuery = "";

    private class HandlerCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // play the record, or toggle its selection while in action mode
            if (msg.what == 1) {
                Record record = (Record) msg.obj;
                if (record != null && record.enabled) {
                    // A record that is not playable needs the storage permission first; if the
                    // check fails the tap is consumed and nothing else happens.
                    if (!record.playable && !PermissionUtils.checkStoragePermission(activity, true, 84)) {
                        return true;
                    }
                    // In action mode a tap toggles the record's starred flag as its selection
                    // instead of opening the player, and the activity recounts the selection.
                    if (activity.isActionModeActive()) {
                        record.setMarked(true);
                        record.starred = !record.starred;
                        recordAdapter.notifyDataSetChanged();
                        activity.updateSelectionState();
                        return true;
                    }
                    activity.finishActionMode();

                    Intent intent = new Intent(getActivity(), PlayerActivity.class);
                    intent.putExtra(PlayerActivity.EXTRA_DATA, record.getPath());
                    // Started through the activity with request code 502, so the result goes to
                    // the activity's onActivityResult rather than this fragment's.
                    getActivity().startActivityForResult(intent, 502);
                }
                return true;
            } else if (msg.what == 2) {
                // toggle favourite
                Record record = ((Record) msg.obj);
                activity.toggleFavourite(record);
                // The drawer is refreshed after the favourite toggle so its items reflect the
                // change.
                activity.refreshDrawerItems();
                return true;
            } else if (msg.what == 4) {
                // selection changed
                activity.updateSelectionState();
                return true;
            } else if (msg.what == 5) {
                // show record options
                Record record = (Record) msg.obj;
                // Options are not shown during action mode, and the message is reported as
                // unhandled.
                if(activity.isActionModeActive())
                    return false;
                if (record != null) {
                    // Any exception from building or showing the sheet is caught and dropped;
                    // control then falls through to return false.
                    try {
                        RecordingDetailsSheet dialog = new RecordingDetailsSheet();
                        dialog.setRecord(record);
                        dialog.show(activity.getSupportFragmentManager(), dialog.getTag());
                    } catch (Exception e) {
                    }
                }
            }
            // Code 5 and any unknown code end here and report the message as unhandled.
            return false;
        }
    }

    /**
     * On the stop action every record loses its playing marker; registered in onStart and
     * unregistered in onStop.
     */
    private BroadcastReceiver stopPlaybackReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("com.sollatra.voicerecorder.STOP_PLAYBACK")) {
                updatePlaybackState(null, null);
            }
        }
    };

    private void refreshRecords() {
        // Before onCreateView has run there is no view or adapter to fill, so the call is ignored.
        if (!isAdded() || activity == null)
            return;
        // Empty views are updated from the size of records before the sections are rebuilt.
        updateEmptyViews(false);
        List<HeaderAdapter.SectionInfo> sectionInfoList = new ArrayList<>();
        List<String> sections = new ArrayList<>();
        List<DrawerItem> drawerItems = activity.getDrawerItems();

        // sectionOffset is the adapter position where the next section starts. For storages [A, A,
        // B, A], A opens at offset 0 and the offset grows by 3; B then opens at 3 and the offset
        // grows to 4.
        for (int index = 0, sectionOffset = 0; index < records.size(); index++) {

            Record record = records.get(index);

            // Only the first record of each storage opens a section, so each storage gets one
            // header.
            if (!sections.contains(record.getStorage())) {
                sections.add(record.storage);
                // Stays -1 when no drawer item title matches the storage name.
                int sectionIconRes = -1;
                for (DrawerItem drawerItem : drawerItems)
                    if (drawerItem.title.equals(record.storage)) {
                        sectionIconRes = drawerItem.iconRes;
                        break;
                    }

                HeaderAdapter.SectionInfo sectionInfo = new HeaderAdapter.SectionInfo(activity, sectionOffset, record.storage, sectionIconRes, record.getColorIndex());
                sectionInfoList.add(sectionInfo);
                // Counts every record of this storage in the whole list, not only those after it,
                // so the offset advances by the full section size.
                for (int i = 0; i < records.size(); i++) {
                    Record recordInner = records.get(i);
                    if (recordInner.storage.equals(record.storage))
                        sectionOffset++;

                }
            }
        }

        HeaderAdapter.SectionInfo[] sectionInfoArray = new HeaderAdapter.SectionInfo[sectionInfoList.size()];
        sectionAdapter.setSections(sectionInfoList.toArray(sectionInfoArray));
        // The records are regrouped in header order. In the example above, [A, A, B, A] becomes
        // [A, A, A, B], which matches offsets 0 and 3.
        List<Record> sectionedRecords = new ArrayList<>();
        String sectionName;
        for (HeaderAdapter.SectionInfo sectionInfo : sectionInfoList) {
            sectionName = sectionInfo.getTitle().toString();
            for (Record record : records) {
                if (record.storage.equals(sectionName))
                    sectionedRecords.add(record);
            }
        }
        recordAdapter.setRecords(sectionedRecords); //refresh recycler view
        // Without a connected browser the marker is left as it is; onConnected sets it once the
        // connection is made.
        if (mediaBrowser == null || !mediaBrowser.isConnected())
            return;
        // If the activity has no controller yet, or the call fails in any other way, the error is
        // only printed and the marker stays unchanged.
        try {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(activity);
            updatePlaybackState(mediaController.getMetadata(), mediaController.getPlaybackState());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks both lists, so the marker is still correct when a search is cleared and the full list
     * comes back; a null path clears every marker.
     */
    private void setPlayingPath(String path) {
        for (Record r : records)
            r.setCurrent(path);
        if (filteredRecords != null)
            for (Record r : filteredRecords)
                r.setCurrent(path);
        recordAdapter.notifyDataSetChanged();
    }

    private void updatePlaybackState(MediaMetadataCompat metadata, PlaybackStateCompat playbackState) {
        // Only a playing or paused state with metadata yields a path; any other state clears the
        // marker.
        String playingPath = null;
        if (playbackState != null &&
                (playbackState.getState() == PlaybackStateCompat.STATE_PLAYING ||
                        playbackState.getState() == PlaybackStateCompat.STATE_PAUSED) &&
                metadata != null) {
            String uri = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
            Uri data = Uri.parse(uri);
            uri = Uri.parse(uri).getPath();
            playingPath = uri;
        }
        setPlayingPath(playingPath);
    }

    private void connectMediaBrowser() {
        // A new browser is created on each onStart and bound to AudioService.
        mediaBrowser = new MediaBrowserCompat(getContext(), new ComponentName(getContext(), AudioService.class),
                new MediaBrowserCompat.ConnectionCallback() {
                    @Override
                    public void onConnected() {
                        super.onConnected();
                        // The callback can arrive after the fragment has been detached, so nothing
                        // is touched then.
                        if (!mediaBrowser.isConnected() || !isAdded())
                            return;
                        MediaControllerCompat mediaController = null;
                        mediaController = new MediaControllerCompat(getContext(), mediaBrowser.getSessionToken());
                        // Installing the controller on the activity is what lets refreshRecords
                        // fetch it later through getMediaController.
                        MediaControllerCompat.setMediaController(activity, mediaController);
                        updatePlaybackState(mediaController.getMetadata(), mediaController.getPlaybackState());
                    }

                    @Override
                    public void onConnectionSuspended() {
                        super.onConnectionSuspended();
                        // A suspended connection clears the playing marker.
                        updatePlaybackState(null, null);
                    }
                }, null);
        mediaBrowser.connect();
    }

    private void disconnectMediaBrowser() {
        // Also a browser that is still connecting, so it does not connect after the stop.
        if (mediaBrowser != null)
            mediaBrowser.disconnect();
    }

    /**
     * Counts how many deletions the activity confirms and picks a message. With 3 of 3 deleted the
     * message is "3 recordings deleted"; with 1 of 2 it is "1 recordings deleted"; with 1 of 1 it
     * is the file name; with 0 it is the error message.
     */
    private void deleteRecords(List selected, DialogInterface dialogInterface, int i) {
        int total = selected.size(), confirmed = 0;
        String lastName = "";
        for (Object record : selected) {
            lastName = ((Record) record).getFileName();
            if (activity.deleteRecord((Record) record)) {
                confirmed++;
            }
        }

        // Collapsing the search clears the query, which restores the full list before the activity
        // reloads it.
        collapseSearch();

        if (confirmed > 1 || (confirmed != total && confirmed > 0)) {
            activity.showMessage(confirmed + " recordings deleted");
        } else if (confirmed == total && confirmed == 1)
            activity.showMessage(lastName + " deleted");
        else
            activity.showMessage("An error occurred while deleting recording");
        activity.reloadRecordList();

    }

    private void renameRecord(Record record, String name) {

        // The typed name is sanitized before the activity renames the file, and action mode is
        // ended afterwards.
        String newName = Utils.sanitizeFileName(name);
        activity.renameRecord(record, newName);
        activity.finishActionMode();
    }

    /**
     * Each query filters the saved full list, not the previous matches. With [Memo, Call] and
     * query "me", "ME" is found in "MEMO", so records becomes [Memo]. The match is
     * case-insensitive on file name or location name.
     */
    private void filterRecords(String query) {
        if (activity == null)
            return;

        searchQuery = query;
        if (query.equals("")) {
            // An empty query with no active search leaves the list as it is and skips the refresh.
            if (filteredRecords == null)
                return;
            records = filteredRecords;
            filteredRecords = null;
        } else {
            if (filteredRecords == null)
                filteredRecords = records;
            records = new ArrayList<>();
            query = query.toUpperCase();
            for (Record record : filteredRecords)
                if (record.getFileName().toUpperCase().contains(query) || record.getLocationName().toUpperCase().contains(query))
                    records.add(record);
        }
        refreshRecords();
    }

    /**
     * There are three cases: during a search the no-results text shows when nothing matches; with
     * showPermissionMessage both empty views are hidden so only the permission state is visible;
     * otherwise the no-records view shows when the list is empty.
     */
    private void updateEmptyViews(boolean showPermissionMessage) {
        boolean showMessage = records.size() == 0;

        rootView.findViewById(R.id.recycler_view).setVisibility(showMessage ? View.GONE : View.VISIBLE);

        if (filteredRecords != null) {
            noResultsView.setVisibility(showMessage ? View.VISIBLE : View.GONE);
            if (searchQuery != null)
                searchNoResultsText.setText("There were no results for \"" + searchQuery + "\". Try a new search.");
            noRecordsView.setVisibility(View.GONE);
        } else if (showPermissionMessage) {
            noRecordsView.setVisibility(View.GONE);
            noResultsView.setVisibility(View.GONE);
        } else {
            noRecordsView.setVisibility(showMessage ? View.VISIBLE : View.GONE);
            noResultsView.setVisibility(View.GONE);
        }
    }

    /**
     * The dialog is created with the saved sort mode, direction and pin-favourites setting, and
     * this fragment is set as its target.
     */
    public void showSortDialog() {
        SettingsStore store = new SettingsStore(activity);
        Fragment dialog = SortOptionsDialog.newInstance(store.getSortMode(), store.isSortDescending(), store.isPinFavourites());

        dialog.setTargetFragment(this, 0);
        FragmentManager fm = activity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(dialog, "sort_dialog");
        // Committing while allowing state loss lets the dialog be added even after the activity
        // has saved its state.
        ft.commitAllowingStateLoss();
    }

    public void updatePermissionState(boolean show) {
        if (!isAdded())
            return;
        // The permission panel is hidden when show is false; the button label is set only when the
        // panel is visible.
        rootView.findViewById(R.id.no_permission_state).setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show)
            return;

        Button permissionsButton = rootView.findViewById(R.id.permissions_button);
        // Once the permission counts as denied the button points to settings instead of asking
        // again.
        permissionsButton.setText(PermissionUtils.isStoragePermissionDenied(activity) ? "Open settings" : "Grant permission");
    }

    public void applySort(int sortMode, int sortOrder, boolean pinFavourites) {
        // The options are saved before the comparator is fetched and the list is sorted.
        new SettingsStore(activity).setSortOptions(sortMode, sortOrder == 1, pinFavourites);
        // Sorts only the list currently shown. A sort order of 1, the descending chip, is saved as
        // descending, any other value as ascending.
        Collections.sort(records, Utils.getSortComparator(activity));
        refreshRecords();
    }

    //method to collapse search
    public void collapseSearch() {
        if (searchMenuItem != null) {
            // Collapsing runs the collapse listener set in onCreateOptionsMenu, which clears the
            // query and so ends the search.
            searchMenuItem.collapseActionView();
            if (activity != null)
                activity.invalidateOptionsMenu();
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main_fragment, menu);
        // This local shadows the field; the field is set in onPrepareOptionsMenu, and
        // collapseSearch does nothing until then.
        MenuItem searchMenuItem = menu.findItem(R.id.button_search);

        final SearchView searchView = (SearchView) searchMenuItem.getActionView();
        searchMenuItem.setOnActionExpandListener(
                new MenuItem.OnActionExpandListener() {
                    @Override
                    public boolean onMenuItemActionExpand(MenuItem item) {
                        return true;
                      }

                    @Override
                    public boolean onMenuItemActionCollapse(MenuItem item) {
                        // Submitting an empty query on collapse reaches onQueryTextChange, which
                        // restores the full list.
                        searchView.setQuery("", true);
                        return true;
                    }
                });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submission to SearchView's default handling; filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filterRecords(newText);
                return true;
            }
        });
        // Each menu icon is wrapped and tinted with the theme's buttonColor attribute.
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            Drawable icon = item.getIcon();
            if (icon != null) {
                Drawable newIcon = DrawableCompat.wrap(icon);
                DrawableCompat.setTint(newIcon, ContextCompat.getColor(activity, Utils.getThemeResourceId(activity, R.attr.buttonColor)));
                item.setIcon(newIcon);
            }
        }
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.activity_main, container, false);


        // The fragment assumes its host is MainActivity; the cast fails with any other activity.
        activity = (MainActivity) getActivity();
        recyclerView = rootView.findViewById(R.id.recycler_view);
       layout = rootView.findViewById(com.google.android.material.R.id.layout);

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        layoutManager.setInitialPrefetchItemCount(4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemViewCacheSize(20);
        recyclerView.setDrawingCacheEnabled(true);
        recyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        recyclerView.addItemDecoration(new ItemSpacingDecoration(activity));
        recyclerView.setItemAnimator(null);


        noRecordsView = rootView.findViewById(R.id.no_records);
        noResultsView = rootView.findViewById(R.id.no_results_text);
        searchNoResultsText = rootView.findViewById(R.id.search_no_results_text);

        setHasOptionsMenu(true);

        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int heightPixels = metrics.heightPixels;
        // The row adapter starts empty and gets the handler; refreshRecords fills it later.
        recordAdapter = new RecordListAdapter(new ArrayList<Record>(), getActivity(), handler);
        recordAdapter.setHasStableIds(true);
        // The section adapter wraps the row adapter and also receives the tablet-landscape flag
        // and the screen height in pixels.
        sectionAdapter = new HeaderAdapter(activity, R.layout.section, R.id.section_text, recordAdapter, MainActivity.isTabletLandscape, heightPixels);

        recyclerView.setAdapter(sectionAdapter);
        rootView.findViewById(R.id.recycler_view).setVisibility(View.VISIBLE);

        // Shows any list set before the view existed, since refreshRecords ignored earlier calls.
        if (records != null)
            refreshRecords();




        return rootView;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        final MenuItem deleteItem = menu.findItem(R.id.action_delete_category);
        // Renaming and deleting a category are offered only for custom categories at or after the
        // first custom index.
        boolean enableButtons = activity.selectedCategory >= MainActivity.firstCustomCategoryIndex && Utils.isCustomCategory(activity.getSelectedCategory(), activity);


        if (deleteItem != null) {
            deleteItem.setVisible(enableButtons);
        }

        MenuItem renameItem = menu.findItem(R.id.action_rename_category);
        if (renameItem != null)
            renameItem.setVisible(enableButtons);

        boolean isDrawerOpen = activity.drawerLayout.isDrawerOpen(activity.drawerContainer);
        // The field is set here so that collapseSearch can reach the search item, which stays
        // hidden while the drawer is open.
        searchMenuItem = menu.findItem(R.id.button_search);
        if (searchMenuItem != null)
            searchMenuItem.setVisible(!isDrawerOpen);


        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded from the activity on every resume.
        activity.reloadRecordList();

        // The permission check uses request code 82 and a false flag, and its result shows or
        // hides the permission state.
        updatePermissionState(!PermissionUtils.checkStoragePermission(activity, false, 82));

    }


    @Override
    public void onStart() {
        super.onStart();


        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.first75.voicerecorder2.STATE_CHANGED");

        connectMediaBrowser();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.sollatra.voicerecorder.STOP_PLAYBACK");
        // Registered on the activity so the receiver is paired with the unregister call in onStop.
        activity.registerReceiver(stopPlaybackReceiver, filter);

    }

    @Override
    public void onStop() {
        super.onStop();
        // Both steps undo what onStart did, so each start and stop pair leaves no connection or
        // receiver behind.
        disconnectMediaBrowser();
        activity.unregisterReceiver(stopPlaybackReceiver);
    }

    public void confirmDelete(List<Record> selected) {
        if (!isAdded())
            return;
        // The prompt is the number of selected records followed by the multi-record deleting
        // string.
        String message = selected.size() + " "
                + getString(R.string.multi_records_deleting_alert);
        MessageDialog alertDialog = MessageDialog.create(getActivity(),
                getResources().getString(R.string.delete), message);
        alertDialog.setNegativeButton(android.R.string.cancel);
        // Confirming deletes the list that was passed in, so a later change in selection does not
        // affect what is deleted.
        alertDialog.setPositiveButton(R.string.delete, (dialogInterface, i) -> deleteRecords(selected, dialogInterface, i));
        alertDialog.show();
    }

    public void refreshAdapter() {
        // Safe to call before onCreateView because of the null check; it only redraws the rows and
        // does not rebuild the sections.
        if (recordAdapter != null)
            recordAdapter.notifyDataSetChanged();
    }

    public void showRenameDialog() {
        if (getActivity() == null)
            return;
        // Needs an activity, the storage permission and a selected record; if any of them is
        // missing, no dialog appears.
        if (!PermissionUtils.checkStoragePermissionDefault(getActivity(), true))
            return;
        if (selectedRecord == null)
            return;

        MessageDialog alertDialog = MessageDialog.createWithTitleId(getActivity(),
                R.string.rename_record, null);
        // The current name is shown without its extension as the starting input.
        String fileName = FileNameUtils.removeExtension(selectedRecord.getFileName());

        alertDialog.setInput(null, fileName, 2, 64);
        alertDialog.setInputLines(1);
        alertDialog.setNegativeButton(android.R.string.cancel);
        RecordsFragment listener = this;
        // The record is captured now, so the rename applies to it even if selectedRecord changes
        // while the dialog is open.
        Record record = selectedRecord;
        alertDialog.setOnInputConfirmed(name -> {
            listener.renameRecord(record, name);

        });
        alertDialog.show();
    }

    public void setRecords(List<Record> records) {
        this.records = records;
        // The list is replaced and the sections are rebuilt at once, or deferred until the view
        // exists.
        refreshRecords();
    }

    public boolean isNotReady() {
        // True until onCreateView has set the activity and built the adapter.
        return activity == null || recordAdapter == null;
    }
}
