package net.melvirix.android.jade.ui.widgets.satelliteview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;

import net.melvirix.android.jade.ui.widgets.satelliteview.drawing.SatelliteComponent;
import net.melvirix.android.jade.ui.widgets.satelliteview.math.Matrix4;

/**
 * Draws the satellites where they are seen through the back camera, from the device's rotation: the camera looks
 * along the device's -z, the field of view spans the view's longer side. The projection is a perspective one, as
 * the camera's, or else keeps angles from the centre in proportion.
 */
public class OverlayView extends View {

    private Matrix4 mRotation = new Matrix4();
    private ArrayList<SatelliteComponent> mSatellites = new ArrayList<>();
    private boolean mPerspectiveProjection;
    private float mFOV;

    public OverlayView(Context context) {
        super(context);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPerspectiveProjection(boolean perspectiveProjection) {
        mPerspectiveProjection = perspectiveProjection;
        invalidate();
    }

    /**
     * @param fov field of view across the view's longer side, in degrees
     */
    public void setFOV(float fov) {
        mFOV = fov;
        invalidate();
    }

    public void rotateView(Matrix4 rotation) {
        mRotation = rotation;
        invalidate();
    }

    public void setSatellites(ArrayList<SatelliteComponent> satellites) {
        mSatellites = satellites;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float halfSize = Math.max(getWidth(), getHeight()) / 2f;
        double halfFOV = Math.toRadians(mFOV / 2);
        for (SatelliteComponent satellite : mSatellites) {
            double azimuth = Math.toRadians(satellite.getAzimuth());
            double elevation = Math.toRadians(satellite.getElevation());
            float[] d = mRotation.toDevice((float) (Math.cos(elevation) * Math.sin(azimuth)),
                    (float) (Math.cos(elevation) * Math.cos(azimuth)), (float) Math.sin(elevation));
            if (d[2] >= 0) {
                continue; // behind the camera
            }
            double scale;
            if (mPerspectiveProjection) {
                scale = halfSize / Math.tan(halfFOV) / -d[2];
            } else {
                double sideways = Math.hypot(d[0], d[1]);
                scale = sideways == 0 ? 0 : Math.acos(-d[2]) / halfFOV * halfSize / sideways;
            }
            satellite.draw(canvas, (float) (getWidth() / 2f + d[0] * scale), (float) (getHeight() / 2f - d[1] * scale),
                    getResources().getDisplayMetrics().density);
        }
    }
}
