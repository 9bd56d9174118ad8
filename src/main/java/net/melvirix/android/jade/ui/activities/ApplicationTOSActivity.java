/*
 * Gate screen that fills the shared text view with the terms of service, rendered from a raw
 * Markdown resource, and sets the accept label on the button. Accepting stores TOS_VERSION as the
 * accepted version and hands control back to MainActivity through next().
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.PrefUtils;

/**
 * The app's terms of service, shown until their current version is accepted.
 */
public class ApplicationTOSActivity extends GateActivity {

    private static final String TAG = "ApplicationTOSActivity";

    /** The version of the terms; MainActivity shows them while another version is recorded. */
    public static final int TOS_VERSION = 2;

    public static void launch(Activity activity, boolean animate) {
        launch(activity, animate, ApplicationTOSActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The whole resource is read as UTF-8. On an I/O error it is only logged: the text keeps
        // the layout's content, and the button can still accept.
        try (InputStreamReader reader = new InputStreamReader(getResources().openRawResource(R.raw.terms_of_service), StandardCharsets.UTF_8)) {
            MarkdownUtils.applyMarkdown(mText, CharStreams.toString(reader));
        } catch (IOException e) {
            Log.e(TAG, "Error reading the terms of service", e);
        }
        mButton.setText(R.string.application_tos_accept);
    }

    @Override
    protected void onAccept() {
        // The version is saved before next(), because MainActivity, which next() launches, decides
        // from the recorded answers which screen comes next.
        PrefUtils.setAcceptedTOSVersion(this, TOS_VERSION);
        next();
    }
}
