/*
 * Wraps a RecordListAdapter in a RecyclerView adapter that inserts section header rows between the
 * wrapped records. setSections computes each header's final adapter position from its sortKey and
 * keys the headers by it in a SparseArray. sectionOffset and toWrappedPosition turn an adapter
 * position back into a wrapped index by counting the headers at or before it. View types are
 * shifted so 0 means a header and each wrapped type t appears as t + 1, which onCreateViewHolder
 * undoes before delegating. An observer on the wrapped adapter keeps hasItems current and passes
 * change notifications on, so the whole list, headers included, is empty while the wrapped list
 * has no records.
 */
package app.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.ImageViewCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;

import app.consent.SettingsStore;

import java.util.Arrays;
import java.util.Comparator;

/**
 * A class that wraps another {@link RecyclerView.Adapter} adding support for inline headers.
 */
public class HeaderAdapter extends RecyclerView.Adapter<ViewHolder> {

    private RecyclerView.Adapter wrappedAdapter;

    /**
     * Keyed by adapter position and stored in ascending order, because setSections appends in
     * sorted order. sectionOffset relies on that order to stop at the first header past a
     * position.
     */
    private SparseArray<SectionInfo> sections = new SparseArray<>();

    private SpacerViewHolder spacerHolder;

    private final int sectionLayout;

    private final Context context;
    private final SettingsStore prefs;

    private boolean hasExtraSlot;

    private FirebaseAnalytics analytics;

    /**
     * When false, getItemCount returns 0. Only the data observer updates it, so it stays true
     * until the wrapped adapter first reports a change.
     */
    private boolean hasItems = true;

