/*
 * Shows a bottom-sheet list of bookmark pins and lets the user either jump to one or remove it.
 * setupDialog reads the pin list from the arguments bundle and builds a BookmarkAdapter with this
 * fragment as its listener. The adapter's click callbacks come back to onBookmarkClick, which
 * seeks the host player and closes the sheet, and to onMenuClick, which removes the pin and hands
 * the shortened list to the host to save. The host activity must be a PlayerActivity, because both
 * callbacks cast to it.
 */
package app.dialogs;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import app.adapters.BookmarkAdapter;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Pin;
import com.sollatra.voicerecorder.ui.PlayerActivity;
import com.sollatra.voicerecorder.utils.Utils;

import java.util.ArrayList;

public class BookmarksDialogFragment extends BottomSheetDialogFragment implements BookmarkAdapter.BookmarkListener {

    private BookmarkAdapter bookmarkAdapter;
    private ListView listView;
    private ArrayList<Pin> bookmarks = new ArrayList<>();
    private View rootView;
    /**
     * Only read once, in setupDialog, where it is passed to the adapter, so setShowLabels has an
     * effect only if it is called before the dialog is set up.
     */
    private boolean showLabels = true;

    public BookmarksDialogFragment() {
        // A retained instance survives configuration changes, so fields such as showLabels keep
        // their values across a rotation.
        setRetainInstance(true);
    }

    @Override
    public void onMenuClick(Pin pin, View v) {
        // The adapter was built on this same list object, so removing from it and notifying is
        // enough to redraw. The empty-state view is only evaluated in setupDialog.
        bookmarks.remove(pin);
        bookmarkAdapter.notifyDataSetChanged();
        // When the fragment is detached, the pin still disappears from the list but the change is
        // not passed on to be saved.
        if (getActivity() != null)
            ((PlayerActivity) getActivity()).saveBookmarks(bookmarks);
    }

    @Override
    public void onBookmarkClick(Pin pin) {
        ((PlayerActivity) getActivity()).seekToBookmark(pin);
       dismiss();
    }

    @Override
    public void onResume() {
        super.onResume();
        Configuration configuration = getActivity().getResources().getConfiguration();
        // The width is derived from the screen width in dp, scaled by Utils.scaleDimension and
        // converted to pixels, and the height fills the screen. This runs in onResume, when the
        // dialog window exists.
        getDialog().getWindow().setLayout(Utils.dpToPx(Utils.scaleDimension(configuration.screenWidthDp)),
                ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    @SuppressLint("RestrictedApi")
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        rootView = View.inflate(getContext(), R.layout.fragment_bookmarks, null);
        dialog.setContentView(rootView);

        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The arguments must be present and hold the list under this key, since size() is called
        // on the result below.
        bookmarks = getArguments().getParcelableArrayList("_PARCELABLE_BOOKMARKS_DATASET");

        listView = rootView.findViewById(R.id.listview);

        bookmarkAdapter = new BookmarkAdapter(getContext(), R.layout.layout_bookmark_item,
                bookmarks, this);
        bookmarkAdapter.setEnabled(showLabels);

        listView.setAdapter(bookmarkAdapter);

        if (bookmarks.size() == 0)
            rootView.findViewById(R.id.empty_state).setVisibility(View.VISIBLE);

        refresh();

        CoordinatorLayout.LayoutParams layoutParams =
                (CoordinatorLayout.LayoutParams) ((View) rootView.getParent()).getLayoutParams();
        ((View) rootView.getParent()).setBackgroundColor(Color.TRANSPARENT);
    }

    public void setShowLabels(boolean showLabels) {
        this.showLabels = showLabels;
    }

    public void refresh() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
