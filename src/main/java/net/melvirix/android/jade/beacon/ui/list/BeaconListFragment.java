/*
 * Shows a debug list that checks nearby Bluetooth beacons against the beacons configured for the
 * current experience. onCreateView indexes the experience's beacons by MAC address, and onResume
 * starts a handler loop that calls reloadList every five seconds until onPause clears it.
 * reloadList joins the latest scan results from the inherited getBeacons with the configured
 * beacons by MAC address, records mismatches as issue text, sorts by distance and hands the new
 * list to BeaconAdapter. The adapter colours each row by whether the beacon was seen and has
 * issues, and a tap shows the row's full details in a toast.
 */
package net.melvirix.android.jade.beacon.ui.list;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.base.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.beacon.ui.BeaconViewFragment;
import net.melvirix.android.jade.models.Beacon;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;
import net.melvirix.android.location.bluetooth.ble.beacon.BeaconUpdateListener;
import net.melvirix.android.location.bluetooth.ble.beacon.IBeacon;

public class BeaconListFragment extends BeaconViewFragment {

    /**
     * Replaced by a new list on every reload, with the same reference then assigned to
     * adapter.beaconList.
     */
    private ArrayList<CheckedBeacon> checkedBeacons;

    private Handler handler;
    /**
     * Keyed by MAC address and built once in onCreateView; a later beacon with the same MAC
     * overwrites an earlier one.
     */
    private Map<String, Beacon> experienceBeacons = new HashMap<>();

    private RecyclerView recyclerView;
    private BeaconAdapter adapter;

    public BeaconListFragment() {
        checkedBeacons = new ArrayList<>();
        // Adds the inherited uuidFilter to the inherited beaconFilters list when the fragment is
        // constructed.
        beaconFilters.add(uuidFilter);
    }

    @Override
    protected LocationListener createDeviceLocationListener() {
        // Every callback is empty, so location changes have no effect on this list.
        return new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
            }

            @Override
            public void onStatusChanged(String s, int i, Bundle bundle) {
            }

            @Override
            public void onProviderEnabled(String s) {
            }

