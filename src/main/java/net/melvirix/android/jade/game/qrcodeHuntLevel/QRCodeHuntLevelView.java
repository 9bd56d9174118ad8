/*
 * Draws a QRCodeHuntLevelModel's actors onto the canvas. It scales the model's fixed 540x960 scene
 * uniformly to fit the view, centres it, and offsets it by the camera shake's position. Drawing
 * holds the model's monitor and draws in the list order that the model's update sorts.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import net.melvirix.android.jade.game.engine.actors.Actor;

/**
 * Draws the QR code hunt level
 */

public class QRCodeHuntLevelView extends View {

    private static final String TAG = QRCodeHuntLevelView.class.getSimpleName();

    /**
     * Stays null until setModel is called; onDraw draws nothing until then.
     */
    private QRCodeHuntLevelModel mModel;

    /** x & y offsets to center the scene on the canvas */
    private float currentOffsetX = 0;
    private float currentOffsetY = 0;

    /** Global scale to fit current render surface */
    private float currentScale;

    public QRCodeHuntLevelView(Context context) {
        this(context, null);
    }

    public QRCodeHuntLevelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public QRCodeHuntLevelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setModel(QRCodeHuntLevelModel model) {
        mModel = model;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mModel == null) return;

        // Holds the model's lock for the whole pass, so code that changes actors while holding the
        // same lock cannot run in the middle of a draw.
        synchronized (mModel) {
            super.onDraw(canvas);
            canvas.save();
            
            // Scale to fill canvas
            currentScale = Math.min(canvas.getWidth() / (float)QRCodeHuntLevelModel.WIDTH, canvas.getHeight() / (float)QRCodeHuntLevelModel.HEIGHT);

            // Offsets are in scene units, after scaling: a 1080x2400 canvas gives scale min(2,
            // 2.5) = 2, offsetX 0 and offsetY (1200 - 960) / 2 = 120.
            currentOffsetX = (canvas.getWidth() / currentScale - QRCodeHuntLevelModel.WIDTH) / 2f;
            currentOffsetY = (canvas.getHeight() / currentScale - QRCodeHuntLevelModel.HEIGHT) / 2f;
            canvas.scale(currentScale, currentScale);
            // Subtracting the shake position moves the whole scene against the camera's offset.
            canvas.translate(currentOffsetX - mModel.cameraShake.position.x, currentOffsetY - mModel.cameraShake.position.y);

            // Draw actors
            try {
                for (int i=0;i<mModel.actors.size();i++) {
                    Actor element = mModel.actors.get(i);
                    // Hidden actors are skipped here, and MarbleActor also checks hidden itself.
                    if (!element.hidden) {
                        element.draw(canvas);
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "Error drawing actors", e);
            }

            canvas.restore();
        }
    }

}
