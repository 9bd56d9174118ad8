/*
 * Shows a module's video on a surface rendered by an Oculus view, with a floating button that
 * moves on to the next module. onViewCreated builds the renderer and a MediaPlayerWrapper, then
 * loadVideo feeds a local file or downloaded files into the player. Once the player is prepared,
 * the progress bar is hidden and the renderer restarted. The fragment's lifecycle callbacks pause,
 * resume and release both the player and the renderer. Every lifecycle step checks both objects
 * for null, because they stay null when no module is set.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.content.res.Configuration;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.koushikdutta.async.future.FutureCallback;

import java.io.File;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.media.MediaPlayerWrapper;
import net.melvirix.android.jade.models.Resource;
import net.melvirix.android.jade.models.modules.VideosphereModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.oculus.Oculus;

public class VideosphereModuleFragment extends ModuleFragment<VideosphereModule> {
    private static final String TAG = "VideosphereModuleFragment";

    private ProgressBar mProgress;

    private FloatingActionButton mFabContinue;

    private GLSurfaceView mGlView;

    private Oculus mOculus;

    private MediaPlayerWrapper mMediaPlayer = null;

    private Resource mVideo;

    /**
     * Stores the scenario url and the module name under the keys "scenario" and "module" as
     * fragment arguments.
     */
    public static ModuleFragment newInstance(String url, String module) {
        VideosphereModuleFragment f = new VideosphereModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", url);
        args.putString("module", module);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_videosphere_module, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mGlView = view.findViewById(R.id.glview);
        mProgress = view.findViewById(android.R.id.progress);
        mFabContinue = view.findViewById(R.id.fab_continue);
        mFabContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadNextModule();
            }
        });

        // Without a module, neither the renderer nor the player is created, and the view shows
        // only the button.
        if(module == null) return;

        applyTheme();

        initOcculus();

        mMediaPlayer = new MediaPlayerWrapper();
        mMediaPlayer.init(getContext());

        // The prepared callback can arrive after onPause, since downloads finish at any time, so
        // playback is paused again unless the fragment is resumed.
        mMediaPlayer.setOnPreparedListener(mp -> {
            mProgress.setVisibility(View.GONE);
            resumeOculus();
            if (!isResumed()) mp.pause();
        });

        // Player errors are only logged; the progress bar stays as it was.
        mMediaPlayer.getPlayer().setOnErrorListener((mp, what, extra) -> {
            Log.e(TAG, String.format("Player error, what=%d extra=%d", what, extra));
            return true;
        });

        // Video dimensions are forwarded to the renderer so its texture matches the decoded frame
        // size.
        mMediaPlayer.getPlayer().setOnVideoSizeChangedListener((mp, width, height) -> {
            if (mOculus != null) mOculus.onTextureResize(width, height);
        });

        // The module's video id is resolved to a Resource; loadVideo returns early if this gives
        // null.
        mVideo = DataProvider.getResource(module.video);
        loadVideo(mVideo);
    }

    @Override
    public void onResume() {
        super.onResume();
        if(mOculus != null) mOculus.onResume(getActivity());
        // Starts playback on every resume, including before prepare has completed.
        if(mMediaPlayer != null) mMediaPlayer.start();
    }

    @Override
    protected void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(mProgress);
        Theme.getInstance().apply(mFabContinue);
    }

    @Override
    public void onPause() {
        if(mOculus != null) mOculus.onPause(getActivity());

        if (null != mMediaPlayer) {
            try {
                // Pausing a player that has not been prepared can throw IllegalStateException,
                // which is ignored here.
                mMediaPlayer.pause();
            } catch (IllegalStateException ignored) {

            }
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if(mOculus != null) mOculus.onDestroy();
        if(mMediaPlayer != null) {
            try {
                mMediaPlayer.destroy();
            } catch(Exception ignored) {

            }
            // Clearing the field makes download callbacks that finish after the view is gone
            // return without touching the released player.
            mMediaPlayer = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(mOculus != null) mOculus.onOrientationChanged(getActivity());
    }

    private void initOcculus() {
        // Builds the renderer on mGlView; when its surface is ready, it is passed to the player,
        // and any exception from that call is ignored.
        mOculus = Oculus.with(getActivity())
                .displayMode(101)
                .interactiveMode(1)
                .asVideo(new Oculus.IOnSurfaceReadyCallback() {
                    @Override
                    public void onSurfaceReady(Surface surface) {
                        try { mMediaPlayer.setSurface(surface); } catch (Exception ignored) { }
                    }
                })
                .build(mGlView);
        mOculus.setAntiDistortionEnabled(true);
    }

    /**
     * Pausing and then resuming makes the renderer restart with the surface the prepared player is
     * now drawing to.
     */
    private void resumeOculus() {
        if(mOculus != null) {
            // Restart the renderer once the player is prepared
            mOculus.onPause(getActivity());
            mOculus.onResume(getActivity());
        }
    }

    private void loadVideo(Resource resource) {
        mProgress.setVisibility(View.VISIBLE);

        FragmentActivity activity = getActivity();

        // The progress bar is already visible at this point, so with a null resource it stays
        // shown and no video is loaded.
        if(resource == null) return;
        final String maximalResource = ResourceLoader.getBestAvailableResource(getActivity(), resource);
        final File maximalFile = ResourceLoader.getBestAvailableResourceFile(getActivity(), resource);

        // Load the video at a lowest definition, then replace it with the best available definition
        if(maximalFile == null || !maximalFile.exists()) {
            // Both downloads start at once, and each callback independently sets the data source
            // and prepares. Whichever finishes later replaces the source set by the earlier one.
            ResourceLoader.downloadFile(activity, ResourceLoader.getLowestAvailableResource(resource))
                    .setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    // Skips a failed download, and skips any download that completes after
                    // onDestroyView has released the player.
                    if(e != null || result == null || mMediaPlayer == null) return;
                    mMediaPlayer.setDataSource(result.getAbsolutePath());
                    mMediaPlayer.prepare();
                }
            });

            ResourceLoader.downloadFile(activity, maximalResource).setCallback(new FutureCallback<File>() {
                @Override
                public void onCompleted(Exception e, File result) {
                    if(e != null || result == null || mMediaPlayer == null) return;
                    mMediaPlayer.setDataSource(result.getAbsolutePath());
                    mMediaPlayer.prepare();
                }
            });
        } else {
            // When the best definition is already on disk, it is played directly with no download.
            if(mMediaPlayer == null) return;
            mMediaPlayer.setDataSource(maximalFile.getAbsolutePath());
            mMediaPlayer.prepare();
        }
    }

}