    public HeaderAdapter(
            Context context, int sectionLayoutId, int sectionTextViewId,
            RecordListAdapter wrappedAdapter, boolean searchVisible, int height) {

        this.sectionLayout = sectionLayoutId;
        this.wrappedAdapter = wrappedAdapter;
        this.context = context;
        prefs = new SettingsStore(context);

        this.analytics = FirebaseAnalytics.getInstance(context);

        this.hasExtraSlot = false;

        // Each callback recomputes hasItems before notifying, so getItemCount is already correct
        // when the RecyclerView queries it in response.
        wrappedAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyDataSetChanged();
            }

            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeChanged(positionStart, itemCount);
            }

            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeInserted(positionStart, itemCount);
            }
            @Override
            public void onItemRangeRemoved(int positionStart, int itemCount) {
                hasItems = wrappedAdapter.getItemCount() > 0;
                notifyItemRangeRemoved(positionStart, itemCount);
            }
        });
    }

    /**
     * Subtracts one for every header at or before the position. With headers at 0 and 4, position
     * 6 counts two headers and returns 4, and position 2 counts one and returns 1. At a header
     * position the header itself is counted.
     */
    private int sectionOffset(int position) {
        int offset = 0;
        for (int i = 0; i < sections.size(); i++) {
            SectionInfo section = sections.valueAt(i);
            if (section.position <= position) {
                offset--;
            } else {
                break;
            }
        }
        return position + offset;
    }

    /**
     * Header rows have no wrapped item, so they map to -1.
     */
    public int toWrappedPosition(int position) {
        if (isSectionPosition(position)) {
            return -1;
        }

        return sectionOffset(position);
    }

    /**
     * Sorts by sortKey, then places each header at its sortKey plus the number of headers placed
     * before it, since each earlier header pushes later rows down by one. For sortKeys 0 and 3,
     * headers land at 0 and 4, wrapped items 0 to 2 sit at 1 to 3, and item 3 sits at 5. The array
     * passed in is sorted in place, each element's position is overwritten, and equal sortKeys get
     * consecutive positions.
     */
    public void setSections(SectionInfo[] section) {

        this.sections.clear();
        Arrays.sort(section, new Comparator<SectionInfo>() {

            @Override
            public int compare(SectionInfo lhs, SectionInfo rhs) {

                return (lhs.sortKey < rhs.sortKey) ? -1 : ((lhs.sortKey == rhs.sortKey) ? 0 : 1);
            }
        });

        int offset = 0;
        int position;
        for (SectionInfo sectionInfo : section) {
            position = sectionInfo.sortKey + offset;
            sectionInfo.position = position;
            sections.append(position, sectionInfo);
            offset++;
        }
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        // With items present the count is records plus headers, so 5 records and 2 sections give
        // 7.
        int count = 0;

        final int SLOTS = 3;

        if (hasItems)
            count = wrappedAdapter.getItemCount() + sections.size();

        // One more row is added only when hasExtraSlot is set and there are at least three rows.
        int extra = (count >= SLOTS && this.hasExtraSlot) ? 1 : 0;

        return count + extra;
    }

    @Override
    public long getItemId(int position) {

        // Header ids count down from Integer.MAX_VALUE by section index, so index 0 gets
        // 2147483647 and index 1 gets 2147483646. Record rows use the wrapped adapter's ids.
        return isSectionPosition(position) ? Integer.MAX_VALUE - sections.indexOfKey(position) : wrappedAdapter.getItemId(toWrappedPosition(position));
    }

    @Override
    public int getItemViewType(int position) {

        final int index = 3;

        final boolean isExtra = (position == index && hasExtraSlot);
        // When hasExtraSlot is set, position 3 is the extra row and every later position moves
        // back by one before the header lookup.
        final int pp = (position>index && hasExtraSlot) ? (position-1) : position;

        return isExtra ? -2 : isSectionPosition(pp) ? 0 : wrappedAdapter.getItemViewType(toWrappedPosition(pp)) + 1;
        //0 => section
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        final int PAD = 3;

        final boolean isExtra = (position == PAD && hasExtraSlot);
        final int pp = (position>PAD && hasExtraSlot) ? (position-1) : position;
        // pp minus its wrapped index equals the number of headers at or before pp. With headers at
        // 0 and 4, pp 6 gives 6 - 4 = 2. This count is what is passed to setSelectedPosition.
        final int section = pp - sectionOffset(pp);

        // nothing is bound to the extra slot
        if (isExtra) {
            return;
        }

        if (isSectionPosition(pp)) {
            SectionInfo sectionInfo = sections.get(pp);

            SectionViewHolder sectionHolder = (SectionViewHolder) holder;

            // categoryIndex is treated as 1-based, while the color and background lookups take a
            // 0-based index.
            int sectionIndex = sectionInfo.categoryIndex-1; // section positions start from 1

            // set section icon
            sectionHolder.iconView.setImageDrawable(sectionInfo.icon);

            @ColorInt int color = ContextCompat.getColor(this.context, Record.getCircleColorRes(sectionIndex));

            // Setting a tint list on the view overrides the tint already applied to the drawable
            // in SectionInfo, so headers take their category color.
            ImageViewCompat.setImageTintList(sectionHolder.iconView, ColorStateList.valueOf(color));
            sectionHolder.titleText.setText(sectionInfo.title);
            sectionHolder.titleText.setTextColor(color);

            sectionHolder.rootView.setBackgroundResource(Record.getSectionBackgroundRes(sectionIndex));
        } else {
            ((RecordListAdapter) wrappedAdapter).setSelectedPosition(section);
            wrappedAdapter.onBindViewHolder(holder, toWrappedPosition(pp));
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        //0 => section viewtype, -2 => extra, -1 => spacer

        if (viewType == 0) {
            // Inflated against the parent without attaching, so the header's layout params are
            // created for the RecyclerView.
            View layoutView = LayoutInflater.from(context).inflate(sectionLayout, parent, false);

            return new SectionViewHolder(layoutView);
        }else if(viewType == -1){

            this.spacerHolder = new SpacerViewHolder(new View(this.context));

            return this.spacerHolder;
        }

        // Removes the +1 shift added in getItemViewType so the wrapped adapter sees its own view
        // type.
        return wrappedAdapter.onCreateViewHolder(parent, viewType - 1);
    }

    private boolean isSectionPosition(int position) {

        // SparseArray.get returns null for an absent key, so any position without a stored header
        // is treated as a record row.
        return sections.get(position) != null;
    }

    /** Section view holder class */
    public static class SectionViewHolder extends ViewHolder {

        public View rootView;
        public TextView titleText;
        public AppCompatImageView iconView;

        private SectionViewHolder(View rootView) {

            super(rootView);

            this.rootView = rootView;
            this.titleText = rootView.findViewById(R.id.section_text);
            this.iconView = rootView.findViewById(androidx.media.R.id.icon);
        }
    }

    /** Spacer view holder class */
    public static class SpacerViewHolder extends ViewHolder {

        public View rootView;

        private SpacerViewHolder(View rootView) {

            super(rootView);

            this.rootView = rootView;
        }
    }

    /** Used to represent a record section */
    public static class SectionInfo {

        /**
         * sortKey is the wrapped index that the header appears before; position is filled in by
         * setSections.
         */
        int categoryIndex;
        CharSequence title;
        int sortKey;
        int position;
        Drawable icon;

        private @DrawableRes int iconRes;

        /**
         * Constructs a new instance
         *
         * @param context Context
         * @param sort The sort key used to position the separator
         * @param title Title text
         * @param iconRes The actual icon resource
         * @param categoryIndex The absolute category index
         */
        public SectionInfo(Context context, int sort, CharSequence title, @DrawableRes int iconRes, int categoryIndex) {
            this.sortKey = sort;
            this.title = title;
            this.categoryIndex = categoryIndex;
            this.iconRes = iconRes;

            applyIconTint(context);
        }

        private void applyIconTint(Context context) {

            // An iconRes of -1 falls back to the folder icon.
            int res = this.iconRes == -1 ? R.drawable.ic_folder_24dp : this.iconRes;

            // mutate() keeps the tint below from leaking into other uses of the same drawable
            // resource.
            Drawable dr = ContextCompat.getDrawable(context, res).mutate();
            icon = DrawableCompat.wrap(dr);
            DrawableCompat.setTint(icon, ContextCompat.getColor(context, R.color.actionModeColor));
        }

        public CharSequence getTitle() {
            return title;
        }
    }
}
