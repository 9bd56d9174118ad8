package net.melvirix.android.jade.camera;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A transparent view over the camera preview that draws graphics, such as the box of a detected code,
 * mapping preview frame coordinates to its own (scaled, and mirrored for the front camera).
 * Graphics may be added and removed from the detector's thread.
 */
public class GraphicOverlay<T extends GraphicOverlay.Graphic> extends View {

    /**
     * Something drawn over the preview.
     */
    public abstract static class Graphic {
        protected final GraphicOverlay<?> mOverlay;

        public Graphic(GraphicOverlay overlay) {
            mOverlay = overlay;
        }

        /** Draws the graphic; preview coordinates go through {@link #translateX} and {@link #translateY} */
        public abstract void draw(Canvas canvas);

        /** @return the preview frame's x in the overlay's coordinates */
        public float translateX(float x) {
            float scaled = x * mOverlay.mWidthScaleFactor;
            return mOverlay.mFacing == CameraSource.CAMERA_FACING_FRONT ? mOverlay.getWidth() - scaled : scaled;
        }

        /** @return the preview frame's y in the overlay's coordinates */
        public float translateY(float y) {
            return y * mOverlay.mHeightScaleFactor;
        }

        public void postInvalidate() {
            if (mOverlay != null) {
                mOverlay.postInvalidate();
            }
        }
    }

    private final Object mLock = new Object();
    private final Set<T> mGraphics = new LinkedHashSet<>();
    private int mPreviewWidth;
    private int mPreviewHeight;
    private int mFacing = CameraSource.CAMERA_FACING_BACK;
    private float mWidthScaleFactor = 1.0f;
    private float mHeightScaleFactor = 1.0f;

    public GraphicOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void add(T graphic) {
        synchronized (mLock) {
            mGraphics.add(graphic);
        }
        postInvalidate();
    }

    public void remove(T graphic) {
        synchronized (mLock) {
            mGraphics.remove(graphic);
        }
        postInvalidate();
    }

    public void clear() {
        synchronized (mLock) {
            mGraphics.clear();
        }
        postInvalidate();
    }

    /**
     * Size of the preview frames, as the screen shows them, and the camera's facing.
     */
    public void setCameraInfo(int previewWidth, int previewHeight, int facing) {
        synchronized (mLock) {
            mPreviewWidth = previewWidth;
            mPreviewHeight = previewHeight;
            mFacing = facing;
        }
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        synchronized (mLock) {
            if (mPreviewWidth > 0 && mPreviewHeight > 0) {
                mWidthScaleFactor = (float) getWidth() / mPreviewWidth;
                mHeightScaleFactor = (float) getHeight() / mPreviewHeight;
            }
            for (T graphic : mGraphics) {
                graphic.draw(canvas);
            }
        }
    }
}
