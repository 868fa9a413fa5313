// Stand-in for a map-clustering library's manager (shortened name w1.c_2, as MapsActivity calls
// it). It does not group items: each added item gets its own marker, made through the renderer,
// and marker clicks are reported to the item click listener.
package w1;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class c_2<T extends b_2> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener {

    /** Item click listener; returns true when it has handled the click. */
    public interface e_2<T extends b_2> {
        boolean a(T item);
    }

    private final List<T> items = new ArrayList<>();
    private y1.b_2<T> renderer;
    private e_2<T> itemClickListener;

    public c_2(Context context, GoogleMap map) {
        renderer = new y1.b_2<>(context, map, this);
    }

    /** Sets the renderer that makes the markers of items added from now on. */
    public void j(y1.b_2<T> renderer) {
        this.renderer = renderer;
    }

    public void i(e_2<T> listener) {
        itemClickListener = listener;
    }

    /** Adds an item and its marker. */
    public void c(T item) {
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
            return itemClickListener.a(item);
        }
        return false;
    }
}
