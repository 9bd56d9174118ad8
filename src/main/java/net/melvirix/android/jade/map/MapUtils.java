package net.melvirix.android.jade.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;

import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.ResourceLoader;

import java.io.File;
import java.util.Locale;

/**
 * Map helpers: marker images for a map style, from the app's drawables or from an experience's resources, and
 * conversions.
 */
public class MapUtils {

    private static final String TAG = "MapUtils";

    /** Adds the drawable to the style as the image of the given id, size pixels wide, tinted when a tint is given. */
    public static void loadImage(Context context, Style style, String imageId, @DrawableRes int drawable, int size, @Nullable Integer tint) {
        Drawable image = ContextCompat.getDrawable(context, drawable);
        if (image == null) {
            return;
        }
        if (tint != null) {
            image = DrawableCompat.wrap(image).mutate();
            DrawableCompat.setTint(image, tint);
        }
        int width = image.getIntrinsicWidth();
        int height = image.getIntrinsicHeight();
        int scaledHeight = width > 0 && height > 0 ? Math.max(1, size * height / width) : size;
        Bitmap bitmap = Bitmap.createBitmap(size, scaledHeight, Bitmap.Config.ARGB_8888);
        image.setBounds(0, 0, size, scaledHeight);
        image.draw(new Canvas(bitmap));
        style.addImage(imageId, bitmap);
    }

    /** Adds the resource's picture to the style at once when it is on the device, else once it is downloaded. */
    public static void loadImage(Context context, Style style, String imageId, Resource resource, int size) {
        File file = ResourceLoader.getBestAvailableResourceFile(context, resource);
        Bitmap bitmap = file != null && file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (bitmap == null) {
            loadImageAsync(context, style, imageId, resource, size);
            return;
        }
        int height = Math.max(1, size * bitmap.getHeight() / bitmap.getWidth());
        style.addImage(imageId, Bitmap.createScaledBitmap(bitmap, size, height, true));
    }

    /** Adds the resource's picture to the style once it is loaded, from the device or the server. */
    public static void loadImageAsync(Context context, Style style, String imageId, Resource resource, int size) {
        String url = ResourceLoader.getBestAvailableResource(context, resource);
        if (url == null) {
            return;
        }
        ResourceLoader.loadBitmap(context, url, size).setCallback((e, bitmap) -> {
            if (e != null) {
                Log.e(TAG, "Error loading map image " + imageId, e);
            } else if (bitmap != null) {
                style.addImage(imageId, bitmap);
            }
        });
    }

    public static Location createLocation(LatLng point) {
        Location location = new Location("");
        location.setLatitude(point.getLatitude());
        location.setLongitude(point.getLongitude());
        return location;
    }

    /** An intent that shows the place, with its label, in a map or navigation application. */
    public static Intent generateMapIntent(LatLng target, String label) {
        String coordinates = String.format(Locale.US, "%f,%f", target.getLatitude(), target.getLongitude());
        Uri uri = Uri.parse("geo:" + coordinates + "?q=" + Uri.encode(coordinates + "(" + label + ")"));
        return new Intent(Intent.ACTION_VIEW, uri);
    }
}
