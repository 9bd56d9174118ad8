/*
 * Gson factory that steps in only for the exact Track type. Reading first parses the whole JSON
 * object into a tree, looks up its "type" string in a fixed table, and decodes that same tree with
 * the adapter of the mapped subclass. A missing or unlisted type falls back to the plain
 * reflective Track adapter. Writing picks the adapter of the value's runtime class, so subclass
 * fields are written too.
 */
package net.melvirix.android.jade.provider.gson;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.melvirix.android.jade.models.tracks.AdventureTrack;
import net.melvirix.android.jade.models.tracks.ChaseTrack;
import net.melvirix.android.jade.models.tracks.FitnessTrack;
import net.melvirix.android.jade.models.tracks.HordeTrack;
import net.melvirix.android.jade.models.tracks.NormalTrack;
import net.melvirix.android.jade.models.tracks.PhotoHuntTrack;
import net.melvirix.android.jade.models.tracks.Track;

/**
 * Reads a track into the subclass its {@code type} names.
 */
public class TrackTypeAdapterFactory implements TypeAdapterFactory {

    /**
     * Maps each type string to the class it is read as; filled once in the static block and only
     * read afterwards.
     */
    private static final Map<String, Class<? extends Track>> TRACK_CLASSES = new HashMap<>();

    static {
        TRACK_CLASSES.put(Track.TRACK_TYPE_NORMAL, NormalTrack.class);
        // QR-code visit tracks have no class of their own and are read as NormalTrack, like normal
        // tracks.
        TRACK_CLASSES.put(Track.TRACK_TYPE_QRCODE_VISIT, NormalTrack.class);
        TRACK_CLASSES.put(Track.TRACK_TYPE_FITNESS, FitnessTrack.class);
        TRACK_CLASSES.put(Track.TRACK_TYPE_PHOTO_HUNT, PhotoHuntTrack.class);
        TRACK_CLASSES.put(Track.TRACK_TYPE_HORDE, HordeTrack.class);
        TRACK_CLASSES.put(Track.TRACK_TYPE_CHASE, ChaseTrack.class);
        TRACK_CLASSES.put(Track.TRACK_TYPE_ADVENTURE, AdventureTrack.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
        // The raw type is compared exactly, so types such as FitnessTrack skip this factory and
        // get Gson's own adapters. That is why read() can call gson.getAdapter(trackClass) without
        // coming back here.
        if (type.getRawType() != Track.class) {
            return null;
        }
        // getDelegateAdapter skips this factory and returns the reflective Track adapter; calling
        // gson.getAdapter(Track.class) here would return this same adapter and recurse forever.
        final TypeAdapter<Track> trackAdapter = gson.getDelegateAdapter(this, TypeToken.get(Track.class));
        final TypeAdapter<JsonElement> elementAdapter = gson.getAdapter(JsonElement.class);

        // nullSafe() handles Java null and JSON null itself, so neither write() nor read() below
        // ever receives null.
        return (TypeAdapter<T>) new TypeAdapter<Track>() {
            @Override
            public void write(JsonWriter out, Track value) throws IOException {
                if (value.getClass() == Track.class) {
                    trackAdapter.write(out, value);
                } else {
                    ((TypeAdapter<Track>) gson.getAdapter(value.getClass())).write(out, value);
                }
            }

            @Override
            public Track read(JsonReader in) throws IOException {
                // getAsJsonObject throws IllegalStateException if the track is not a JSON object.
                JsonObject object = elementAdapter.read(in).getAsJsonObject();
                JsonElement typeElement = object.get("type");
                // A "type" equal to Track.TRACK_TYPE_FITNESS yields FitnessTrack.class; a missing
                // field or an unknown string yields null and takes the fallback below.
                Class<? extends Track> trackClass = typeElement == null ? null : TRACK_CLASSES.get(typeElement.getAsString());
                if (trackClass == null) {
                    return trackAdapter.fromJsonTree(object);
                }
                return gson.getAdapter(trackClass).fromJsonTree(object);
            }
        }.nullSafe();
    }
}
