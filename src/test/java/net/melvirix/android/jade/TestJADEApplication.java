package net.melvirix.android.jade;

import android.preference.PreferenceManager;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.stream.Stream;

import com.koushikdutta.async.util.HashList;
import com.koushikdutta.ion.Ion;

import experienceserver.ExperienceServer;
import net.melvirix.android.jade.util.PrefUtils;

/**
 * Robolectric's application for the tests (found by its name): the app, with its server settings pointed at the
 * experience server stand-in, started once per test JVM on a copy of the sample data.
 */
public class TestJADEApplication extends JADEApplication {

    /**
     * Static so that one server and one data copy serve every test of the JVM, although
     * Robolectric creates a new application per test.
     */
    private static ExperienceServer server;
    private static File dataFolder;

    /** The copy of stubs/experienceserver/data that the server serves. */
    public static synchronized File dataFolder() {
        // A null server means the copy has not been made yet; later calls return the same folder.
        if (server == null) {
            try {
                Path source = Paths.get("stubs/experienceserver/data");
                Path target = Files.createTempDirectory("experienceserver");
                try (Stream<Path> paths = Files.walk(source)) {
                    // Files.walk yields each folder before its contents, so folders are created
                    // before their files. The walk's first path is the source folder itself, which
                    // maps to target. That folder already exists, hence REPLACE_EXISTING.
                    for (Path path : (Iterable<Path>) paths::iterator) {
                        Files.copy(path, target.resolve(source.relativize(path).toString()), StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                dataFolder = target.toFile();
                server = new ExperienceServer(dataFolder);
                // The base URLs are read from the server after it has started.
                server.start(0);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return dataFolder;
    }

    @Override
    public void onCreate() {
        // Crashlytics ends the process on an uncaught exception when no handler comes before it, which here is the
        // test JVM (Firebase Sessions' background sends to its service fail under Robolectric): print it instead
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
        }
        // Starts the server before its URLs are read below.
        dataFolder();
        forgetUnfinishedPictureLoads();
        // Written before super.onCreate(), so the settings are in place when the app's own start
        // runs.
        PreferenceManager.getDefaultSharedPreferences(this).edit()
                .putString(PrefUtils.PREF_API_BASE_URL, server.getApiBaseUrl())
                .putString(PrefUtils.PREF_RESOURCE_BASE_URL, server.getResourceBaseUrl())
                .apply();
        super.onCreate();
    }

    /**
     * Ion's picture loads that an earlier test left running never end: their results, posted to the main looper, went
     * with that test, and Ion would have every later load of the same picture wait for them.
     */
    private void forgetUnfinishedPictureLoads() {
        try {
            // Ion has no public way to drop pending loads, so its private map is reached by
            // reflection. A renamed field fails here as an IllegalStateException.
            Field field = Ion.class.getDeclaredField("bitmapsPending");
            field.setAccessible(true);
            HashList<?> pending = (HashList<?>) field.get(Ion.getDefault(this));
            // Iterates a copy of the keys, because the map is changed while looping.
            for (String key : new ArrayList<>(pending.keySet())) {
                pending.remove(key);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
