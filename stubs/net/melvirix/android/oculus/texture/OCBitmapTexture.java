/*
 * Stand-in for the 360-degree library's bitmap texture (see Oculus): it holds the bitmap that its provider hands to
 * its callback.
 */
package net.melvirix.android.oculus.texture;

import android.graphics.Bitmap;

public class OCBitmapTexture {

    public interface Callback {
        void texture(Bitmap bitmap);

        int getMaxTextureSize();
    }

    /** The longest side of a texture, in pixels */
    private static final int MAX_TEXTURE_SIZE = 4096;

    private Bitmap bitmap;

    public final Callback callback = new Callback() {
        @Override
        public void texture(Bitmap texture) {
            bitmap = texture;
        }

        @Override
        public int getMaxTextureSize() {
            return MAX_TEXTURE_SIZE;
        }
    };
}
