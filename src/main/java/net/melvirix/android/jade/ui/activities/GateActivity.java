package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;

import net.melvirix.android.jade.R;

/**
 * A screen that MainActivity shows before the experiences until the user has answered it (the app's terms, the
 * permissions, the download warning): a text and a button. The screen records the answer and goes back to
 * MainActivity, which shows the next screen or the experiences.
 */
public abstract class GateActivity extends BaseActivity {

    protected TextView mText;
    protected Button mButton;

    protected static void launch(Activity activity, boolean animate, Class<? extends GateActivity> screen) {
        Intent i = new Intent(activity, screen);
        if (animate) {
            ActivityCompat.startActivity(activity, i, ActivityOptionsCompat.makeSceneTransitionAnimation(activity).toBundle());
        } else {
            activity.startActivity(i);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gate);
        mText = findViewById(R.id.text);
        mButton = findViewById(R.id.btn_accept);
        mButton.setOnClickListener(v -> onAccept());
    }

    /** The user's answer: record it, then {@link #next()}. */
    protected abstract void onAccept();

    protected void next() {
        if (isFinishing()) {
            return;
        }
        MainActivity.launch(this, false);
        finish();
    }
}