            @Override
            public void onProviderDisabled(String s) {
            }
        };
    }

    @Override
    protected BeaconUpdateListener createBeaconUpdateListener() {
        // Left empty on purpose: scan updates are not pushed into the list and only appear through
        // the periodic reloadListRunnable poll.
        return new BeaconUpdateListener() {
            @Override
            public void onBeaconUpdated(net.melvirix.android.location.bluetooth.ble.beacon.Beacon beacon) {
            }
        };
    }

    @Override
    protected int getLayoutResourceId() {
        return R.layout.fragment_beacon_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // The handler must exist before onResume posts reloadListRunnable, which is why it is
        // created here.
        handler = new Handler();
        recyclerView = (RecyclerView) v.findViewById(android.R.id.list);

        adapter = new BeaconAdapter(getActivity(), checkedBeacons);
        recyclerView.setAdapter(adapter);

        Experience experience = DataProvider.getCurrentExperience();
        if(experience != null && experience.beacons != null) {
            for(Beacon b: experience.beacons) {
                // Beacons without a MAC address are skipped, because they could never match a
                // scanned beacon, which is keyed by MAC.
                if (!Strings.isNullOrEmpty(b.macAddress)) {
                    experienceBeacons.put(b.macAddress, b);
                }
            }
        }

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        handler.post(reloadListRunnable);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Passing null removes every pending callback, so the five-second reload loop stops until
        // onResume posts it again.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    /**
     * Re-posts itself after each run, so one post in onResume keeps the list refreshing every 5000
     * ms while the fragment is resumed.
     */
    private Runnable reloadListRunnable = new Runnable() {
        @Override
        public void run() {
            reloadList();
            handler.postDelayed(this, 5000);
        }
    };

    private void reloadList() {
        List<net.melvirix.android.location.bluetooth.ble.beacon.Beacon> beacons = this.getBeacons();
        // Despite its name, this map is keyed by MAC address; if two scanned beacons share a MAC,
        // the last one wins.
        Map<String, net.melvirix.android.location.bluetooth.ble.beacon.Beacon> beaconsByUUID = new HashMap<>();
        for(net.melvirix.android.location.bluetooth.ble.beacon.Beacon b: beacons) {
            beaconsByUUID.put(b.getMacAddress(), b);
        }

        checkedBeacons = new ArrayList<>();

        long now = System.currentTimeMillis();
        // First pass: one row per configured beacon, whether or not it was seen in the scan.
        for(Beacon b: experienceBeacons.values()) {
            CheckedBeacon checkedBeacon = new CheckedBeacon();
            checkedBeacon.macAddress = b.macAddress;
            checkedBeacon.uuid = b.uuid;
            checkedBeacon.name = b.name;
            checkedBeacon.location = b.location;
            checkedBeacon.elevation = b.elevation;

            // Force lowercase for comparison
            if(checkedBeacon.uuid != null) {
                // Only lowercased, not stripped of dashes, so a match needs the configured uuid
                // stored as 32 hex characters without dashes.
                checkedBeacon.uuid = checkedBeacon.uuid.toLowerCase();
            }

            StringBuilder issues = new StringBuilder();

            net.melvirix.android.location.bluetooth.ble.beacon.Beacon scannedBeacon = beaconsByUUID.get(b.macAddress);
            if(scannedBeacon != null) {
                // Remove scannedBeacon from list of non-jade beacon
                beaconsByUUID.remove(b.macAddress);

                AdvertisingPacket packet = scannedBeacon.getLatestAdvertisingPacket();
                // A missing packet gives lastSeen 0, which the age check below always treats as
                // stale.
                checkedBeacon.lastSeen = packet != null ? packet.getTimestamp() : 0;

                if (scannedBeacon instanceof IBeacon) {
                    IBeacon iBeacon = (IBeacon) scannedBeacon;
                    if (!Strings.isNullOrEmpty(checkedBeacon.uuid) && iBeacon.getProximityUuid() != null) {
                        // For example, a proximity UUID printed as "0A1B...-..." becomes lowercase
                        // with all dashes removed before the comparison.
                        String uuid = iBeacon.getProximityUuid().toString().toLowerCase().replace("-", "");
                        if (!uuid.equals(checkedBeacon.uuid)) {
                            issues.append("Wrong uuid (").append(uuid).append("). ");
                        }
                    }
                }

                // Example: a packet seen 12000 ms before now exceeds the 10000 ms limit and gets
                // "Stale (>10s). ".
                if (now - checkedBeacon.lastSeen > 10000) {
                    issues.append("Stale (>10s). ");
                }

                checkedBeacon.distance = scannedBeacon.getDistance();
            }

            // A configured beacon that was not scanned keeps an empty issues string, a lastSeen of
            // 0 and a distance of Float.MAX_VALUE.
            checkedBeacon.issues = issues.toString();
            checkedBeacons.add(checkedBeacon);
        }

        // Second pass: every scanned beacon left over is not configured, so it always gets
        // "Unknown beacon. " and has no name.
        for(net.melvirix.android.location.bluetooth.ble.beacon.Beacon b: beaconsByUUID.values()) {
            CheckedBeacon checkedBeacon = new CheckedBeacon();
            checkedBeacon.macAddress = b.getMacAddress();

            StringBuilder issues = new StringBuilder();

            AdvertisingPacket packet = b.getLatestAdvertisingPacket();
            checkedBeacon.lastSeen = packet != null ? packet.getTimestamp() : 0;
            checkedBeacon.distance = b.getDistance();

            if(b instanceof IBeacon) {
                IBeacon iBeacon = (IBeacon)b;
                if(iBeacon.getProximityUuid() != null) {
                    checkedBeacon.uuid = iBeacon.getProximityUuid().toString().toLowerCase().replace("-", "");
                }
            }

            issues.append("Unknown beacon. ");
            if (now - checkedBeacon.lastSeen > 10000) {
                issues.append("Stale (>10s). ");
            }

            checkedBeacon.issues = issues.toString();
            checkedBeacons.add(checkedBeacon);
        }

        // Sorts by ascending distance, so rows still at Float.MAX_VALUE, meaning never scanned, go
        // to the end.
        Collections.sort(checkedBeacons, (c1, c2) -> {
            if(c1.distance == c2.distance) {
                return 0;
            } else if(c1.distance > c2.distance){
                return 1;
            } else {
                return -1;
            }
        });

        adapter.beaconList = checkedBeacons;
        // The whole data set is replaced at once, so a full rebind is signalled instead of
        // item-level changes.
        adapter.notifyDataSetChanged();
    }

    private static class CheckedBeacon {
        public String macAddress;
        public String uuid;
        public String name;
        public Location location;
        public double elevation;
        /**
         * Float.MAX_VALUE means no distance is known, and both the adapter and toString show the
         * distance only when it differs from this value.
         */
        public float distance = Float.MAX_VALUE;
        public long lastSeen;
        public String issues;

        /**
         * Example: 3725000 ms gives allSeconds 3725, allMinutes 62 and allHours 1, so minutes 2,
         * hours 1, seconds 5, formatted as "01:02:05"; fields that are zero are dropped only from
         * the left.
         */
        private String formatTime(long duration) {
            long allSeconds = duration / 1000;
            long allMinutes = allSeconds / 60;
            long allHours = allMinutes / 60;

            long minutes = allMinutes % 60;

            long days = allHours / 24;

            long hours = allHours % 24;
            long seconds = allSeconds % 60;

            if(days == 0) {
                if(hours == 0) {
                    if(minutes == 0) {
                        return String.format("%02d", seconds);
                    }

                    return String.format("%02d:%02d", minutes, seconds);
                } else {
                    return String.format("%02d:%02d:%02d", hours, minutes, seconds);
                }
            } else {
                return String.format("%02d:%02d:%02d:%02d", days, hours, minutes, seconds);
            }
        }

        @Override
        public String toString() {
            return new StringBuilder("Beacon(")
                    .append("mac: ").append(macAddress).append(" ")
                    .append("name: ").append(name).append(" ")
                    .append("elevation: ").append(elevation).append(" ")
                    .append("uuid: ").append(uuid).append(" ")
                    .append("lastSeen: ").append(lastSeen > 0 ? formatTime(System.currentTimeMillis() - lastSeen): "-").append(" ")
                    .append("distance: ").append(distance != Float.MAX_VALUE ? (int) distance : "-").append(" ")
                    .append("issues: ").append(issues).append(" ")
                    .append(")")
                    .toString();
        }
    }


    private static class BeaconViewHolder extends RecyclerView.ViewHolder {
        TextView textView;
        ItemClickListener itemClickListener;

        public BeaconViewHolder(View itemView, ItemClickListener itemClickListener) {
            super(itemView);
            textView = (TextView) itemView.findViewById(android.R.id.title);
            this.itemClickListener = itemClickListener;
            // This default background is for the whole item, while onBindViewHolder colours only
            // the inner text view.
            itemView.setBackgroundResource(R.color.color_primary);
            itemView.setOnClickListener(view -> {
               // getAdapterPosition can be NO_POSITION, which onItemClick tolerates by catching
               // the lookup failure.
               this.itemClickListener.onItemClick(itemView, this.getAdapterPosition());
            });
        }
    }

    private class BeaconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemClickListener {
        private Context context;
        public List<CheckedBeacon> beaconList;

        public BeaconAdapter(Context context, List<CheckedBeacon> beaconList){
            this.context = context;
            this.beaconList = beaconList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View v = LayoutInflater.from(context).inflate(R.layout.beacon_item, viewGroup, false);
            BeaconViewHolder vh = new BeaconViewHolder(v, this);
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder baseHolder, int position) {
            CheckedBeacon b = beaconList.get(position);
            BeaconViewHolder holder = (BeaconViewHolder) baseHolder;
            // The label is the name, or else the MAC address, with the distance truncated to an
            // int appended when it is known.
            if (!Strings.isNullOrEmpty(b.name)) {
                if(b.distance != Float.MAX_VALUE) {
                    holder.textView.setText(String.format("%s - %d", b.name, (int) b.distance));
                } else {
                    holder.textView.setText(b.name);
                }
            } else {
                if(b.distance != Float.MAX_VALUE) {
                    holder.textView.setText(String.format("%s - %d", b.macAddress, (int) b.distance));
                } else {
                    holder.textView.setText(b.macAddress);
                }
            }

            // Colour rules: confirm when the beacon was seen and has no issues, error when it was
            // seen with issues, and primary when it was never seen.
            if(b.lastSeen > 0) {
                if (Strings.isNullOrEmpty(b.issues)) {
                    holder.textView.setBackgroundResource(R.color.color_confirm);
                } else {
                    holder.textView.setBackgroundResource(R.color.color_error);
                }
            } else {
                holder.textView.setBackgroundResource(R.color.color_primary);
            }
        }

        @Override
        public long getItemId(int position) {
            CheckedBeacon element = beaconList.get(position);
            // The id is the hash of the MAC address only for named, configured rows; unknown and
            // null rows all return -1.
            if(element == null) {
                return -1;
            } else if(!Strings.isNullOrEmpty(element.name)){
                return element.macAddress.hashCode();
            } else {
                return -1;
            }
        }

        @Override
        public int getItemCount() {
            return beaconList == null ? 0 : beaconList.size();
        }

        @Override
        public void onItemClick(View view, int position) {
            CheckedBeacon b = null;
            // An out-of-range position, such as -1 from a stale holder, throws here and is
            // swallowed, so no toast appears.
            try {
                b = beaconList.get(position);
            } catch(Exception e) {
            }
            if(b != null){
                // Uses the fragment's getContext rather than the adapter's stored context, and
                // shows CheckedBeacon.toString.
                Toast.makeText(getContext(), b.toString(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Implemented by BeaconAdapter and handed to each view holder, so that taps are passed back to
     * the adapter along with their position.
     */
    interface ItemClickListener {
        void onItemClick(View view, int position);
    }
}
