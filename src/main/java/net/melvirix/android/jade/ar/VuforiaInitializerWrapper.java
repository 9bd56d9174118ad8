package net.melvirix.android.jade.ar;

import android.app.Activity;
import android.util.Log;

import com.vuforia.Vuforia;

/**
 * Starts the AR engine in the background when the experiences open, so that AR screens start faster
 */
public class VuforiaInitializerWrapper {
    private static final String TAG = VuforiaInitializerWrapper.class.getSimpleName();

    private final Activity activity;

    public VuforiaInitializerWrapper(Activity activity) {
        this.activity = activity;
    }

    public void initVuforia() {
        new Thread(() -> {
            if (!Vuforia.isInitialized()) {
                Vuforia.setInitParameters(activity);
                if (!Vuforia.init()) {
                    Log.e(TAG, "Unable to initialize Vuforia");
                }
            }
        }).start();
    }
}
