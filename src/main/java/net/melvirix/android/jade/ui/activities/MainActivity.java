/*
 * Routes app start-up through a fixed sequence of checks: accepted terms, mandatory permissions
 * and a one-time download warning, then the experiences screen. onCreate tests them in order,
 * launches the first screen whose condition is unmet, and finishes itself on every path.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.util.PermissionUtils;
import net.melvirix.android.jade.util.PrefUtils;

public class MainActivity extends BaseActivity {

    private static final String TAG = "MainActivity";

    public static void launch(Activity activity, boolean animate) {
        Intent i = new Intent(activity, MainActivity.class);
        // With animate set, the start uses a scene-transition options bundle built from the
        // calling activity; otherwise it is a plain start.
        if(animate) {
            ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Any stored terms version other than 2 counts as not accepted.
        boolean displayTOS = PrefUtils.getAcceptedTOSVersion(this) != 2;

        if(displayTOS) {
            ApplicationTOSActivity.launch(this, false);
            finish();
            return;
        }

        boolean hasRequiredPermissions = PermissionUtils.checkMandatoryPermissions(this);

        if(!hasRequiredPermissions) {
            PermissionsActivity.launch(this, false);
            finish();
            return;
        }

        boolean hasDisplayedDownloadWarning = PrefUtils.hasDisplayedDownloadWarning(this);

        if(!hasDisplayedDownloadWarning) {
            DownloadWarningActivity.launch(this, false);
            finish();
            return;
        }

        // Reached only when all three checks pass.
        ExperiencesActivity.launch(this, false);
        finish();
    }
}
