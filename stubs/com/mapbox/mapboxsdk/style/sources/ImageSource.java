/* Stand-in for the Mapbox Maps SDK's ImageSource: a bitmap laid on the map between four corners. */
package com.mapbox.mapboxsdk.style.sources;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.mapbox.mapboxsdk.geometry.LatLngQuad;

public class ImageSource extends Source {

    private final LatLngQuad coordinates;
    private Bitmap image;

    public ImageSource(String id, LatLngQuad coordinates, @NonNull Bitmap bitmap) {
        super(id);
        this.coordinates = coordinates;
        this.image = bitmap;
    }

    public void setImage(@NonNull Bitmap bitmap) {
        image = bitmap;
    }
}
