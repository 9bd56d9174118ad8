/*
 * Stand-in for the maker's 3D model renderer library (games.explor.android.scene, not to be had): the scene that
 * holds the loaded objects and the background colour. It draws nothing.
 */
package games.explor.android.scene.services;

import android.content.Context;

import games.explor.android.scene.model.Object3DData;
import games.explor.android.scene.ui.ModelSurfaceView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Scene {

    /** Red, green, blue and alpha, from 0 to 1 */
    public float[] backgroundColor = {0f, 0f, 0f, 1f};

    private final ModelSurfaceView view;
    private final List<Object3DData> objects = new CopyOnWriteArrayList<>();

    public Scene(Context context, ModelSurfaceView view) {
        this.view = view;
    }

    public void addObject(Object3DData object) {
        objects.add(object);
        view.requestRender();
    }

    public List<Object3DData> getObjects() {
        return objects;
    }
}
