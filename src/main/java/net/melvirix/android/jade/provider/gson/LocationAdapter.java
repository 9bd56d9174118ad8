/*
 * Converts android Location values to and from JSON for Gson. Output is always a [latitude,
 * longitude, altitude] array, while input may be that array or an object with optional "latitude",
 * "longitude" and "altitude" keys. Either input form throws JsonParseException for an out-of-range
 * latitude or longitude.
 */
package net.melvirix.android.jade.provider.gson;

import android.location.Location;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class LocationAdapter implements JsonDeserializer<Location>, JsonSerializer<Location> {
    @Override
    public Location deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonObject()) {
            JsonObject object = json.getAsJsonObject();

            JsonElement latitudeElement = object.get("latitude");
            JsonElement longitudeElement = object.get("longitude");
            JsonElement altitudeElement = object.get("altitude");

            Location location = new Location("");
            if (latitudeElement != null) {
                location.setLatitude(latitudeElement.getAsDouble());
            }

            if(longitudeElement != null) {
                location.setLongitude(longitudeElement.getAsDouble());
            }

            if(altitudeElement != null) {
                location.setAltitude(altitudeElement.getAsDouble());
            }

            // The bounds are inclusive and are checked after all setters have run, so {"latitude":
            // 95} parses and then throws here, while exactly 90 passes.
            if(location.getLatitude() < -90 || location.getLatitude() > 90)
                throw new JsonParseException("latitude must be between -90 and 90");

            if(location.getLongitude() < -180 || location.getLongitude() > 180)
                throw new JsonParseException("longitude must be between -180 and 180");

            return location;
        } else if(json.isJsonArray()) {
            JsonArray array = json.getAsJsonArray();

            // Fewer than two elements gives null, not an exception. A JSON null element counts as
            // 0.0, so [null, 10] becomes latitude 0.0, longitude 10.0.
            if(array.size() < 2)
                return null;
            else {
                Location ret = new Location("");
                ret.setLatitude(array.get(0).isJsonNull() ? 0.0 : array.get(0).getAsDouble());
                ret.setLongitude(array.get(1).isJsonNull() ? 0.0 : array.get(1).getAsDouble());

                // A third element is read as altitude, and any further elements are ignored.
                if(array.size() > 2) {
                    ret.setAltitude(array.get(2).isJsonNull() ? 0.0 : array.get(2).getAsDouble());
                }

                if(ret.getLatitude() < -90 || ret.getLatitude() > 90)
                    throw new JsonParseException("latitude must be between -90 and 90");

                if(ret.getLongitude() < -180 || ret.getLongitude() > 180)
                    throw new JsonParseException("longitude must be between -180 and 180");

                return ret;
            }
        } else {
            // Anything other than an object or an array, such as a bare number or string, is
            // rejected.
            throw new JsonParseException("");
        }
    }

    @Override
    public JsonElement serialize(Location src, Type typeOfSrc, JsonSerializationContext context) {
        JsonArray array = new JsonArray();
        // Altitude is written even when it was never set, so the array always holds three numbers,
        // which the array branch of deserialize reads back.
        array.add(src.getLatitude());
        array.add(src.getLongitude());
        array.add(src.getAltitude());
        return array;
    }
}
