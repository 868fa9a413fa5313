/*
 * Binds Record objects into card rows showing a display name, date text, duration, favorite heart,
 * status icons and a starred check. User actions are reported by posting messages to a Handler
 * rather than calling a listener. Row taps, heart toggles, menu taps and long presses each send
 * their own message code, and all but the long press carry the record as the message object. The
 * list is held by reference, from either the constructor or setRecords, and setRecords also
 * refreshes every row. HeaderAdapter drives binding when it wraps this adapter and calls
 * setSelectedPosition before each bind.
 */
package app.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.card.MaterialCardView;
import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Record;
import com.sollatra.voicerecorder.ui.views.HeartView;

import java.util.ArrayList;
import java.util.List;

import app.recorder.FileNameUtils;

// RecyclerView adapter
public class RecordListAdapter extends RecyclerView.Adapter<RecordListAdapter.RecordViewHolder> {

    private Context context;
    private Handler handler;
    /**
     * Starts at -1; HeaderAdapter sets it before each bind it forwards.
     */
    public int selectedPosition = -1;
    /**
     * The initial empty list is replaced by the list given to the constructor.
     */
    private List<Record> records = new ArrayList<>();

    private Drawable placeholderIcon;
    private Drawable defaultIcon;

    public RecordListAdapter(List<Record> list, Context context, Handler handler) {
        this.context = context;
        this.handler = handler;

        loadIcons();

        this.records = list;
    }

    private void loadIcons() {
        placeholderIcon = ContextCompat.getDrawable(context, R.drawable.ic_record_placeholder);
        defaultIcon = ContextCompat.getDrawable(context, R.drawable.ic_record_default);
    }

    public static class RecordViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        public TextView nameText;
        public TextView detailsText;
        public TextView timeText;

        public HeartView heartView;

        public RecordViewHolder(FrameLayout rootView) {

            super(rootView);
            this.rootView = rootView;

            nameText = rootView.findViewById(R.id.name);
            detailsText = rootView.findViewById(R.id.details);
            timeText = rootView.findViewById(R.id.time);
            heartView = rootView.findViewById(R.id.heart);
        }
    }

    @Override
    public void onBindViewHolder(final RecordViewHolder holder, int position) {

        // - get element from your dataset at this position
        // - replace the contents of the view with that element

        final Record record = records.get(position);

        String title = record.getFileName();
        // The stored file name is turned into the text shown to the user by
        // FileNameUtils.getDisplayName.
        title = FileNameUtils.getDisplayName(title);

        holder.heartView.setState(record.favorite);

        holder.nameText.setText(title);

        String html = record.getDateText();

        holder.detailsText.setText(html);

        if(record.playable) {
            // The time text is parsed as milliseconds. For example, "125000" becomes 125 seconds
            // and shows as "02:05", and minutes are not folded into hours. Long.valueOf throws
            // NumberFormatException on non-numeric text, and parsing is tried only for playable
            // records.
            long total = Long.valueOf(record.getTimeText());
            total /= 1000;
            long minutes = total / 60;
            long mod = total % 60;
            String time = String.format("%02d:%02d", minutes, mod);
            holder.timeText.setText(time);
        } else {
            // Cleared so a recycled row does not show the previous record's duration.
            holder.timeText.setText("");
        }

        // The bookmark marker uses INVISIBLE to keep its space, while the equalizer and location
        // views use GONE and collapse.
        holder.rootView.findViewById(R.id.has_bookmarks).setVisibility(record.hasNote() ? View.VISIBLE : View.INVISIBLE);
        holder.rootView.findViewById(R.id.equalizer).setVisibility(record.current ? View.VISIBLE : View.GONE);
        holder.rootView.findViewById(R.id.location).setVisibility(record.hasLocation() ? View.VISIBLE : View.GONE);

        ((TextView) holder.rootView.findViewById(R.id.location)).setText(record.getLocationName());

        ((MaterialCardView) holder.rootView).setChecked(record.isStarred());

        // heart state changed
        holder.heartView.setListener(new HeartView.StateListener() {
            @Override
            public void onStateChanged(boolean state) {
                // Message code 2 with the record as the object.
                handler.obtainMessage(2, record).sendToTarget();
            }
        });

        // set OnClickListeners
        holder.rootView.findViewById(R.id.main_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Message code 1 with the record as the object.
                handler.obtainMessage(1, record).sendToTarget();
            }
        });

        // vertical (3-dot) menu
        holder.rootView.findViewById(R.id.vertical_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Menu taps give long-press haptic feedback, then send message code 5 with the
                // record.
                if (view == null) return;
                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                handler.obtainMessage(5, record).sendToTarget();
            }
        });

        // on item long click
        holder.rootView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (view == null) return false;

                view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);

                // A long press flips starred and marks the record, then sends message code 4 with
                // no record attached. It then rebinds this row so the card's checked state
                // updates. Returning true consumes the long press.
                record.setStarred(!record.isStarred());
                record.setMarked(true);

                handler.obtainMessage(4).sendToTarget();

                notifyItemChanged(holder.getAdapterPosition());
                return true;
            }
        });
    }

    // Create new views (invoked by the layout manager)
    @NonNull
    @Override
    public RecordViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Create a new view, which defines the UI of the list item
        FrameLayout rootView = (FrameLayout) LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listview_item, parent, false);

        // The cast assumes the root of listview_item is a FrameLayout. onBindViewHolder also casts
        // that root to MaterialCardView.
        return new RecordViewHolder(rootView);
    }

    public void setRecords(List<Record> list) {
        // Keeps the caller's list by reference and rebinds every row.
        this.records = list;
        notifyDataSetChanged();
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    // Return the size of your dataset (invoked by the layout manager)
    public int getItemCount() {
        return records.size();
    }
}
