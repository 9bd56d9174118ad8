/*
 * Service that does all pin, unpin and download work on one background thread, in the order the
 * start commands arrive. Each command first adds or removes the experience in DataProvider's
 * download map. It then walks DataProvider.getRemainingDownloads(), fetching every resource file
 * of each entry. Every change is saved with DataProvider.updateDownload and sent as a local
 * broadcast, so screens can follow along through the two intent filters. The command ends by
 * calling stopSelf with its own start id.
 */
package net.melvirix.android.jade.service.download;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nytimes.android.external.store3.base.impl.BarCode;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.models.Experience;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Keeps pinned experiences on the device: downloads their resource files one by one to where
 * {@link ResourceLoader} looks for them, records the progress with {@link DataProvider} and broadcasts it.
 */
public class DownloadService extends Service {

    private static final String TAG = DownloadService.class.getSimpleName();

    /**
     * These actions are private: callers go through pinExperience/unpinExperience and listen
     * through the intent-filter getters.
     */
    private static final String ACTION_PIN_EXPERIENCE = "net.melvirix.android.jade.action.PIN_EXPERIENCE";
    private static final String ACTION_UNPIN_EXPERIENCE = "net.melvirix.android.jade.action.UNPIN_EXPERIENCE";
    private static final String ACTION_DATA_UPDATED = "net.melvirix.android.jade.action.DATA_UPDATED";
    private static final String ACTION_DOWNLOAD_PROGRESS = "net.melvirix.android.jade.action.DOWNLOAD_PROGRESS";

    private static final String EXTRA_EXPERIENCE = "experience";
    private static final String EXTRA_DOWNLOAD_PROGRESS = "download_progress";

    /**
     * A single thread runs one command's work to the end before starting the next. So the
     * read-modify-write of the download map in pin/unpin and the file writes never overlap within
     * this service.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final OkHttpClient mHttpClient = new OkHttpClient();

    public static void pinExperience(Context context, String experienceId) {
        start(context, ACTION_PIN_EXPERIENCE, experienceId);
    }

    public static void unpinExperience(Context context, String experienceId) {
        start(context, ACTION_UNPIN_EXPERIENCE, experienceId);
    }

    private static void start(Context context, String action, String experienceId) {
        Intent intent = new Intent(context, DownloadService.class);
        intent.setAction(action);
        intent.putExtra(EXTRA_EXPERIENCE, experienceId);
        context.startService(intent);
    }

    /** Downloads were added or removed: the receiver reloads {@link DataProvider#getDownloads()}. */
    public static IntentFilter getDataUpdatedIntentFilter() {
        return new IntentFilter(ACTION_DATA_UPDATED);
    }

