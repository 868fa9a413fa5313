// Stand-in for the Maps SDK utility library's ClusterItem: an item placed on the map.
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng getPosition();

    String getTitle();

    /** The item's snippet; the stand-in map shows the title only. */
    String getSnippet();
}
