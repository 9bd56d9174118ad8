/*
 * Stand-in for the 360-degree library's image hotspot (see Oculus): it asks its builder's loader for the bitmap of each
 * status and holds them, the normal one shown, the focused one while the eye is on it.
 */
package net.melvirix.android.oculus.plugins.hotspot;

import android.util.SparseArray;

import net.melvirix.android.oculus.models.OCHotspotBuilder;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class OCSimpleHotspot extends OCAbsPlugin {

    private final SparseArray<OCBitmapTexture> textures = new SparseArray<>();
    private final int normalStatus;
    private final int focusedStatus;
    private OCBitmapTexture shown;

    public OCSimpleHotspot(OCHotspotBuilder builder) {
        super(builder.tag, builder.position, builder.width, builder.height);
        normalStatus = builder.normalStatus;
        focusedStatus = builder.focusedStatus;
        for (int i = 0; i < builder.images.size(); i++) {
            OCBitmapTexture texture = new OCBitmapTexture();
            textures.put(builder.images.keyAt(i), texture);
            builder.loader.onProvideBitmap(builder.images.valueAt(i), texture.callback);
        }
        shown = textures.get(normalStatus);
    }

    @Override
    public void setFocused(boolean focused) {
        shown = textures.get(focused ? focusedStatus : normalStatus);
    }
}
