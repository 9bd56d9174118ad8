package games.explor.android.vuforia;

import android.util.Log;

import games.explor.android.scene.model.Object3DBuilder;
import games.explor.android.scene.model.Object3DData;

import java.net.URI;
import java.util.List;

/**
 * A target that shows a 3D model, loaded in the background and centred on the target
 */
public class VuforiaObjectTarget extends VuforiaTarget {
    private static final String TAG = VuforiaObjectTarget.class.getSimpleName();

    /**
     * The model's triangles, three floats a vertex, two units across; null until loaded
     */
    volatile float[] vertices;

    public VuforiaObjectTarget(String name, URI modelUri, Tuple3 position, Tuple3 rotation, float scale) {
        super(name, position, rotation, scale);
        Object3DBuilder.loadV6AsyncParallel(modelUri, name, new Object3DBuilder.Callback() {
            @Override
            public void onLoadComplete(List<Object3DData> datas) {
            }

            @Override
            public void onBuildComplete(List<Object3DData> datas) {
                if (!datas.isEmpty()) {
                    vertices = datas.get(0).centerAndScale(2f, new float[3]).getVertices();
                }
            }

            @Override
            public void onLoadError(Exception ex) {
                Log.e(TAG, "Unable to load the model of " + name, ex);
            }

            @Override
            public void onBuildProgress(int progress) {
            }
        });
    }

    /**
     * Keeps the model, plain memory that the GL views do not own: the view deinitializes its targets on each pause,
     * and the model shows again on resume; it goes with its target
     */
    @Override
    public void deinitialize() {
    }
}
