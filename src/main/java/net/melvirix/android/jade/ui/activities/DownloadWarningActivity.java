/*
 * Gate screen that shows the download warning with an OK button; pressing it records that the
 * warning was shown and returns to MainActivity through next().
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.os.Bundle;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.util.PrefUtils;

/**
 * Warns once that experiences download their media.
 */
public class DownloadWarningActivity extends GateActivity {

    public static void launch(Activity activity, boolean animate) {
        launch(activity, animate, DownloadWarningActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText.setText(R.string.download_warning_message);
        mButton.setText(R.string.ok);
    }

    @Override
    protected void onAccept() {
        // The flag is stored before next(), so MainActivity, which next() launches, can tell that
        // this gate has been answered.
        PrefUtils.setDisplayedDownloadWarning(this, true);
        next();
    }
}
