package net.melvirix.android.location.bluetooth.ble.beacon;

import androidx.annotation.NonNull;

import net.melvirix.android.location.bluetooth.ble.advertising.AdvertisingPacket;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * An Apple iBeacon: its advertisement holds a manufacturer-specific structure of Apple (0x004C) of type 0x02 and
 * length 0x15, with the proximity UUID (16 bytes), the major and the minor (2 bytes each, big-endian) and the
 * signal strength at one metre (1 signed byte).
 */
public class IBeacon extends Beacon {

    private static final int MANUFACTURER_SPECIFIC_DATA = 0xFF;
    private static final byte[] IBEACON_PREFIX = {0x4C, 0x00, 0x02, 0x15};

    private UUID proximityUuid;
    private int major;
    private int minor;

    public IBeacon(@NonNull String macAddress) {
        super(macAddress);
    }

    /** Where the iBeacon payload (the UUID) starts in the advertisement, or -1 when it is no iBeacon's. */
    static int findPayload(@NonNull byte[] data) {
        int offset = 0;
        while (offset + 1 < data.length && data[offset] != 0) {
            int length = data[offset] & 0xFF;
            if ((data[offset + 1] & 0xFF) == MANUFACTURER_SPECIFIC_DATA && length >= 26 && offset + length < data.length) {
                boolean prefix = true;
                for (int i = 0; i < IBEACON_PREFIX.length; i++) {
                    prefix &= data[offset + 2 + i] == IBEACON_PREFIX[i];
                }
                if (prefix) {
                    return offset + 2 + IBEACON_PREFIX.length;
                }
            }
            offset += length + 1;
        }
        return -1;
    }

    @Override
    protected void applyAdvertisingPacket(@NonNull AdvertisingPacket advertisingPacket) {
        int payload = findPayload(advertisingPacket.getData());
        if (payload < 0) {
            return;
        }
        ByteBuffer buffer = ByteBuffer.wrap(advertisingPacket.getData(), payload, 21);
        proximityUuid = new UUID(buffer.getLong(), buffer.getLong());
        major = buffer.getShort() & 0xFFFF;
        minor = buffer.getShort() & 0xFFFF;
        calibratedRssi = buffer.get();
    }

    public UUID getProximityUuid() {
        return proximityUuid;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
