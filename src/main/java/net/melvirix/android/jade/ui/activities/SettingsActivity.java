package net.melvirix.android.jade.ui.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.ui.list.BeaconListFragment;
import net.melvirix.android.jade.beacon.ui.map.BeaconRealMapFragment;

/**
 * The settings a user sets (res/xml/settings.xml, under the keys PrefUtils reads), and the beacon debug views,
 * which the settings open as this screen with {@link #EXTRA_BEACON_VIEW} ("list" or "map").
 */
public class SettingsActivity extends BaseActivity {

    public static final String EXTRA_BEACON_VIEW = "beacon_view";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            return;
        }
        String beaconView = getIntent().getStringExtra(EXTRA_BEACON_VIEW);
        if (beaconView == null) {
            getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
        } else {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, "map".equals(beaconView) ? new BeaconRealMapFragment() : new BeaconListFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }
    }
}
