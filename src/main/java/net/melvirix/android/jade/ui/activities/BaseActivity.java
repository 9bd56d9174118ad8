package net.melvirix.android.jade.ui.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.melvirix.android.jade.ui.Theme;

/**
 * Base of the app's screens: they wear the experience's {@link Theme}, or the app's colours
 * until an experience brings its own.
 */
public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Theme theme = Theme.getInstance();
        if (!theme.colorsInitialized && !theme.resInitialized) {
            theme.init(this);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        applyTheme();
    }

    /**
     * Applies the theme to the screen; screens add their own views.
     */
    protected void applyTheme() {
        Theme.getInstance().apply(this);
    }
}
