/*
 * Robolectric tests of the PIN screen that guards leaving the app in kiosk mode. The first test
 * stores an operator PIN and walks the app to its list screen. It marks the device as in lock-task
 * mode and checks that Back asks for the PIN, then does the same from a track, where Back first
 * shows a confirmation dialog. enterPin carries each request to a PinCodeActivity built from it
 * and hands the result back. The second test drives the PIN screen directly.
 */
package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.open;
import static net.melvirix.android.jade.ui.activities.NormalTrackActivityTest.startTrack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.ui.widgets.CodeView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PinCodeActivityTest {

    /**
     * setup() takes the activity through create, start and resume and makes it visible, so its
     * keys can be clicked and measured.
     */
    private static PinCodeActivity showPin(Intent intent) {
        return Robolectric.buildActivity(PinCodeActivity.class, intent).setup().get();
    }

    /**
     * Clicks the keys in order. The screen judges the code once four digits are in, as the second
     * test shows with 1, 2 and then 4, 3.
     */
    private static void type(Activity activity, int... keys) {
        for (int key : keys) {
            activity.findViewById(key).performClick();
        }
    }

    /**
     * The Back key as the window hands it to the screen in touch mode (dispatched to the window here, it would first
     * move the focus to the tabs, as Robolectric's windows are not in touch mode).
     */
    private static boolean pressBack(Activity activity) {
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    /** Asserts the screen asked for the kiosk PIN, types the operator's (2580) and hands the result back. */
    private static void enterPin(Activity activity) {
        Intent request = nextScreen(activity);
        assertEquals(PinCodeActivity.class.getName(), request.getComponent().getClassName());
        // Building the screen from the request itself gives it whatever PIN the caller put in that
        // intent.
        PinCodeActivity pin = showPin(request);
        type(pin, R.id.btn_2, R.id.btn_5, R.id.btn_8, R.id.btn_0);
        assertTrue(pin.isFinishing());
        // Robolectric does not pass results between activities by itself. This line delivers the
        // PIN screen's result code and data to the caller's result handling.
        shadowOf(activity).receiveResult(request, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    /** The device in lock-task mode, as the screen's ActivityManager reports it (Robolectric keeps one per context). */
    private static void lockTask(Activity activity) {
        // This is set on each screen just before Back, because each screen has its own context and
        // so its own shadow manager.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);
    }

    @After
    public void closeTrack() {
        NormalTrackActivityTest.closeOpened();
    }

    @Test
    public void inLockTaskModeBackOnTheListAndExitFromATrackAskForThePin() throws InterruptedException {
        DataProvider.resetProgression();
        // A stored PIN takes the place of Config's default, so 2580 is the code that enterPin
        // types.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(PrefUtils.PREF_KIOSK_PIN, "2580").apply();
        // The PrintStream over a null stream drops what follow prints. The last screen it returns
        // is the list.
        List<Activity> screens = Start.follow(new PrintStream(OutputStream.nullOutputStream()));
        Activity list = screens.get(screens.size() - 1);
        lockTask(list);
        assertTrue(pressBack(list));
        enterPin(list);
        assertTrue(list.isFinishing());

        NormalTrackActivity track = open(startTrack("exp-old-town", null)).get();
        lockTask(track);
        assertTrue(pressBack(track));
        // Idling runs what Back posted, so the dialog exists before getLatestDialog reads it. The
        // second idle lets the PIN request start after the positive button.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        enterPin(track);
        assertTrue(track.isFinishing());
        assertFalse(DataProvider.shouldContinue());
    }

    @Test
    public void rightPinPassesWrongPinShakesAndClearsEmptyPinPasses() {
        Context app = RuntimeEnvironment.getApplication();
        // No PIN is stored in this test, so Config's default is the one to type.
        PinCodeActivity pin = showPin(PinCodeActivity.getLaunchIntent(app, Config.getInstance().getKioskPin(), false));
        CodeView code = pin.findViewById(R.id.code_view);
        assertTrue(pin.findViewById(R.id.btn_0).getGlobalVisibleRect(new Rect())); // the keys show below the code
        assertTrue(pressBack(pin));

        type(pin, R.id.btn_1, R.id.btn_2);
        assertEquals("12", code.getCode());
        // 1, 2, 4, 3 does not match, so the screen stays open, clears the code and starts a shake
        // animation.
        type(pin, R.id.btn_4, R.id.btn_3);
        assertFalse(pin.isFinishing());
        assertEquals("", code.getCode());
        assertNotNull(code.getAnimation());

        type(pin, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        // With an empty PIN, the screen finishes with RESULT_OK as soon as it is set up, before
        // any key is pressed.
        PinCodeActivity empty = showPin(PinCodeActivity.getLaunchIntent(app, ""));
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
    }
}
