package net.melvirix.android.jade.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * Turns and mirrors bitmaps, such as taken photos and their tags. The source bitmap is left as it is.
 */
public final class ImageUtils {

    public enum FlipDirection {
        HORIZONTAL,
        VERTICAL
    }

    private ImageUtils() {
    }

    /**
     * @return the bitmap turned clockwise by the degrees (counterclockwise when negative)
     */
    public static Bitmap rotate(Bitmap source, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * @return the bitmap mirrored left to right (HORIZONTAL) or top to bottom (VERTICAL)
     */
    public static Bitmap flip(Bitmap source, FlipDirection direction) {
        Matrix matrix = new Matrix();
        if (direction == FlipDirection.HORIZONTAL) {
            matrix.preScale(-1.0f, 1.0f);
        } else {
            matrix.preScale(1.0f, -1.0f);
        }
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }
}
