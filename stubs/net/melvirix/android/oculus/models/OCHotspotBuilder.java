/*
 * Stand-in for the 360-degree library's image hotspot builder (see Oculus): the hotspot's tag, size, position, and the
 * image of each status (0 normal, 1 focused), which its loader turns into bitmaps.
 */
package net.melvirix.android.oculus.models;

import android.content.Context;
import android.net.Uri;
import android.util.SparseArray;

import net.melvirix.android.oculus.Oculus;

public class OCHotspotBuilder {

    public final Oculus.IImageLoadProvider loader;
    public final SparseArray<Uri> images = new SparseArray<>();
    public String tag;
    public float width;
    public float height;
    public OCPosition position = OCPosition.newInstance();
    public int normalStatus;
    public int focusedStatus;

    private OCHotspotBuilder(Oculus.IImageLoadProvider loader) {
        this.loader = loader;
    }

    public static OCHotspotBuilder create(Oculus.IImageLoadProvider loader) {
        return new OCHotspotBuilder(loader);
    }

    /** The normal image, a drawable of the app */
    public OCHotspotBuilder provider(Context context, int drawableRes) {
        return provider(0, "android.resource://" + context.getPackageName() + "/" + drawableRes);
    }

    public OCHotspotBuilder provider(int status, String url) {
        images.put(status, Uri.parse(url));
        return this;
    }

    public OCHotspotBuilder size(float width, float height) {
        this.width = width;
        this.height = height;
        return this;
    }

    public OCHotspotBuilder tag(String tag) {
        this.tag = tag;
        return this;
    }

    public OCHotspotBuilder position(OCPosition position) {
        this.position = position;
        return this;
    }

    public OCHotspotBuilder status(int normal, int focused) {
        normalStatus = normal;
        focusedStatus = focused;
        return this;
    }
}
