package net.melvirix.android.jade.camera;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * The pictures that the camera modules keep in the device's media store.
 */
public final class CameraStorageUtils {

    private CameraStorageUtils() {
    }

    /**
     * @return the path of the picture's file, null when the media store does not know it
     */
    public static String getRealPath(ContentResolver contentResolver, Uri picture) {
        try (Cursor cursor = contentResolver.query(picture, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        }
        return null;
    }

    /**
     * Deletes the picture from the media store, which deletes its file.
     *
     * @return whether it was deleted
     */
    public static boolean removeImage(ContentResolver contentResolver, Uri picture) {
        return picture != null && contentResolver.delete(picture, null, null) > 0;
    }
}
