package net.melvirix.android.jade.map;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import java.util.Locale;

/**
 * Scale bar of the map: the longest round distance (1, 2 or 5 times a power of ten metres) that fits in the view's
 * width at the map's zoom and latitude, drawn as a bar with its length.
 */
public class MapScaleView extends View {

    /** Metres across the world at the equator. */
    private static final double EARTH_CIRCUMFERENCE = 40075016.686;
    /** Map tile size in dp. */
    private static final int TILE_SIZE = 512;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float barWidth;
    private String label = "";

    public MapScaleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        barPaint.setColor(Color.DKGRAY);
        barPaint.setStrokeWidth(2 * density);
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextSize(12 * density);
    }

    public void update(float zoom, double latitude) {
        double metresPerPixel = EARTH_CIRCUMFERENCE * Math.cos(Math.toRadians(latitude))
                / (TILE_SIZE * Math.pow(2, zoom) * getResources().getDisplayMetrics().density);
        double maxMetres = Math.max(getWidth(), 1) * metresPerPixel;
        double metres = Math.pow(10, Math.floor(Math.log10(maxMetres)));
        if (5 * metres <= maxMetres) {
            metres *= 5;
        } else if (2 * metres <= maxMetres) {
            metres *= 2;
        }
        barWidth = (float) (metres / metresPerPixel);
        label = metres >= 1000 ? String.format(Locale.US, "%d km", Math.round(metres / 1000))
                : String.format(Locale.US, "%d m", Math.round(metres));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float bottom = getHeight() - barPaint.getStrokeWidth();
        canvas.drawLine(0, bottom, barWidth, bottom, barPaint);
        canvas.drawText(label, 0, bottom - barPaint.getStrokeWidth() - textPaint.descent(), textPaint);
    }
}
