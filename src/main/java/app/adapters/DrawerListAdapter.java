/*
 * Binds DrawerItem entries into navigation-drawer rows with a tinted icon, title, count and an
 * optional separator line. Binding follows the same pattern as CategoryAdapter, but all three
 * colors come from theme attributes, unselected icons take the button color, and this adapter sets
 * no click handling of its own. Colors are resolved once in the constructor by resolveColors,
 * which is public so it can be rerun. Row views are reused through a DrawerViewHolder kept in the
 * view tag.
 */
package app.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.sollatra.voicerecorder.R;
import com.sollatra.voicerecorder.utils.Utils;

import app.drawer.DrawerItem;

import java.util.List;

/**
 * Adapter for the drawer list items.
 */
public class DrawerListAdapter extends ArrayAdapter<DrawerItem> {

    @ColorInt
    private int textColor;
    @ColorInt
    private int accentColor;
    @ColorInt
    private int buttonColor;

    private Context context;

    /**
     * The same list given to the superclass; getView reads items from it by position.
     */
    private List<DrawerItem> items;

    private boolean showBackground = false;

    private int backgroundRes;

    public DrawerListAdapter(Context context, List<DrawerItem> items) {

        super(context, R.layout.drawer_list_item, items);
        this.context = context;
        this.items = items;

        resolveColors();
    }

    public void resolveColors() {
        // Each color is looked up through a theme attribute, so the values match the theme of the
        // context passed in.
        this.textColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.darkMainTextColor));
        this.accentColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorPrimary));
        this.buttonColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.buttonColor));
    }

    static class DrawerViewHolder {
        RelativeLayout container;
        TextView title;
        TextView sizeText;
        AppCompatImageView icon;
        View separator;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final DrawerListAdapter.DrawerViewHolder viewHolder;
        final DrawerItem item = items.get(position);

        if (convertView == null) {

            // Needs an Activity context because of the cast, and inflates with a null parent, so
            // the row's root layout params are not applied.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.drawer_list_item, null);
            viewHolder = new DrawerListAdapter.DrawerViewHolder();

            if(showBackground)
                convertView.findViewById(R.id.container).setBackgroundResource(backgroundRes);

            viewHolder.container = convertView.findViewById(R.id.container);
            // icons

            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.title = convertView.findViewById(R.id.text);
            viewHolder.sizeText = convertView.findViewById(R.id.size);
            viewHolder.separator = convertView.findViewById(R.id.separator);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (DrawerListAdapter.DrawerViewHolder) convertView.getTag();
        }

        // A -1 icon resource clears the image so recycled rows do not show a stale icon.
        if(item.iconRes==-1){
            viewHolder.icon.setImageDrawable(null);
        } else {
            // mutate() isolates this drawable's state before tinting, so other users of the same
            // icon resource keep their own tint.
            Drawable folderIcon = ContextCompat.getDrawable(context, item.iconRes).mutate();
            // handle tinting
            int color = item.selected ? accentColor: buttonColor;
            Drawable wrappedDrawable = DrawableCompat.wrap(folderIcon);
            DrawableCompat.setTint(wrappedDrawable, color);
            viewHolder.icon.setImageDrawable(wrappedDrawable);
        }

        // Negative counts show as blank and zero or more as the number.
        viewHolder.sizeText.setText(item.count >= 0  ? String.format("%d", item.count) : "");
        viewHolder.title.setText(item.title);

        // The activated and selected background applies only to selected items with a non-negative
        // count, while text color depends on selected alone.
        viewHolder.container.setActivated(item.count >= 0 && item.selected);
        viewHolder.container.setSelected(item.count >= 0 && item.selected);
        viewHolder.title.setTextColor(item.selected ? accentColor : textColor);
        viewHolder.sizeText.setTextColor(item.selected ? accentColor : textColor);
        // Set both ways on every bind so a recycled row does not keep a separator from an earlier
        // item.
        viewHolder.separator.setVisibility(item.hasSeparator ? View.VISIBLE : View.GONE);

        return convertView;
    }
}
