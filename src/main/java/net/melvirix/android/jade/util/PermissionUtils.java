/*
 * Static permission checks built on ContextCompat. Each one is true only when the given context is
 * non-null and the permission is granted now; none of them asks for the permission.
 */
package net.melvirix.android.jade.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

/**
 * Checks of the runtime permissions the app asks for.
 */
public final class PermissionUtils {

    private PermissionUtils() {
    }

    public static boolean checkCameraPermission(Context context) {
        return isGranted(context, Manifest.permission.CAMERA);
    }

    public static boolean checkFineLocationPermission(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    public static boolean checkStoragePermission(Context context) {
        return isGranted(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * @return whether the app has what it cannot run without: the player's location
     */
    public static boolean checkMandatoryPermissions(Context context) {
        // Camera and storage are not required here, so the app can run without them.
        return checkFineLocationPermission(context);
    }

    private static boolean isGranted(Context context, String permission) {
        // A null context yields false instead of throwing.
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
