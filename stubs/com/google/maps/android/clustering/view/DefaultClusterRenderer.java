// Stand-in for the Maps SDK utility library's DefaultClusterRenderer. It makes one marker per item;
// subclasses adjust the marker in onBeforeClusterItemRendered before it is added.
package com.google.maps.android.clustering.view;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

public class DefaultClusterRenderer<T extends ClusterItem> {

    private final GoogleMap map;

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** Called before an item's marker is added; may change its options. */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** Colour for a group of clusterSize items: the hue moves from blue towards red as it grows. */
    protected int getColor(int clusterSize) {
        float hue = 220f - Math.min(clusterSize, 220);
        return Color.HSVToColor(new float[]{hue, 1f, .6f});
    }

    /** Stand-in plumbing: called by the manager for each added item. */
    public Marker addMarkerFor(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
        onBeforeClusterItemRendered(item, options);
        Marker marker = map.addMarker(options);
        marker.setTag(item);
        return marker;
    }
}
