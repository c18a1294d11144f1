/*
 * Stand-in for the Baidu map SDK's BitmapDescriptor: holds the image a marker or info window shows.
 */
package com.baidu.mapapi.map;

import android.graphics.Bitmap;

public class BitmapDescriptor {
    final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
