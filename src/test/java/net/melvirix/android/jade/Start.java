package net.melvirix.android.jade;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * The app's start under Robolectric, its Android host here: the manifest's launcher activity, then every screen it
 * opens, answered as a first-time user would (a gate screen's button pressed, the permissions it asks for granted),
 * printing each screen and the texts it shows, until the experience list shows the experiences of the experience
 * server stand-in (which TestJADEApplication starts on the sample data and points the app's settings at).
 * Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Run on its own, this prints the screens and their texts to the console.
     */
    @Test
    public void start() throws InterruptedException {
        follow(System.out);
    }

    /** Follows the screens from the launcher to the experience list; returns the screens' activities. */
    public static List<Activity> follow(PrintStream out) throws InterruptedException {
        PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = packageManager.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<Activity> screens = new ArrayList<>();
        // Stops when a screen starts no next screen. The cap of 20 screens ends a loop of screens
        // that keep starting one another.
        while (intent != null && screens.size() < 20) {
            // setup() takes the activity through create, start, resume and visible.
            Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
            screens.add(activity);
            ShadowActivity shadow = shadowOf(activity);
            // the splash screen's delay, the experiences from the server
            long end = System.currentTimeMillis() + 15000;
            do {
                // idleFor advances the main looper's clock and runs the tasks posted for that
                // second, such as a delayed splash. The sleep gives background threads, such as
                // network calls, time to deliver.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                Thread.sleep(50);
            } while (System.currentTimeMillis() < end && shadow.peekNextStartedActivity() == null
                    && activity.findViewById(R.id.btn_accept) == null && !listShown(activity.getWindow().getDecorView()));

            out.println("== " + activity.getClass().getSimpleName());
            printTexts(activity.getWindow().getDecorView(), out);

            // Takes the started intent off the shadow's queue.
            intent = nextScreen(shadow);
            View accept = activity.findViewById(R.id.btn_accept);
            // The button is pressed only when the screen has not moved on by itself.
            if (intent == null && accept != null) {
                out.println("   [" + ((TextView) accept).getText() + "]");
                accept.performClick();
                ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
                if (request != null) {
                    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                    // All zeros equal PackageManager.PERMISSION_GRANTED, so every requested
                    // permission is reported granted.
                    int[] granted = new int[request.requestedPermissions.length];
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                }
                // Runs what the click and the permission result posted, so the screen they start
                // can be read.
                shadowOf(Looper.getMainLooper()).idle();
                intent = nextScreen(shadow);
            }
        }
        return screens;
    }

    /** The next screen of the app that was started; the system's screens (the permission request) are skipped. */
    private static Intent nextScreen(ShadowActivity shadow) {
        Intent intent;
        do {
            // Intents without a component, such as the system's permission request, are drained
            // and skipped.
            intent = shadow.getNextStartedActivity();
        } while (intent != null && intent.getComponent() == null);
        return intent;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * True only for a shown RecyclerView with an adapter holding at least one item, searched
     * depth-first.
     */
    private static boolean listShown(View view) {
        if (view instanceof RecyclerView && view.isShown()) {
            return ((RecyclerView) view).getAdapter() != null && ((RecyclerView) view).getAdapter().getItemCount() > 0;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (listShown(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The texts of the shown text views, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden text views and empty texts are left out. Buttons count, since they are text
        // views.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static void printTexts(View view, PrintStream out) {
        for (String text : texts(view)) {
            // Newlines are flattened so each text prints on one line.
            out.println("   " + text.replace('\n', ' '));
        }
    }
}
