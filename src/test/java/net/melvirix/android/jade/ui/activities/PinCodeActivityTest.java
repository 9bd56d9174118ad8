package net.melvirix.android.jade.ui.activities;

import static net.melvirix.android.jade.ui.activities.ExperienceDetailsActivityTest.nextScreen;
import static net.melvirix.android.jade.ui.activities.ExperienceDetailsActivityTest.startExperience;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.List;

import net.melvirix.android.jade.Config;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.Start;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.widgets.CodeView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PinCodeActivityTest {

    private static final Context APP = RuntimeEnvironment.getApplication();

    private static PinCodeActivity showPin(Intent intent) {
        return Robolectric.buildActivity(PinCodeActivity.class, intent).setup().get();
    }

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

    /** Asserts the screen asked for the kiosk PIN, types it and hands the result back. */
    private static void enterPin(Activity activity) {
        ShadowActivity.IntentForResult request = nextScreen(activity);
        assertEquals(PinCodeActivity.class.getName(), request.intent.getComponent().getClassName());
        PinCodeActivity pin = showPin(request.intent);
        type(pin, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4);
        assertTrue(pin.isFinishing());
        shadowOf(activity).receiveResult(request.intent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
    }

    @Test
    public void inLockTaskModeBackOnTheListAndExitFromATrackAskForThePin() throws InterruptedException {
        shadowOf((ActivityManager) APP.getSystemService(Context.ACTIVITY_SERVICE)).setLockTaskModeState(ActivityManager.LOCK_TASK_MODE_LOCKED);

        // the device's battery, which the list's title shows in kiosk mode (a device always has this sticky broadcast)
        APP.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        DataProvider.resetProgression();
        List<Activity> screens = Start.follow(new PrintStream(OutputStream.nullOutputStream()));
        Activity list = screens.get(screens.size() - 1);
        assertTrue(pressBack(list));
        enterPin(list);
        assertTrue(list.isFinishing());

        startExperience("exp-old-town");
        NormalTrackActivity track = Robolectric.buildActivity(NormalTrackActivity.class, NormalTrackActivity.getLaunchIntent(APP)).setup().get();
        assertTrue(pressBack(track));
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
        PinCodeActivity pin = showPin(PinCodeActivity.getLaunchIntent(APP, Config.getInstance().getKioskPin(), false));
        CodeView code = pin.findViewById(R.id.code_view);
        assertTrue(pressBack(pin));

        type(pin, R.id.btn_1, R.id.btn_2);
        assertEquals("12", code.getCode());
        type(pin, R.id.btn_4, R.id.btn_3);
        assertFalse(pin.isFinishing());
        assertEquals("", code.getCode());
        assertNotNull(code.getAnimation());

        type(pin, R.id.btn_1, R.id.btn_2, R.id.btn_3, R.id.btn_4);
        assertTrue(pin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());

        PinCodeActivity empty = showPin(PinCodeActivity.getLaunchIntent(APP, ""));
        assertTrue(empty.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(empty).getResultCode());
    }
}
