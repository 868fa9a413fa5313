// Stand-in for a map-clustering library's default renderer (shortened name y1.b_2, as MapsActivity
// calls it). It makes one marker per item; subclasses adjust the marker in G before it is added.
package y1;

import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import w1.c_2;

public class b_2<T extends w1.b_2> {

    private final GoogleMap map;

    public b_2(Context context, GoogleMap map, c_2<T> clusterManager) {
        this.map = map;
    }

    /** Called before an item's marker is added; may change its options. */
    protected void G(T item, MarkerOptions markerOptions) {
    }

    /** Colour for a group of clusterSize items: the hue moves from blue towards red as it grows. */
    protected int D(int clusterSize) {
        float hue = 220f - Math.min(clusterSize, 220);
        return Color.HSVToColor(new float[]{hue, 1f, .6f});
    }

    /** Stand-in plumbing: called by the manager (w1.c_2) for each added item. */
    public Marker addMarkerFor(T item) {
        MarkerOptions options = new MarkerOptions().position(item.getPosition()).title(item.getTitle());
        G(item, options);
        Marker marker = map.addMarker(options);
        marker.setTag(item);
        return marker;
    }
}
