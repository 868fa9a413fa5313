/*
 * Renders DrawerItem entries as category rows with an icon, title and count, tinting the icon and
 * text according to each item's selected flag, and reports row taps by position to a
 * CategoryListener. Colors are resolved from the current theme in the constructor through
 * resolveColors. That method is public so it can be rerun, and rows pick up new colors on their
 * next bind. Row views are reused through a CategoryViewHolder stored in the view tag, so the
 * findViewById lookups run only when a row is first inflated.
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

public class CategoryAdapter extends ArrayAdapter<DrawerItem> {

    @ColorInt
    private int textColor;
    @ColorInt
    private int accentColor;
    @ColorInt
    private int secondaryTextColor;

    private Context context;

    /**
     * The same list handed to the superclass; getView indexes it directly, so it must stay in step
     * with the adapter's data.
     */
    private List<DrawerItem> items;

    private boolean backgroundEnabled = false;

    private CategoryAdapter.CategoryListener listener;

    public CategoryAdapter(Context context, List<DrawerItem> items, CategoryListener listener) {

        super(context, R.layout.drawer_list_item, items);

        this.context = context;
        this.items = items;
        this.listener = listener;

        resolveColors();
    }

    public void resolveColors() {

        // Text colors come from theme attributes, turned into color resource ids by
        // Utils.getThemeResourceId and then into ARGB ints. The accent color is a fixed color
        // resource instead.
        this.textColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnBackground));
        this.accentColor = ContextCompat.getColor(context, R.color.colorPrimary);
        this.secondaryTextColor = ContextCompat.getColor(context, Utils.getThemeResourceId(context, R.attr.colorOnSurfaceVariant));
    }

    public interface CategoryListener {

        void onItemClick(int index);
    }

    static class CategoryViewHolder {
        RelativeLayout container;
        TextView titleText;
        TextView sizeText;
        AppCompatImageView icon;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final CategoryViewHolder viewHolder;
        final DrawerItem item = items.get(position);

        if (convertView == null) {

            // The inflater is taken from the context cast to Activity, so the adapter needs an
            // Activity context or this cast throws ClassCastException. Inflating with a null
            // parent means the root layout params of the item layout are not applied.
            convertView = ((Activity)context).getLayoutInflater()
                    .inflate(R.layout.simple_category_list_item, null);

            viewHolder = new CategoryViewHolder();

            viewHolder.container = convertView.findViewById(R.id.container);

            // icons
            viewHolder.icon = convertView.findViewById(R.id.icon);
            viewHolder.titleText = convertView.findViewById(R.id.text);
            viewHolder.sizeText = convertView.findViewById(R.id.size);

            convertView.setTag(viewHolder);

        } else {
            viewHolder = (CategoryViewHolder) convertView.getTag();
        }

        // open listener clicked item; set on every bind so recycled views report their current position
        viewHolder.container.setOnClickListener((View v) -> notifyClick(position, v));

        // An iconRes of -1 marks an item with no icon. The image is cleared so a recycled row does
        // not keep the previous item's icon.
        if(item.iconRes == -1){
            viewHolder.icon.setImageDrawable(null);
        } else {
            // mutate() gives this drawable its own state, so tinting it does not change other
            // drawables loaded from the same resource.
            Drawable folderIcon = ContextCompat.getDrawable(context, item.iconRes).mutate();
            // handle tinting
            int color = item.selected ? accentColor: secondaryTextColor;
            Drawable wrappedDrawable = DrawableCompat.wrap(folderIcon);
            DrawableCompat.setTint(wrappedDrawable, color);
            viewHolder.icon.setImageDrawable(wrappedDrawable);
        }

        // A negative count hides the number. For example, a count of -1 shows an empty label while
        // 0 shows "0".
        viewHolder.sizeText.setText(item.count >= 0 ? String.format("%d", item.count) : "");
        viewHolder.titleText.setText(item.title);

        // The highlighted background needs a count of zero or more, while the text color below
        // follows selected alone. An item with count -1 and selected set therefore gets
        // accent-colored text without the highlight.
        viewHolder.container.setSelected(item.count >= 0 && item.selected);
        viewHolder.container.setActivated(item.count >= 0 && item.selected);
        viewHolder.titleText.setTextColor(item.selected ? accentColor : textColor);
        viewHolder.sizeText.setTextColor(item.selected ? accentColor : textColor);

        return convertView;
    }

    private void notifyClick(int index, View view) {
        listener.onItemClick(index);
    }

    public void enableBackground() {
        backgroundEnabled = true;
    }
}
