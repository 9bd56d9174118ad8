/*
 * Builds sprites from image files or from drawables, and both sources share one static bitmap
 * cache keyed by path or by "res:" plus the id. Sprites made from the same frames therefore share
 * bitmaps. update picks the current frame from the elapsed time. draw renders that frame with
 * position, rotation and scale applied around the anchor. The setters only store values, which
 * take effect at the next draw.
 */
package net.melvirix.android.jade.game.engine;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Frame by frame animation of bitmaps, drawn at a position, rotation, scale and alpha around its anchor.
 * Frames are decoded once (down-sampled by lastUsedSampleSize) and kept in a cache until clearCache.
 */
public class AnimatedSprite {

    private static final String TAG = AnimatedSprite.class.getSimpleName();
    private static final int DEFAULT_FPS = 24;

    /** Sample size the frames are decoded with: 2 and more saves memory */
    public static int lastUsedSampleSize = 1;

    /**
     * Every access is synchronized on the map itself. A cached bitmap is returned as it was first
     * decoded, whatever lastUsedSampleSize is now.
     */
    private static final Map<String, Bitmap> cache = new HashMap<>();

    private final Bitmap[] frames;
    public int frameWidth;
    public int frameHeight;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private int fps = DEFAULT_FPS;
    private int frameIndex;
    private float frameTimeMs;
    private float anchorX, anchorY;
    private float x, y;
    private float scaleX = 1, scaleY = 1;
    /** In radians */
    private float rotation;
    private boolean hidden;

    private AnimatedSprite(List<Bitmap> frames) {
        this.frames = frames.toArray(new Bitmap[0]);
        // The frame size is taken from the first frame.
        frameWidth = this.frames[0].getWidth();
        frameHeight = this.frames[0].getHeight();
    }

    /** @return the sprite of the image files that could be decoded, or null if none */
    public static AnimatedSprite fromFrames(String[] filePaths) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (String path : filePaths) {
            // Null paths are skipped, and files that fail to decode are logged and skipped, so the
            // sprite holds only the frames that loaded.
            if (path == null) continue;
            Bitmap bitmap;
            synchronized (cache) {
                bitmap = cache.get(path);
                if (bitmap == null) {
                    bitmap = BitmapFactory.decodeFile(path, decodeOptions());
                    // A failed decode is not cached, so the next call tries the file again.
                    if (bitmap != null) cache.put(path, bitmap);
                }
            }
            if (bitmap != null) {
                bitmaps.add(bitmap);
            } else {
                Log.e(TAG, "Cannot decode frame " + path);
            }
        }
        return bitmaps.isEmpty() ? null : new AnimatedSprite(bitmaps);
    }

    public static AnimatedSprite fromFrames(Resources res, int drawableId) {
        return fromFrames(res, new int[]{drawableId});
    }

    /** @return the sprite of the drawables, drawn at their size (1 pixel for a plain colour) */
    public static AnimatedSprite fromFrames(Resources res, int[] drawableIds) {
        List<Bitmap> bitmaps = new ArrayList<>();
        for (int id : drawableIds) {
            String key = "res:" + id;
            synchronized (cache) {
                Bitmap bitmap = cache.get(key);
                if (bitmap == null) {
                    bitmap = draw(ResourcesCompat.getDrawable(res, id, null));
                    cache.put(key, bitmap);
                }
                bitmaps.add(bitmap);
            }
        }
        return new AnimatedSprite(bitmaps);
    }

    private static BitmapFactory.Options decodeOptions() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = lastUsedSampleSize;
        return options;
    }

    private static Bitmap draw(Drawable drawable) {
        // The drawable is divided by the sample size as decoding does, with at least 1 pixel per
        // side. A 300x200 drawable at sample size 2 gives 150x100, and a plain colour, whose
        // intrinsic size is -1, gives 1x1.
        int width = Math.max(drawable.getIntrinsicWidth() / lastUsedSampleSize, 1);
        int height = Math.max(drawable.getIntrinsicHeight() / lastUsedSampleSize, 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static void clearCache() {
        synchronized (cache) {
            cache.clear();
        }
    }

    public float getScaledWidth() {
        return frameWidth * scaleX;
    }

    /** The point of the frame, in frame pixels, that is put at the position and turned around */
    public void setAnchor(float x, float y) {
        anchorX = x;
        anchorY = y;
    }

    public void setFPS(int fps) {
        this.fps = fps;
    }

    public void setFrameIndex(int index) {
        frameIndex = index % frames.length;
        // Moves the clock to the start of that frame so update carries on from it: frame 3 at 24
        // fps gives 125 ms.
        frameTimeMs = fps > 0 ? frameIndex * 1000f / fps : 0;
    }

    public void setAlpha(float alpha) {
        // Alpha is clamped to [0, 1] and mapped to 0-255, so 0.5 gives 128.
        paint.setAlpha(Math.round(Math.max(0, Math.min(alpha, 1)) * 255));
    }

    public void setScale(float sx, float sy) {
        scaleX = sx;
        scaleY = sy;
    }

    public void setPosition(float x, float y) {
        this.x = x;
        this.y = y;
    }

    /** @param rotation in radians */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void update(float deltaMs) {
        // With a single frame or an fps of zero or less, the current frame stays.
        if (fps <= 0 || frames.length < 2) return;
        frameTimeMs += deltaMs;
        // The number of frames elapsed since the start wraps around, so the animation loops. With
        // 10 frames at 24 fps, 500 ms gives 12 % 10 = frame 2.
        frameIndex = (int) (frameTimeMs * fps / 1000f) % frames.length;
    }

    public void draw(Canvas canvas) {
        if (hidden) return;
        canvas.save();
        canvas.translate(x, y);
        canvas.rotate((float) Math.toDegrees(rotation));
        canvas.scale(scaleX, scaleY);
        // After the translate, rotate and scale, drawing at minus the anchor puts the anchor on
        // the position. The anchor is also the centre of rotation and scale, measured in unscaled
        // frame pixels.
        canvas.drawBitmap(frames[frameIndex], -anchorX, -anchorY, paint);
        canvas.restore();
    }
}