    /** The download of one experience progressed: extra {@code "download_progress"}. */
    public static IntentFilter getDownloadProgressIntentFilter() {
        return new IntentFilter(ACTION_DOWNLOAD_PROGRESS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // Because of START_STICKY the system may restart the service with a null intent. Both
        // values are then null, neither branch runs, and the loop still resumes the remaining
        // downloads.
        final String action = intent != null ? intent.getAction() : null;
        final String experienceId = intent != null ? intent.getStringExtra(EXTRA_EXPERIENCE) : null;
        mExecutor.execute(() -> {
            if (ACTION_PIN_EXPERIENCE.equals(action)) {
                pin(experienceId);
            } else if (ACTION_UNPIN_EXPERIENCE.equals(action)) {
                unpin(experienceId);
            }
            for (DownloadProgress progress : DataProvider.getRemainingDownloads()) {
                download(progress);
            }
            // stopSelf(startId) stops the service only if no newer start command has arrived, so a
            // queued pin keeps it alive until its own task calls this.
            stopSelf(startId);
        });
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        mExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void pin(String experienceId) {
        // A fresh entry is PENDING with both counters at zero. It replaces any earlier entry for
        // the same id, and re-putting an existing key keeps its position in the LinkedHashMap.
        DownloadProgress progress = new DownloadProgress();
        progress._id = experienceId;
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        downloads.put(experienceId, progress);
        DataProvider.setDownloads(downloads);
        broadcast(new Intent(ACTION_DATA_UPDATED));
    }

    private void unpin(String experienceId) {
        LinkedHashMap<String, DownloadProgress> downloads = DataProvider.getDownloads();
        // The entry is removed and broadcast before the files are deleted. If loading the
        // experience fails, the files stay on disk, the error is only logged, and the entry is
        // gone anyway.
        downloads.remove(experienceId);
        DataProvider.setDownloads(downloads);
        broadcast(new Intent(ACTION_DATA_UPDATED));
        try {
            for (String url : getResourceUrls(loadExperience(experienceId))) {
                ResourceLoader.deleteFile(this, url);
            }
        } catch (Exception e) {
            Log.e(TAG, "Error deleting files of experience " + experienceId, e);
        }
    }

    private void download(DownloadProgress progress) {
        Set<String> urls;
        try {
            // Any failure to load the experience marks the entry FAILED without touching its
            // counters and skips the whole experience.
            urls = getResourceUrls(loadExperience(progress._id));
        } catch (Exception e) {
            Log.e(TAG, "Error loading experience " + progress._id, e);
            progress.state = DownloadProgress.State.FAILED;
            publish(progress);
            return;
        }

        // Example: 5 distinct URLs of which one fails gives totalFiles 5, downloadedFiles 4 and
        // state FAILED. That run publishes 7 times: once here, once per file, and once at the end.
        progress.totalFiles = urls.size();
        progress.downloadedFiles = 0;
        publish(progress);

        boolean failed = false;
        for (String url : urls) {
            // A failed file does not stop the loop; the remaining files are still tried, and only
            // the final state records the failure.
            if (downloadFile(url)) {
                progress.downloadedFiles++;
            } else {
                failed = true;
            }
            publish(progress);
        }

        progress.state = failed ? DownloadProgress.State.FAILED : DownloadProgress.State.DOWNLOADED;
        publish(progress);
    }

    /** Downloads the file unless it is already on the device; a file is only kept once whole. */
    private boolean downloadFile(String url) {
        File file = ResourceLoader.getResourceFile(this, url);
        // A file that exists is counted as done. Since a file only appears under this name after
        // the rename below, re-runs skip finished files and never accept a half-written one.
        if (file.exists()) {
            return true;
        }
        // Data is streamed to a ".part" sibling and renamed at the end, so an interrupted download
        // never sits under the name ResourceLoader looks for.
        File part = new File(file.getPath() + ".part");
        try (Response response = mHttpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            // Any non-2xx response counts as a failure and no file is written.
            if (!response.isSuccessful()) {
                Log.w(TAG, "Error downloading " + url + ": HTTP " + response.code());
                return false;
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(part))) {
                sink.writeAll(response.body().source());
            }
            // The result of the rename is the result of the download: if it returns false, the
            // file counts as failed.
            return part.renameTo(file);
        } catch (IOException e) {
            Log.e(TAG, "Error downloading " + url, e);
            // The partial file is removed after an I/O error, so the next attempt starts from
            // nothing.
            part.delete();
            return false;
        }
    }

    private Experience loadExperience(String experienceId) {
        // blockingGet waits for the store on the executor thread, which this service never runs on
        // the main thread. Errors it throws reach the callers' catch blocks.
        return ((JADEApplication) getApplication()).getExperienceStore().get(new BarCode("Experience", experienceId)).blockingGet();
    }

    private Set<String> getResourceUrls(Experience experience) {
        // The LinkedHashSet drops URLs that several resources share and keeps their order. An
        // experience with no resources gives an empty set, which download() finishes as DOWNLOADED
        // with totalFiles 0.
        Set<String> urls = new LinkedHashSet<>();
        if (experience.resources != null) {
            for (Resource resource : experience.resources.values()) {
                // Resources for which ResourceLoader offers no URL are skipped and not counted in
                // totalFiles.
                String url = ResourceLoader.getBestAvailableResource(this, resource);
                if (url != null) {
                    urls.add(url);
                }
            }
        }
        return urls;
    }

    /**
     * The entry is saved before the broadcast, so a receiver reading DataProvider sees the same
     * state the intent carries.
     */
    private void publish(DownloadProgress progress) {
        DataProvider.updateDownload(progress);
        Intent intent = new Intent(ACTION_DOWNLOAD_PROGRESS);
        intent.putExtra(EXTRA_DOWNLOAD_PROGRESS, progress);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Local broadcasts reach only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
