// Stand-in for a map-clustering library's item type (shortened name w1.b_2, as MapsActivity calls
// it): an item placed on the map.
package w1;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    LatLng getPosition();

    String getTitle();

    /** The item's snippet; the stand-in map shows the title only. */
    String a();
}
