/*
 * Sets up the app's shared services. onCreate stores the instance, starts Firebase and Paper
 * storage, and registers a Location serializer for Paper. The Gson below is built when the class
 * loads and serves both getGson and the network layer. The Api client is built on the first fetch,
 * and each of the four stores sends its BarCode key to one Api call. getInstance returns null
 * until onCreate has run.
 */
package net.melvirix.android.jade;

import android.app.Application;
import android.location.Location;

import com.google.firebase.FirebaseApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.nytimes.android.external.store3.base.impl.BarCode;
import com.nytimes.android.external.store3.base.impl.Store;
import com.nytimes.android.external.store3.base.impl.StoreBuilder;

import io.paperdb.Paper;

import java.util.List;

import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.provider.Api;
import net.melvirix.android.jade.provider.gson.CheckTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.LocationAdapter;
import net.melvirix.android.jade.provider.gson.ModuleTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.PhotosphereWidgetTypeAdapterFactory;
import net.melvirix.android.jade.provider.gson.TrackTypeAdapterFactory;
import net.melvirix.android.jade.provider.paper.LocationSerializer;
import net.melvirix.android.jade.util.PrefUtils;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public class JADEApplication extends Application {

    /**
     * Static, so it exists before onCreate; the same instance parses Retrofit responses, so JSON
     * read through getGson reads the same way.
     */
    private static final Gson GSON = new GsonBuilder()
            .registerTypeAdapterFactory(new ModuleTypeAdapterFactory())
            .registerTypeAdapterFactory(new TrackTypeAdapterFactory())
            .registerTypeAdapterFactory(new CheckTypeAdapterFactory())
            .registerTypeAdapterFactory(new PhotosphereWidgetTypeAdapterFactory())
            .registerTypeAdapter(Location.class, new LocationAdapter())
            .create();

    /**
     * Set in onCreate; null before that.
     */
    private static JADEApplication instance;

    private Api api;
    private Store<List<Experience>, BarCode> experiencesStore;
    private Store<List<Experience>, BarCode> siteExperiencesStore;
    private Store<List<Experience>, BarCode> bundleExperiencesStore;
    private Store<Experience, BarCode> experienceStore;

    public static JADEApplication getInstance() {
        return instance;
    }

    /**
     * @return the app's Gson, which reads experiences as the server sends them.
     */
    public static Gson getGson() {
        return GSON;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Options from resources (google_app_id, google_api_key, project_id)
        if (FirebaseApp.getApps(this).isEmpty()) {
            // Initializes only when no FirebaseApp exists yet, because initializing the default
            // app a second time throws.
            FirebaseApp.initializeApp(this);
        }

        Paper.init(this);
        // Paper is initialized before a serializer is added; the Location serializer lets Location
        // values be stored.
        Paper.addSerializer(Location.class, new LocationSerializer());
    }

    private synchronized Api getApi() {
        // Built once and cached, so the base URL from PrefUtils is read only at the first call;
        // later changes to it are not picked up. Retrofit rejects a base URL that does not end in
        // a slash.
        if (api == null) {
            api = new Retrofit.Builder()
                    .baseUrl(PrefUtils.getApiBaseUrl(this))
                    .addConverterFactory(GsonConverterFactory.create(GSON))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build()
                    .create(Api.class);
        }
        return api;
    }

    /** Experiences of an environment, keyed by {@code BarCode("Environment", environment)}. */
    public synchronized Store<List<Experience>, BarCode> getExperiencesStore() {
        // Synchronized and lazy, so callers always share one store of each kind.
        if (experiencesStore == null) {
            experiencesStore = StoreBuilder.<List<Experience>>barcode()
                    .fetcher(barCode -> getApi().fetchReleases(barCode.getKey(), null))
                    .open();
        }
        return experiencesStore;
    }

    /** Experiences of a site, keyed by {@code BarCode("Site", siteId)}. */
    public synchronized Store<List<Experience>, BarCode> getSiteExperiencesStore() {
        if (siteExperiencesStore == null) {
            siteExperiencesStore = StoreBuilder.<List<Experience>>barcode()
                    .fetcher(barCode -> getApi().fetchSiteReleases(PrefUtils.getEnvironment(this), barCode.getKey(), null))
                    .open();
        }
        return siteExperiencesStore;
    }

    /** Experiences of a bundle, keyed by {@code BarCode("Bundle", bundleId)}. */
    public synchronized Store<List<Experience>, BarCode> getBundleExperiencesStore() {
        if (bundleExperiencesStore == null) {
            bundleExperiencesStore = StoreBuilder.<List<Experience>>barcode()
                    .fetcher(barCode -> getApi().fetchBundleReleases(PrefUtils.getEnvironment(this), barCode.getKey(), null))
                    .open();
        }
        return bundleExperiencesStore;
    }

    /** One experience, keyed by {@code BarCode("Experience", experienceId)}. */
    public synchronized Store<Experience, BarCode> getExperienceStore() {
        if (experienceStore == null) {
            experienceStore = StoreBuilder.<Experience>barcode()
                    .fetcher(barCode -> getApi().fetchRelease(PrefUtils.getEnvironment(this), barCode.getKey()))
                    .open();
        }
        return experienceStore;
    }
}
