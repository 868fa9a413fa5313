// Stand-in for the Google Maps SDK (play-services-maps): a marker on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng position;
    private final String title;
    private Object tag;

    /** Stand-in plumbing (not SDK API): GoogleMap.addMarker makes markers. */
    public Marker(LatLng position, String title) {
        this.position = position;
        this.title = title;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }
}
