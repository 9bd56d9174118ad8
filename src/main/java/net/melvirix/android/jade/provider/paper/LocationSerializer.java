/*
 * Kryo serializer that stores an Android Location as just three doubles (latitude, longitude,
 * altitude) and reads them back in that same order, so bearing, speed, accuracy and time are not
 * kept.
 */
package net.melvirix.android.jade.provider.paper;

import android.location.Location;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.Serializer;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;

public class LocationSerializer extends Serializer<Location> {

    @Override
    public void write (Kryo kryo, Output output, Location location) {
        output.writeDouble(location.getLatitude());
        output.writeDouble(location.getLongitude());
        output.writeDouble(location.getAltitude());
    }

    @Override
    public Location read (Kryo kryo, Input input, Class<Location> type) {
        // Every field except the three coordinates keeps the default of a freshly built Location.
        Location location = new Location("");
        location.setLatitude(input.readDouble());
        location.setLongitude(input.readDouble());
        location.setAltitude(input.readDouble());
        return location;
    }
}
