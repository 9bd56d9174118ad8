package net.melvirix.android.jade;

import android.app.Application;
import android.location.Location;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.paperdb.Paper;

import net.melvirix.android.jade.provider.gson.CheckTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.LocationAdapter;
import net.melvirix.android.jade.provider.gson.ModuleTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.TrackTypeAdapterFactory;
import net.melvirix.android.jade.provider.paper.LocationSerializer;

public class JADEApplication extends Application {

    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new ModuleTypeAdapterFactory())
            .registerTypeAdapterFactory(new TrackTypeAdapterFactory())
            .registerTypeAdapterFactory(new CheckTypeAdapterFactory())
            .registerTypeAdapter(Location.class, new LocationAdapter())
            .create();

    /**
     * @return the app's Gson, which reads experiences as the server sends them.
     */
    public static Gson getGson() {
        return GSON;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Options from resources (google_app_id, google_api_key, project_id)
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this);
        }

        Paper.init(this);
        Paper.addSerializer(Location.class, new LocationSerializer());
    }
}
