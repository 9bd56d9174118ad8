/*
 * Fetches remote resources by URL and keeps each one as a file in an app-private resources folder,
 * so later requests are served from disk. Each entry point first maps the URL to its local file.
 * If that file exists it is used. Otherwise Ion downloads into a temporary file in the cache
 * directory, which is then renamed onto the local file. Picture loaders draw into an ImageView
 * with a placeholder. Resource-based loaders pick a URL from the resource's lowest or best file,
 * prefixed with a base URL taken from preferences.
 */
package net.melvirix.android.jade.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.google.common.base.Strings;
import com.koushikdutta.async.future.Future;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.async.future.SimpleFuture;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.builder.Builders;
import com.koushikdutta.ion.future.ResponseFuture;

import java.io.File;

import net.melvirix.android.jade.JADEApplication;
import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.ResourceFile;
import net.melvirix.android.jade.util.PrefUtils;
import net.melvirix.android.jade.util.SystemUtils;

public class ResourceLoader {
    private final static String TAG = ResourceLoader.class.getSimpleName();

    private static final String RESOURCE_FOLDER = "resources";
    /**
     * Read from preferences once, when the class is first initialised, so a later change to the
     * preference is not seen here until the process restarts; every URL built below is this prefix
     * followed by a ResourceFile's file value.
     */
    private static final String RESOURCE_BASE_URL = PrefUtils.getResourceBaseUrl(JADEApplication.getInstance());

    /**
     * Returns the existing local file with no network call, or null if the URL maps to no file.
     * Otherwise it blocks the calling thread until Ion finishes. A download failure is logged and
     * gives null.
     */
    public static File downloadFileSync(Context context, final String url) {
        final File resourceFile = getResourceFile(context, url);

        if(resourceFile != null && !resourceFile.exists()) {
            File cacheFile = getResourceCacheFile(context, url);
            try {
                ResponseFuture<File> download =
                        Ion.with(context).load(url)
                                .write(cacheFile);
                         download.setCallback(new FutureCallback<File>() {
                            @Override
                            public void onCompleted(Exception e, File result) {
                                if(e != null) {
                                    Log.e(TAG, "Error occurred downloading resource synchronously", e);
                                    return;
                                }

                                if(result != null) {
                                    result.renameTo(resourceFile);
                                }
                            }
                        });
                // get() waits for the download, and renameTo moves the temporary cache file onto
                // the permanent name; resourceFile is returned even if the rename failed, in which
                // case it may not exist.
                File downloaded = download.get();
                if(downloaded != null) {
                    downloaded.renameTo(resourceFile);
                }
                return resourceFile;
            } catch(Exception ex) {
                Log.e(TAG, "Error occurred downloading resource synchronously", ex);
                return null;
            }
        }
        return resourceFile;
    }

    /**
     * A file already on disk completes the returned future at once, with no network call.
     * Otherwise the download's outcome is relayed into a separate SimpleFuture, so callers receive
     * the permanent file rather than Ion's temporary cache file.
     */
    public static Future<File> downloadFile(Context context, final String url) {
        final File resourceFile = getResourceFile(context, url);

        if(resourceFile != null && resourceFile.exists()) {
            SimpleFuture<File> future = new SimpleFuture<>();
            future.setComplete(resourceFile);
            return future;
        }

        File cacheFile = getResourceCacheFile(context, url);

        final SimpleFuture<File> future = new SimpleFuture<>();

        Ion.with(context).load(url).write(cacheFile)
                .setCallback(new FutureCallback<File>() {
                    @Override
                    public void onCompleted(Exception e, File result) {
                        if(e != null) {
                            Log.e(TAG, "Error occurred downloading resource", e);
                            // Completing with the exception lets callbacks on the returned future
                            // see the failure.
                            future.setComplete(e);
                            return;
                        }

                        if(result != null) {
                            result.renameTo(resourceFile);
                            future.setComplete(resourceFile);
                        }
                    }
                });
        return future;
    }

    public static Future loadPictureFile(final Context context, final String url, final ImageView view) {
        return loadPictureFile(context, url, view, R.drawable.placeholder);
    }

