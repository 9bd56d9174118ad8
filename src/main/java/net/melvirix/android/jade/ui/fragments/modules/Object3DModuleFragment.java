/*
 * Shows a scenario module as an interactive 3D model view. onViewCreated builds a Scene on the GL
 * surface view and wires a ModelRenderer and TouchController to it. It then applies the module's
 * background color, instruction text and theme, and starts fetching the model. downloadObject
 * resolves and downloads the model resource; on success loadModel extracts the archive, picks a
 * .obj, .stl or .dae file and hands it to Object3DBuilder. The builder's callback places, scales
 * and rotates each built object and adds it to the shared scene.
 */
package net.melvirix.android.jade.ui.fragments.modules;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.common.base.Strings;

import games.explor.android.scene.controller.TouchController;
import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.services.Scene;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.ui.ModelSurfaceView;

import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.models.modules.Object3D;
import net.melvirix.android.jade.models.modules.Object3DModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.ui.Theme;
import net.melvirix.android.jade.util.MarkdownUtils;
import net.melvirix.android.jade.util.ZipUtils;

/**
 * The view fields are filled in onViewCreated, but scene, renderer and touchHandler are set only
 * when a module is present.
 */
public class Object3DModuleFragment extends ModuleFragment<Object3DModule> implements View.OnClickListener {

    private static final String TAG = Object3DModuleFragment.class.getSimpleName();

    private ModelSurfaceView glView;
    private Scene scene;
    private ModelRenderer renderer;
    private TouchController touchHandler;
    private CardView instructionCard;
    private TextView tvInstruction;
    private TextView tvCredits;
    private FloatingActionButton mFabReset;
    private FloatingActionButton mFabContinue;

    /**
     * Packs the scenario and module identifiers into the fragment arguments under the keys
     * "scenario" and "module", so they are kept when the system re-creates the fragment.
     */
    public static ModuleFragment newInstance(String scenario, String module) {
        ModuleFragment fragment = new Object3DModuleFragment();
        Bundle args = new Bundle();
        args.putString("scenario", scenario);
        args.putString("module", module);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_object3d_module, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        glView = view.findViewById(R.id.glview);
        instructionCard = view.findViewById(R.id.instruction_card);
        tvInstruction = view.findViewById(R.id.instruction);
        tvCredits = view.findViewById(R.id.credits);

        mFabReset = view.findViewById(R.id.fab_reset);
        mFabContinue = view.findViewById(R.id.fab_continue);
        // Both buttons get their listener before the module check, so they respond even without a
        // module; reset then does nothing because renderer stays null.
        mFabReset.setOnClickListener(this);
        mFabContinue.setOnClickListener(this);

        // Without a module the view stays bare: no scene, renderer, touch handling, music,
        // instructions or model.
        if(module == null) return;

        scene = new Scene(getContext(), glView);
        if(!Strings.isNullOrEmpty(module.backgroundColor)) {
            try {
                // parseColor accepts forms like "#RRGGBB" and "#AARRGGBB" and throws on anything
                // else, which is caught below and leaves the scene's default background. For
                // example, "#80FF0000" gives r=1.0, g=0, b=0 and a=128/255≈0.50.
                int colorValue = Color.parseColor(module.backgroundColor);
                float r = Color.red(colorValue) / 255f;
                float g = Color.green(colorValue) / 255f;
                float b = Color.blue(colorValue) / 255f;
                float a = Color.alpha(colorValue) / 255f;
                // The color is stored as RGBA floats in the 0..1 range rather than as packed
                // 0..255 channels.
                scene.backgroundColor = new float[]{r,g,b,a};
            } catch(Exception e) {
                Log.e(TAG, "Error occurred parsing background color", e);
            }
        }
        renderer = new ModelRenderer(scene);
        glView.setRenderer(renderer);
        touchHandler = new TouchController(glView, renderer);
        // Two-finger rotation is turned off, and the module's rotateX and rotateY flags gate
        // translation along X and Y.
        touchHandler.allow2FingersRotation(false);
        touchHandler.allowXTranslation(module.rotateX);
        touchHandler.allowYTranslation(module.rotateY);
        // The lambda returns the controller's result, which tells Android whether the touch was
        // consumed.
        glView.setOnTouchListener((v, event) -> touchHandler.onTouchEvent(event));

        playMusic();

        // The instruction card is shown only for non-empty markdown; otherwise it is removed from
        // layout with GONE.
        if(!Strings.isNullOrEmpty(module.instruction)) {
            MarkdownUtils.applyMarkdown(tvInstruction, module.instruction);
            instructionCard.setVisibility(View.VISIBLE);
        } else {
            instructionCard.setVisibility(View.GONE);
        }

        // The theme is applied after the instruction text is set, so the text styling is not
        // overwritten.
        applyTheme();

        // Model loading is asynchronous and runs last, after the scene and renderer exist to
        // receive the objects.
        if(module.object != null) {
            downloadObject(module.object);
        }
    }

    @Override
    protected  void applyTheme() {
        super.applyTheme();
        Theme.getInstance().apply(instructionCard);
        Theme.getInstance().applyForCardviewText(tvInstruction);
        Theme.getInstance().apply(mFabContinue);
        Theme.getInstance().apply(mFabReset);
    }

