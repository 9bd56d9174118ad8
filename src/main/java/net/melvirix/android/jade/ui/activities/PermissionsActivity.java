/*
 * Gate screen that asks for fine and coarse location. It leaves through next() as soon as
 * PermissionUtils.checkMandatoryPermissions passes, whether after the permission dialog or on
 * resume after the user changed the system settings. While the check fails, the screen stays and
 * its button can ask again.
 */
package net.melvirix.android.jade.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.util.PermissionUtils;

/**
 * Asks for the permissions the app cannot run without (PermissionUtils.checkMandatoryPermissions), until they are
 * granted.
 */
public class PermissionsActivity extends GateActivity {

    /**
     * The request code is sent with the request, but the result handler below does not check it.
     */
    private static final int REQ_PERMISSIONS = 1111;

    public static void launch(Activity activity, boolean animate) {
        launch(activity, animate, PermissionsActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText.setText(R.string.permissions_message);
        mButton.setText(R.string.permissions_allow);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // granted meanwhile, in the system's settings
        if (PermissionUtils.checkMandatoryPermissions(this)) {
            next();
        }
    }

    @Override
    protected void onAccept() {
        // Both location permissions are requested together in a single system dialog.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQ_PERMISSIONS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Decides on the app's actual permission state through PermissionUtils, not on
        // grantResults. What counts as enough is therefore whatever that check requires.
        if (PermissionUtils.checkMandatoryPermissions(this)) {
            next();
        } else {
            // The screen stays open with an explanation, and the button can request again.
            mText.setText(R.string.permission_location_denied_explanation);
        }
    }
}
