package net.melvirix.android.location.bluetooth.ble.advertising;

import androidx.annotation.NonNull;

/**
 * One received BLE advertisement: its bytes, its signal strength (dBm) and when it was received (ms since the epoch).
 */
public class AdvertisingPacket {

    private final byte[] data;
    private final int rssi;
    private final long timestamp;

    public AdvertisingPacket(@NonNull byte[] data, int rssi, long timestamp) {
        this.data = data;
        this.rssi = rssi;
        this.timestamp = timestamp;
    }

    @NonNull
    public byte[] getData() {
        return data;
    }

    public int getRssi() {
        return rssi;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