    /**
     * Finds the best available variant of the model resource, downloads it, and calls loadModel
     * only when the download yields a result; a missing resource or a failure shows a long toast.
     */
    private void downloadObject(Object3D object) {
        String resourceName = ResourceLoader.getBestAvailableResource(getContext(), DataProvider.getResource(object.model));
        if(resourceName != null) {
            ResourceLoader.downloadFile(getContext(), resourceName).setCallback((e, result) -> {
                // The download can finish after the fragment is detached, when getContext()
                // returns null; the result is then dropped rather than touching a dead UI.
                if (getContext() == null) return;
                if (e != null) {
                    Log.e(TAG, "Error downloading model", e);
                    Toast.makeText(getContext(), "Error loading model : "+e.getMessage(), Toast.LENGTH_LONG).show();
                    return;
                }

                // A null result with no error is reported the same way as a missing resource.
                if (result != null) {
                    loadModel(object);
                } else {
                    Log.e(TAG, "Error loading model : resource not found");
                    Toast.makeText(getContext(), "Error loading model : resource not found", Toast.LENGTH_LONG).show();
                }
            });
        } else {
            Log.e(TAG, "Error loading model : resource not found");
            Toast.makeText(getContext(), "Error loading model : resource not found", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Turns the downloaded archive into a model file URI and starts building it; any exception
     * leaves modelPath null, so nothing is added to the scene.
     */
    public void loadModel(Object3D object) {
        URI modelPath = null;
        try {
            File bootstrapped = ResourceLoader.getBestAvailableResourceFile(getContext(), DataProvider.getResource(object.model));
            String objectFilename = bootstrapped.getName();

            // The folder name is the archive name without its extension, so "robot.zip" becomes
            // "robot"; a name with no dot makes substring throw, which the catch below reports.
            String basename = objectFilename.substring(0, objectFilename.lastIndexOf('.'));
            File unzipped = new File(ResourceLoader.getResourceFolder(getContext()) ,basename);
            // Since the existence check treats the folder as complete, extracting into a ".tmp"
            // sibling first keeps an interrupted extraction from ever appearing under the final
            // name.
            if(!unzipped.exists()) {
                // Uncompress model in tmp folder, then rename
                File unzippedTmp = new File(ResourceLoader.getResourceFolder(getContext()) ,basename+".tmp");
                ZipUtils.unzip(bootstrapped, unzippedTmp);
                unzippedTmp.renameTo(unzipped);
            }

            ZipUtils.unzip(new FileInputStream(bootstrapped), unzipped);
            // The first file with a matching extension, compared case-insensitively, wins;
            // File.listFiles guarantees no order, so an archive with several model files may yield
            // any of them.
            for(File child : unzipped.listFiles()) {
                if(child.getName().toLowerCase().endsWith(".obj") || child.getName().toLowerCase().endsWith(".stl") || child.getName().toLowerCase().endsWith(".dae")) {
                    modelPath = child.toURI();
                    break;
                }
            }
        } catch(Exception e) {
            Log.e(TAG, "Error loading model", e);
            Toast.makeText(getContext(), "Error loading model: "+e.getMessage(), Toast.LENGTH_LONG).show();
        }

        // Credits are shown only when a model file was found, and hidden when the object has none.
        if(modelPath != null) {
            if (!Strings.isNullOrEmpty(object.credits)) {
                tvCredits.setText(object.credits);
                tvCredits.setVisibility(View.VISIBLE);
            } else {
                tvCredits.setVisibility(View.GONE);
            }

            Object3DBuilder.loadV6AsyncParallel(modelPath, "object", new Object3DBuilder.Callback() {

                @Override
                public void onBuildComplete(List<Object3DData> list) {
                    for(Object3DData obj : list) {
                        obj.loadTexture();
                        // Objects without a position are centered at the origin.
                        float[] targetPosition = new float[] { 0,0,0 };
                        if(object.position != null) {
                            targetPosition = new float[] {object.position.x, object.position.y, object.position.z};
                        }
                        // The module's scale is multiplied by 5, so a scale of 0.4 passes 2.0 to
                        // centerAndScale.
                        obj.centerAndScale(object.scale * 5f, targetPosition);
                        if(object.rotation != null) {
                            obj.setRotation(new float[] { object.rotation.x, object.rotation.y, object.rotation.z});
                        }
                        // Every object in the built list goes into the one scene, so a multi-part
                        // model appears as several scene objects.
                        Object3DModuleFragment.this.scene.addObject(obj);
                    }
                }

                @Override
                public void onLoadError(Exception e) {
                    Log.e(TAG, "Error loading model", e);
                    Toast.makeText(Object3DModuleFragment.this.getContext(), "Error loading model: "+e.getMessage(), Toast.LENGTH_LONG).show();
                }

                // Progress and load-complete events are ignored; objects are added only once
                // building finishes.
                @Override
                public void onBuildProgress(int i) {
                }

                @Override
                public void onLoadComplete(List<Object3DData> list) {
                }
            });

        }
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.fab_reset) {
            resetCamera();
        } else if(view.getId() == R.id.fab_continue) {
            // Clears every pending callback and message on the shared handler, so nothing queued
            // for this module runs after moving to the next one.
            handler.removeCallbacksAndMessages(null);
            loadNextModule();
        }
    }

    /**
     * Cancels any running camera animation first so it cannot override the reset. It then puts the
     * camera at (0, 0, 6) looking toward -Z with +Y up, flags it as changed and asks for a new
     * frame.
     */
    private void resetCamera() {
        if(glView != null && renderer != null) {
            Camera camera = renderer.getCamera();
            camera.cancelAnimation();
            camera.xPos = 0f;
            camera.yPos = 0f;
            camera.zPos = 6f;
            camera.xView = 0f;
            camera.yView = 0f;
            camera.zView = -1f;
            camera.xUp = 0f;
            camera.yUp = 1f;
            camera.zUp = 0f;
            camera.setChanged(true);

            glView.requestRender();
        }
    }

}
