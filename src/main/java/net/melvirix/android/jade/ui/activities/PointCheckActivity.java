/*
 * Shows the check screen for one map point, whose string id arrives as the STATE_POINT intent
 * extra, by hosting a PointCheckFragment in the container view. onCreate, onNewIntent and onResume
 * each reload the point from DataProvider and finish the activity when the id is empty, the point
 * is missing or has no check; onResume also finishes once the point is marked checked. The content
 * fragment is stored and restored through the fragment manager, so a recreated activity keeps it
 * instead of adding a fresh one. A returning REQ_SCENARIO request closes the screen.
 */
package net.melvirix.android.jade.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.google.common.base.Strings;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.MapPoint;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.ui.fragments.check.PointCheckFragment;

public class PointCheckActivity extends BaseActivity {

    private final static String TAG = PointCheckActivity.class.getSimpleName();

    private static final String STATE_CONTENT_FRAGMENT = "content_fragment";
    public static final String STATE_POINT = "point";

    private ViewGroup mContainer;

    private Handler mHandler;
    private String mPointId;
    private MapPoint mPoint = null;

    private Fragment mContent;

    public static final int REQ_SCENARIO = 3333;

    /**
     * A null point id adds no extra, so the launched activity finds no id in onCreate and finishes
     * at once.
     */
    public static Intent getLaunchIntent(Activity activity, String point) {
        Intent intent = new Intent(activity, PointCheckActivity.class);
        if(point != null) intent.putExtra(STATE_POINT, point);
        return intent;
    }

    public static void launch(Activity activity, String point) {
        Intent launchIntent = getLaunchIntent(activity,  point);
        activity.startActivity(launchIntent);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_point_check);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().hide();

        Intent launchIntent = getIntent();
        // Without the extra mPointId stays null and the empty-id check below ends the activity.
        if(launchIntent != null && launchIntent.hasExtra(STATE_POINT)) {
            mPointId = launchIntent.getStringExtra(STATE_POINT);
        }
        mHandler = new Handler();
        mContainer = (ViewGroup) findViewById(R.id.container);

        if (Strings.isNullOrEmpty(mPointId)) {
            finish();
            return;
        }

        // After recreation this is the fragment saved in onSaveInstanceState; keeping it in
        // mContent stops the branch below from replacing it with a new instance.
        if(savedInstanceState != null) {
                mContent = getSupportFragmentManager().getFragment(savedInstanceState, STATE_CONTENT_FRAGMENT);
        }

        loadPoint();
        // finish() does not return, so the else-if is what keeps a fragment from being created for
        // a point that is absent or has no check.
        if(mPoint == null || mPoint.check == null) finish();
        else if(mContent == null) {
            mContent = PointCheckFragment.newInstance(mPointId);
            try {
                // commitAllowingStateLoss lets the transaction go through even if state was
                // already saved; any failure is only logged, leaving the container empty.
                getSupportFragmentManager().beginTransaction().replace(R.id.container, mContent).commitAllowingStateLoss();
            } catch(Exception e) {
                Log.e(TAG, "Error creating fragment", e);
            }
        }
    }

    /*
    This is called when the activity is already alive and receives a new intent
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        if (intent != null && intent.hasExtra(STATE_POINT)) {
            // A new intent without the extra keeps the previous id, which is then reloaded.
            mPointId = intent.getStringExtra(STATE_POINT);
        }

        if (Strings.isNullOrEmpty(mPointId)) {
            finish();
            return;
        }

        loadPoint();
        if (mPoint == null || mPoint.check == null) finish();
        else {
            // Unlike onCreate, this always replaces the content with a new fragment, even for the
            // same id.
            mContent = PointCheckFragment.newInstance(mPointId);
            try {
                getSupportFragmentManager().beginTransaction().replace(R.id.container, mContent).commitAllowingStateLoss();
            } catch (Exception e) {
                Log.e(TAG, "Error creating fragment", e);
            }
        }
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Skips the lookup when onCreate already called finish.
        if(!isFinishing()) {
            loadPoint();
            // This is the only path that also closes the screen for a point whose checked flag is
            // set, and it runs on every resume.
            if (mPoint == null || mPoint.check == null || mPoint.checked) {
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reads the fragment actually in the container rather than mContent, so the saved state
        // matches what is shown; with no fragment nothing is stored and onCreate builds a new one.
        Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
        mContent = currentFragment;
        if(currentFragment != null) {
            getSupportFragmentManager().putFragment(outState, STATE_CONTENT_FRAGMENT, mContent);
        }
    }

    @Override
    public void onDestroy() {
        // Drops anything still queued on mHandler so no posted work runs after destruction.
        if(mHandler != null) mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }


    private void loadPoint() {
        // The cast result may be null; every caller treats null as a reason to finish.
        mPoint = (MapPoint) DataProvider.getPoint(mPointId);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result for REQ_SCENARIO closes this screen, whatever resultCode says.
        if(REQ_SCENARIO == requestCode) {
            if(!isFinishing()) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
