// Stand-in for the Google Maps SDK (play-services-maps): a marker image.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /** Stand-in plumbing (not SDK API): lets the stand-in map show the image. */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
