package app.drawer;

/**
 * One row of the navigation drawer, also used for the move-to-category list. A count of -1 means
 * the row has no counter and is never shown as selected.
 */
public class DrawerItem {
    public String title;
    public int iconRes;
    public boolean hasSeparator;
    public int count = -1;
    public boolean selected;
    public boolean enabled = true;

    public DrawerItem(String title, int iconRes, boolean hasSeparator) {
        this(title, iconRes, hasSeparator, false);
    }

    public DrawerItem(String title, int iconRes, boolean hasSeparator, boolean selected) {
        this(title, iconRes, hasSeparator, -1, selected);
    }

    public DrawerItem(String title, int iconRes, boolean hasSeparator, int count, boolean selected) {
        this.title = title;
        this.iconRes = iconRes;
        this.hasSeparator = hasSeparator;
        this.count = count;
        this.selected = selected;
    }
}
