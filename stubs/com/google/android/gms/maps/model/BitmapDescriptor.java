// Stand-in for Google Maps' BitmapDescriptor (Play services maps): holds a drawable resource id or a Bitmap.
package com.google.android.gms.maps.model;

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
