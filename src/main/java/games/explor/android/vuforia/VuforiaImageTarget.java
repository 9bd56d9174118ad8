package games.explor.android.vuforia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;

/**
 * A target that shows an image, or nothing when it has no image (a target that is only recognised)
 */
public class VuforiaImageTarget extends VuforiaTarget {

    Bitmap image;

    /**
     * The image's GL texture, null until the renderer makes it
     */
    public Integer texture;

    public VuforiaImageTarget(String name, String path, Tuple3 position, Tuple3 rotation, float scale) throws IOException {
        super(name, position, rotation, scale);
        if (path != null) {
            image = BitmapFactory.decodeFile(path);
            if (image == null) {
                throw new IOException("Unable to read the image " + path);
            }
        }
    }

    @Override
    public void deinitialize() {
        texture = null;
        image = null;
    }
}
