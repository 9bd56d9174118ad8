/* Stand-in for the 3D library's renderer (see Scene): it holds the scene and the camera that looks at it. */
package games.explor.android.scene.ui;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.services.Scene;

public class ModelRenderer {

    private final Scene scene;
    private final Camera camera = new Camera();

    public ModelRenderer(Scene scene) {
        this.scene = scene;
    }

    public Scene getScene() {
        return scene;
    }

    public Camera getCamera() {
        return camera;
    }
}
