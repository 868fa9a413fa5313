// Stand-in for the Maps SDK utility library's ClusterManager. It does not group items: each added
// item gets its own marker, made through the renderer, and marker clicks are reported to the item
// click listener.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.List;

public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    /** Item click listener; returns true when it has handled the click. */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;
    private OnClusterItemClickListener<T> itemClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** Sets the renderer that makes the markers of items added from now on. */
    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    /** Adds an item and its marker. */
    public void addItem(T item) {
        items.add(item);
        renderer.addMarkerFor(item);
    }

    @Override
    public void onCameraIdle() {
        // Items are not grouped, so a camera change leaves the markers as they are.
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Object tag = marker.getTag();
        if (itemClickListener != null && items.contains(tag)) {
            @SuppressWarnings("unchecked")
            T item = (T) tag;
            return itemClickListener.onClusterItemClick(item);
        }
        return false;
    }
}
