/*
 * Stand-in for the Mapbox Maps SDK's MapView, whose renderer (libmapbox-gl) is built for Android ABIs only.
 * A plain view that draws nothing: it holds the MapboxMap, hands it to getMapAsync's callback on the main looper
 * and turns a tap into a map click. The lifecycle calls have no renderer to start or stop; after onDestroy no
 * callback is called.
 */
package com.mapbox.mapboxsdk.maps;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class MapView extends FrameLayout {

    private final MapboxMap mapboxMap;
    private boolean destroyed;
    private float downX;
    private float downY;

    public MapView(@NonNull Context context) {
        this(context, null);
    }

    public MapView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mapboxMap = new MapboxMap(this);
    }

    public void getMapAsync(final @NonNull OnMapReadyCallback callback) {
        mapboxMap.post(() -> {
            if (!destroyed) {
                callback.onMapReady(mapboxMap);
            }
        });
    }

    public void onCreate(@Nullable Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    /**
     * Saves nothing; Mapbox keeps the camera state here.
     */
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    public void onDestroy() {
        destroyed = true;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP && !destroyed
                && Math.hypot(event.getX() - downX, event.getY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            mapboxMap.onTap(new PointF(event.getX(), event.getY()));
        }
        // Consumes every touch but moves no camera, unlike Mapbox's pan and zoom gestures.
        return true;
    }
}
