package net.melvirix.android.jade.camera;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * The tag of a photo module (a frame or sticker picture) over the live preview: in the bottom corner of
 * the screen as it is held, at the tag's scale of the picture, where the taken picture will have it.
 */
public class PhotoTagGraphic extends GraphicOverlay.Graphic {

    private volatile Bitmap mBitmap;
    private volatile boolean mReversed;
    private volatile float mScale = 1.0f;
    private volatile int mRotation;

    public PhotoTagGraphic(GraphicOverlay<PhotoTagGraphic> overlay) {
        super(overlay);
    }

    /** @param bitmap the tag, null to draw nothing */
    public void updateBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        postInvalidate();
    }

    /** @param reversed whether to mirror the tag, as the front camera's preview is */
    public void updateReversed(boolean reversed) {
        mReversed = reversed;
        postInvalidate();
    }

    /** @param scale the tag's height (its width when wider than high) as a part of the screen's */
    public void updateScale(float scale) {
        mScale = scale;
        postInvalidate();
    }

    /** @param screenOrientation how the device is held: 0, 90, 180 or 270 degrees */
    public void updateRotation(int screenOrientation) {
        mRotation = screenOrientation;
        postInvalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap bitmap = mBitmap;
        if (bitmap == null || bitmap.isRecycled()) {
            return;
        }
        int rotation = Math.max(mRotation, 0);
        float width = mOverlay.getWidth();
        float height = mOverlay.getHeight();
        if (rotation == 90 || rotation == 270) {
            width = mOverlay.getHeight();
            height = mOverlay.getWidth();
        }

        float tagWidth;
        float tagHeight;
        if (bitmap.getHeight() >= bitmap.getWidth()) {
            tagHeight = Math.min(height * mScale, width * bitmap.getHeight() / bitmap.getWidth());
            tagWidth = tagHeight * bitmap.getWidth() / bitmap.getHeight();
        } else {
            tagWidth = Math.min(width * mScale, height * bitmap.getWidth() / bitmap.getHeight());
            tagHeight = tagWidth * bitmap.getHeight() / bitmap.getWidth();
        }

        canvas.save();
        if (mReversed) {
            canvas.scale(-1, 1, mOverlay.getWidth() / 2f, 0);
        }
        // Bottom left corner of the screen as it is held, the tag's top left corner rotated around it
        if (rotation == 90) {
            canvas.translate(tagHeight, 0);
        } else if (rotation == 180) {
            canvas.translate(width, tagHeight);
        } else if (rotation == 270) {
            canvas.translate(height - tagHeight, width);
        } else {
            canvas.translate(0, height - tagHeight);
        }
        canvas.rotate(rotation);
        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, tagWidth, tagHeight), null);
        canvas.restore();
    }
}
