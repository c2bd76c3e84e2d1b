// Stand-in for Amazon Maps' BitmapDescriptor (com.amazon.geo.mapsv2): holds a drawable resource id or a Bitmap.
package com.amazon.geo.mapsv2.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /** 0 when the image is a Bitmap. */
    final int resourceId;
    /** null when the image is a resource. */
    final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