    /**
     * Shows the local copy at once if it is present. Otherwise it downloads to disk first and only
     * then decodes the stored file into the view, so the picture stays on disk for later calls.
     * The returned future is Ion's ImageView load when the file exists, or else a SimpleFuture
     * completed with the stored File.
     */
    public static Future loadPictureFile(final Context context, String url, final ImageView view, int placeholderRes) {
        // An id that is unknown or not a drawable, for example 0 or a string id, falls back to the
        // default placeholder.
        if(!isValidDrawableResource(context, placeholderRes)) {
            placeholderRes = R.drawable.placeholder;
        }

        final File resourceFile = getResourceFile(context, url);

        if(resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).placeholder(placeholderRes)
                    .intoImageView(view);
        }

        File cacheFile = getResourceCacheFile(context, url);
        // A separate final copy is needed because placeholderRes may have been reassigned above
        // and the anonymous callback can only capture effectively final locals.
        final int finalPlaceholderRes = placeholderRes;
        ResponseFuture<File> future = Ion.with(context).load(url).write(cacheFile);
        final SimpleFuture<File> loaded = new SimpleFuture<>();
        // Linking the parent lets a cancel on the returned future reach the Ion download as well.
        loaded.setParent(future);

        future.setCallback(new FutureCallback<File>() {
            @Override
            public void onCompleted(Exception e, File result) {
                if(e != null) {
                    Log.e(TAG, "Error occurred loading picture resource", e);
                    loaded.setComplete(e);
                    return;
                }

                if(result != null) {
                    result.renameTo(resourceFile);
                    // The image is decoded from the renamed file rather than from url, so the
                    // picture comes from the stored copy.
                    Ion.with(context).load(resourceFile).withBitmap().smartSize(false)
                            .placeholder(finalPlaceholderRes).intoImageView(view);
                    loaded.setComplete(resourceFile);
                }
            }
        });

