package net.melvirix.android.location.bluetooth.ble.beacon;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;

import java.util.ArrayList;
import java.util.List;

/**
 * A scanned BLE beacon with its latest advertisements. Its distance comes from the mean signal strength of these,
 * against the strength the beacon announces at one metre, with the free-space path loss.
 */
public abstract class Beacon {

    /** Advertisements over which the signal strength is averaged. */
    private static final int MAXIMUM_PACKET_COUNT = 5;
    /** Path loss exponent of free space. */
    private static final double PATH_LOSS_EXPONENT = 2;

    private final String macAddress;
    private final List<AdvertisingPacket> advertisingPackets = new ArrayList<>();
    /** Signal strength (dBm) at one metre, as the beacon announces it. */
    protected int calibratedRssi;

    protected Beacon(@NonNull String macAddress) {
        this.macAddress = macAddress;
    }

    /** Reads the beacon's fields from one of its advertisements. */
    protected abstract void applyAdvertisingPacket(@NonNull AdvertisingPacket advertisingPacket);

    void addAdvertisingPacket(@NonNull AdvertisingPacket advertisingPacket) {
        applyAdvertisingPacket(advertisingPacket);
        advertisingPackets.add(advertisingPacket);
        if (advertisingPackets.size() > MAXIMUM_PACKET_COUNT) {
            advertisingPackets.remove(0);
        }
    }

    @NonNull
    public String getMacAddress() {
        return macAddress;
    }

    @Nullable
    public AdvertisingPacket getLatestAdvertisingPacket() {
        return advertisingPackets.isEmpty() ? null : advertisingPackets.get(advertisingPackets.size() - 1);
    }

    /** Estimated distance in metres. */
    public float getDistance() {
        double rssi = 0;
        for (AdvertisingPacket packet : advertisingPackets) {
            rssi += packet.getRssi();
        }
        rssi /= advertisingPackets.size();
        return (float) Math.pow(10, (calibratedRssi - rssi) / (10 * PATH_LOSS_EXPONENT));
    }
}
