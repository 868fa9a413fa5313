/*
 * Binds a list of Pin bookmarks into rows that show each pin's start time as mm:ss, and forwards
 * row taps and menu-button taps to a BookmarkListener. The enabled flag, changed through
 * setEnabled, gates row taps and hides the menu button. Row taps read it when the tap happens,
 * while menu visibility is fixed at bind time, so a change shows on the menu only after rows are
 * rebound.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.model.Pin;

import java.util.List;

public class BookmarkAdapter extends ArrayAdapter<Pin> {
    @NonNull
    private BookmarkListener listener;
    private Context context;
    private boolean enabled = true;

    public BookmarkAdapter(Context context, int resource, List<Pin> items, @NonNull BookmarkListener listener) {

        super(context, resource, items);

        this.context = context;
        this.listener = listener;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        if (convertView == null) {
            // Inflate the layout for each list row
            convertView = LayoutInflater.from(getContext())
                    .inflate(R.layout.layout_bookmark_item, parent, false);
        }

        final Pin pin = getItem(position);

        // Replaced on every bind so a recycled row reports the pin it now shows, not the one it
        // showed when first inflated.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // enabled is read when the tap happens rather than captured at bind, so
                // setEnabled(false) stops row taps at once, even on rows already on screen.
                if (enabled) listener.onBookmarkClick(pin);
            }
        });

        // Bookmark start time
        int seconds = pin.getSeconds();
        // Splits whole seconds into minutes and a remainder. For example, 125 seconds gives 2 and
        // 5, shown as "02:05". Minutes are not folded into hours, so 3700 seconds shows "61:40".
        int minutes = (int) seconds / 60;
        int modSeconds = (int) seconds % 60;
        final TextView start_pin = convertView.findViewById(R.id.current);
        start_pin.setText(String.format("%02d:%02d", minutes, modSeconds));

        convertView.findViewById(R.id.bookmark_content).setVisibility(View.VISIBLE);
        // Visibility follows enabled as it stands at this bind.
        convertView.findViewById(R.id.menu_button).setVisibility(enabled ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.menu_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onMenuClick(pin, view);
            }
        });

        return convertView;
    }

    public interface BookmarkListener {

        void onMenuClick(Pin record, View anchor);

        void onBookmarkClick(Pin bookmark);

    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
