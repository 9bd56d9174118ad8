package games.explor.android.vuforia.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;

/**
 * The GL surface that shows the camera picture and what the tracked targets show
 */
public class VuforiaGLView extends GLSurfaceView {

    public VuforiaGLView(Context context) {
        super(context);
    }

    /**
     * OpenGL ES 2 with 8-bit colours, an alpha channel when translucent, and these depth and stencil sizes
     */
    public void init(boolean translucent, int depth, int stencil) {
        if (translucent) {
            getHolder().setFormat(PixelFormat.TRANSLUCENT);
        }
        setEGLContextClientVersion(2);
        setEGLConfigChooser(8, 8, 8, translucent ? 8 : 0, depth, stencil);
    }
}
