/*
 * Stand-in for the 3D library's touch controller (see Scene): a finger moving across the view turns the camera around
 * the scene's centre (sideways around the up axis, up and down around the side axis, each when allowed), two fingers
 * pinch to move it nearer or further and, when allowed, twist to roll it.
 */
package games.explor.android.scene.controller;

import android.view.MotionEvent;

import games.explor.android.scene.entities.Camera;
import games.explor.android.scene.ui.ModelRenderer;
import games.explor.android.scene.ui.ModelSurfaceView;

public class TouchController {

    /** Degrees the camera turns for a finger moving one pixel */
    private static final float DEGREES_PER_PIXEL = 0.25f;

    private final ModelSurfaceView view;
    private final ModelRenderer renderer;
    private boolean twoFingersRotation = true;
    private boolean xTranslation = true;
    private boolean yTranslation = true;

    private float lastX, lastY, lastSpan, lastAngle;

    public TouchController(ModelSurfaceView view, ModelRenderer renderer) {
        this.view = view;
        this.renderer = renderer;
    }

    public void allow2FingersRotation(boolean allow) {
        twoFingersRotation = allow;
    }

    public void allowXTranslation(boolean allow) {
        xTranslation = allow;
    }

    public void allowYTranslation(boolean allow) {
        yTranslation = allow;
    }

    public boolean onTouchEvent(MotionEvent event) {
        Camera camera = renderer.getCamera();
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY(), span = 0f, angle = 0f;
        if (event.getPointerCount() > 1) {
            float dx = event.getX(1) - x, dy = event.getY(1) - y;
            span = (float) Math.hypot(dx, dy);
            angle = (float) Math.toDegrees(Math.atan2(dy, dx));
        }
        if (action == MotionEvent.ACTION_MOVE) {
            if (event.getPointerCount() > 1) {
                if (lastSpan > 0f && span > 0f) {
                    camera.zoom(lastSpan / span);
                }
                if (twoFingersRotation) {
                    camera.rotate(angle - lastAngle, camera.xPos, camera.yPos, camera.zPos);
                }
            } else {
                if (xTranslation && x != lastX) {
                    camera.rotate(-(x - lastX) * DEGREES_PER_PIXEL, camera.xUp, camera.yUp, camera.zUp);
                }
                if (yTranslation && y != lastY) {
                    // the side axis: up x position
                    camera.rotate(-(y - lastY) * DEGREES_PER_PIXEL,
                            camera.yUp * camera.zPos - camera.zUp * camera.yPos,
                            camera.zUp * camera.xPos - camera.xUp * camera.zPos,
                            camera.xUp * camera.yPos - camera.yUp * camera.xPos);
                }
            }
            view.requestRender();
        }
        lastX = x;
        lastY = y;
        lastSpan = span;
        lastAngle = angle;
        return true;
    }
}
