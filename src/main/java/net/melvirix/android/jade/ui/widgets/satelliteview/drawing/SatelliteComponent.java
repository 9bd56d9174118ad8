package net.melvirix.android.jade.ui.widgets.satelliteview.drawing;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * A satellite in the sky, where it is seen from here (degrees clockwise from north, degrees above the horizon),
 * drawn as a dot of its colour with its label.
 */
public class SatelliteComponent {

    private static final float RADIUS_DP = 6;
    private static final float TEXT_SIZE_DP = 12;

    private final String mLabel;
    private final float mAzimuth;
    private final float mElevation;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SatelliteComponent(String label, int color, float azimuth, float elevation) {
        mLabel = label;
        mAzimuth = azimuth;
        mElevation = elevation;
        mPaint.setColor(color);
    }

    public float getAzimuth() {
        return mAzimuth;
    }

    public float getElevation() {
        return mElevation;
    }

    /**
     * Draws the satellite centred on (x, y), its label on its right.
     */
    public void draw(Canvas canvas, float x, float y, float density) {
        float radius = RADIUS_DP * density;
        mPaint.setTextSize(TEXT_SIZE_DP * density);
        canvas.drawCircle(x, y, radius, mPaint);
        canvas.drawText(mLabel, x + 2 * radius, y + radius, mPaint);
    }
}