        return loaded;
    }

    public static Future loadPictureResource(Context context, Resource resource, ImageView view) {
        return loadPictureResource(context, resource, view, R.drawable.placeholder);
    }

    /**
     * Returns null for a null resource. It prefers the local copy of the file best suited to this
     * device. When that copy is absent and a distinct lower-resolution file exists, it loads the
     * small file first and then the better one into the same view. For example, with lowest
     * a_small.png and best a_large.png on a device that is not low on RAM, a_small.png is shown
     * and then replaced by a_large.png.
     */
    public static Future loadPictureResource(Context context, Resource resource, ImageView view, int placeholderRes) {
        if(resource == null) {
            return null;
        }

        if(!isValidDrawableResource(context, placeholderRes)) {
            placeholderRes = R.drawable.placeholder;
        }

        File resourceFile = getBestAvailableResourceFile(context, resource);

        if(resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).placeholder(placeholderRes)
                    .intoImageView(view);
        } else {
            // If the resource is not on the device, check if we should use an
            // available smaller version:
            String lowRes = getLowestAvailableResource(resource);
            final String hdRes = getBestAvailableResource(context, resource);

            // The URLs are equal when the resource has a single file, or on low-RAM devices, where
            // the best pick is also the lowest.
            if(Strings.isNullOrEmpty(lowRes) || lowRes.equals(hdRes)) {
                return loadPictureFile(context, hdRes, view, placeholderRes);
            } else {
                final Context finalContext = context;
                final ImageView finalView = view;
                final int finalPlaceholderRes = placeholderRes;
                Future future = loadPictureFile(context, lowRes, view, placeholderRes);
                    // The high-resolution load starts only after the low one succeeds. Its future
                    // is not returned, so the caller's future completes at the low-resolution
                    // stage.
                    future.setCallback(new FutureCallback() {
                        @Override
                        public void onCompleted(Exception e, Object result) {
                            if(e != null) {
                                Log.e(TAG, "Error occurred loading picture resource", e);
                                return;
                            }
                            loadPictureFile(finalContext, hdRes, finalView, finalPlaceholderRes);
                        }
                    });
                return future;
            }
        }
    }

    /**
     * Unlike loadPictureFile, a missing local copy is fetched from url straight into memory and is
     * not stored in the resources folder.
     */
    public static Future<Bitmap> loadBitmap(Context context, String url) {
        File resourceFile = getResourceFile(context, url);

        if(resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).asBitmap();
        }

        return Ion.with(context).load(url).withBitmap().smartSize(false).asBitmap();
    }

    /**
     * Same lookup as above, but Ion resizes the decoded bitmap to the given width.
     */
    public static Future<Bitmap> loadBitmap(Context context, String url, int width) {
        File resourceFile = getResourceFile(context, url);

        if(resourceFile != null && resourceFile.exists()) {
            return Ion.with(context).load(resourceFile).withBitmap().smartSize(false).resizeWidth(width)
                    .asBitmap();
        }

        return Ion.with(context).load(url).withBitmap().smartSize(false).resizeWidth(width).asBitmap();
    }

    /**
     * Deletes only the permanent copy named after url and leaves temporary cache files alone. A
     * URL that can't be mapped leaves resourceFile null, and the resulting exception is caught and
     * logged.
     */
    public static void deleteFile(Context context, String url) {
        File resourceFile = getResourceFile(context, url);
        try {
            resourceFile.delete();
        } catch(Exception e) {
            Log.e(TAG, "Error occurred deleting resource", e);
        }
    }

    /**
     * Low-RAM devices get the lowest-resolution file instead of the best one.
     */
    public static String getBestAvailableResource(Context context, Resource resource) {
        return getBestAvailableResource(resource, SystemUtils.isLowRamDevice(context));
    }

    /**
     * Returns null when the resource is null or has no file of the chosen kind.
     */
    public static String getBestAvailableResource(Resource resource, boolean lowResolution) {
        if(resource == null) {
            return null;
        }

        ResourceFile resourceFile;
        if(lowResolution) {
            resourceFile = resource.getLowestAvailableFile();
        } else {
            resourceFile = resource.getBestAvailableFile();
        }

        if(resourceFile != null) {
            return RESOURCE_BASE_URL + resourceFile.file;
        }
        return null;
    }

    public static String getLowestAvailableResource(Resource resource) {
        if(resource == null) {
            return null;
        }
        ResourceFile lowestResolution =
                resource.getLowestAvailableFile();
        if(lowestResolution != null) {
            return RESOURCE_BASE_URL + lowestResolution.file;
        }
        return null;
    }

    /**
     * Local path of the file that getBestAvailableResource picks for this device; the file may not
     * have been downloaded yet.
     */
    public static File getBestAvailableResourceFile(Context context, Resource resource) {
        String resourceUrl = ResourceLoader.getBestAvailableResource(context, resource);
        if(resourceUrl == null) {
            return null;
        }

        return ResourceLoader.getResourceFile(context, resourceUrl);
    }

    /**
     * getDir creates the folder if needed, and MODE_PRIVATE keeps it inside the app's own data.
     */
    public static File getResourceFolder(final Context context) {
        return context.getDir(RESOURCE_FOLDER, Context.MODE_PRIVATE);
    }
    /**
     * Only the guessed file name of url is used; for example, a URL ending in /img/photo.png maps
     * to photo.png in the resources folder, so two URLs with the same final name share one file.
     */
    public static File getResourceFile(Context context, String url) {
        File dir = getResourceFolder(context);
        try {
            String filename = URLUtil.guessFileName(url, null, null);
            File outputFile = new File(dir, filename);
            return outputFile;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Gives each download a unique temporary file in the cache directory. For example, photo.png
     * yields the prefix "cache", a random middle and the suffix "photo". A name with no dot makes
     * lastIndexOf return -1 and substring throw, so null is returned.
     */
    public static File getResourceCacheFile(Context context, String url) {
        try {
            String name = URLUtil.guessFileName(url, null, null);
            String filename = name.substring(0, name.lastIndexOf('.'));
            File tempFile = File.createTempFile("cache", filename, context.getCacheDir());
            return tempFile;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * getResourceTypeName throws for an unknown id, which yields false; a known id of another
     * type, such as a layout, also yields false.
     */
    private static boolean isValidDrawableResource(Context context, int id) {
        try {
            String resName = context.getResources().getResourceTypeName(id);
            if (resName.equals("drawable")) {
                return true;
            }
        } catch(Exception e) {
            return false;
        }
        return false;
    }
}
