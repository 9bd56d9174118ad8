/*
 * Stand-in for the maker's 360-degree viewer library (net.melvirix.android.oculus, not to be had), which shows a
 * picture or a video inside a sphere around the eye, with hotspots placed in it. It draws nothing. It keeps the
 * direction the eye looks in: in interactive mode 1 it follows the device's rotation vector sensor (without one, the
 * not-supported callback is told), in mode 2 a finger dragged across the view turns it. A tap on the view is picked
 * against the hotspots (the nearest one hit) and handed to the touch pick listener; each new direction of the eye is
 * picked the same way and handed to the eye pick listener, and the hotspot under the eye is focused. The camera update
 * is held for the screens' animations and changes no pick. Once the view is up, the picture provider is handed the
 * sphere's texture, or the video callback a surface.
 */
package net.melvirix.android.oculus;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.melvirix.android.oculus.models.OCHitEvent;
import net.melvirix.android.oculus.plugins.OCAbsPlugin;
import net.melvirix.android.oculus.texture.OCBitmapTexture;

public class Oculus {

    private static final int MODE_MOTION = 1;
    private static final int MODE_TOUCH = 2;

    /** The eye's vertical field of view, in degrees */
    private static final float FIELD_OF_VIEW = 90f;

    public interface IBitmapProvider {
        void onProvideBitmap(OCBitmapTexture.Callback callback);
    }

    public interface IImageLoadProvider {
        void onProvideBitmap(Uri uri, OCBitmapTexture.Callback callback);
    }

    public interface INotSupportCallback {
        void onNotSupport(int mode);
    }

    public interface IOnSurfaceReadyCallback {
        void onSurfaceReady(Surface surface);
    }

    public interface ITouchPickListener {
        void onHotspotHit(OCHitEvent event);
    }

    public interface IEyePickListener {
        void onHotspotHit(OCHitEvent event);
    }

    public static class Builder {

        private final Activity activity;
        private INotSupportCallback notSupportCallback;
        private int displayMode;
        private int interactiveMode = MODE_MOTION;
        private boolean eyePickEnabled;
        private IBitmapProvider bitmapProvider;
        private IOnSurfaceReadyCallback surfaceReadyCallback;

        private Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder ifNotSupport(INotSupportCallback callback) {
            notSupportCallback = callback;
            return this;
        }

        public Builder displayMode(int mode) {
            displayMode = mode;
            return this;
        }

        public Builder interactiveMode(int mode) {
            interactiveMode = mode;
            return this;
        }

        public Builder eyePickEnabled(boolean enabled) {
            eyePickEnabled = enabled;
            return this;
        }

        public Builder asBitmap(IBitmapProvider provider) {
            bitmapProvider = provider;
            return this;
        }

        public Builder asVideo(IOnSurfaceReadyCallback callback) {
            surfaceReadyCallback = callback;
            return this;
        }

        public Oculus build(View view) {
            return new Oculus(this, view);
        }
    }

    private final View view;
    private final SensorManager sensorManager;
    private final INotSupportCallback notSupportCallback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OCAbsPlugin> plugins = new CopyOnWriteArrayList<>();
    private final OCDirectorCamUpdate cameraUpdate = new OCDirectorCamUpdate();
    private final OCBitmapTexture texture = new OCBitmapTexture();
    private final int displayMode;
    private int interactiveMode;
    private boolean eyePickEnabled;
    private boolean antiDistortionEnabled;
    private boolean resumed;
    private float textureWidth;
    private float textureHeight;
    private Surface surface;
    private ITouchPickListener touchPickListener;
    private IEyePickListener eyePickListener;
    private OCAbsPlugin eyeHotspot;
    /** Where the eye looks, in degrees: to the left of straight ahead (-z), and above the horizon */
    private float yaw;
    private float pitch;

    private final SensorEventListener rotationListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            float[] rotation = new float[9];
            SensorManager.getRotationMatrixFromVector(rotation, event.values);
            // the device's back (its -z) in the world's east, north and up; the sphere's x is east, y up, -z north
            float east = -rotation[2];
            float north = -rotation[5];
            float up = Math.max(-1, Math.min(1, -rotation[8]));
            look((float) Math.toDegrees(Math.atan2(-east, north)), (float) Math.toDegrees(Math.asin(up)));
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private Oculus(final Builder builder, final View view) {
        this.view = view;
        sensorManager = (SensorManager) builder.activity.getSystemService(Context.SENSOR_SERVICE);
        notSupportCallback = builder.notSupportCallback;
        displayMode = builder.displayMode;
        interactiveMode = builder.interactiveMode;
        eyePickEnabled = builder.eyePickEnabled;

        final GestureDetector gestures = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (touchPickListener != null) {
                    touchPickListener.onHotspotHit(pick(direction(e.getX(), e.getY())));
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (interactiveMode == MODE_TOUCH) {
                    // the picture follows the finger
                    float degreesPerPixel = FIELD_OF_VIEW / Math.max(1, view.getHeight());
                    look(yaw - distanceX * degreesPerPixel, pitch - distanceY * degreesPerPixel);
                }
                return true;
            }
        });
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestures.onTouchEvent(event);
            }
        });

        if (builder.bitmapProvider != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    builder.bitmapProvider.onProvideBitmap(texture.callback);
                }
            });
        }
        if (builder.surfaceReadyCallback != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    surface = new Surface(new SurfaceTexture(0));
                    builder.surfaceReadyCallback.onSurfaceReady(surface);
                }
            });
        }
    }

    public static Builder with(Activity activity) {
        return new Builder(activity);
    }

    public void addPlugin(OCAbsPlugin plugin) {
        plugins.add(plugin);
    }

    public void removePlugin(OCAbsPlugin plugin) {
        plugins.remove(plugin);
        if (plugin == eyeHotspot) {
            eyeHotspot = null;
        }
    }

    public OCDirectorCamUpdate updateCamera() {
        return cameraUpdate;
    }

    public int getInteractiveMode() {
        return interactiveMode;
    }

    public void switchInteractiveMode(Activity activity, int mode) {
        sensorManager.unregisterListener(rotationListener);
        interactiveMode = mode;
        if (resumed) {
            startMotion();
        }
    }

    public void setEyePickEnable(boolean enabled) {
        eyePickEnabled = enabled;
    }

    public void setEyePickChangedListener(IEyePickListener listener) {
        eyePickListener = listener;
    }

    public void setTouchPickListener(ITouchPickListener listener) {
        touchPickListener = listener;
    }

    public void setAntiDistortionEnabled(boolean enabled) {
        antiDistortionEnabled = enabled;
    }

    public void onTextureResize(float width, float height) {
        textureWidth = width;
        textureHeight = height;
    }

    public void onResume(Activity activity) {
        resumed = true;
        startMotion();
    }

    public void onPause(Activity activity) {
        resumed = false;
        sensorManager.unregisterListener(rotationListener);
    }

    /** The view's size, which picks read each time, is all that turning the screen changes here */
    public void onOrientationChanged(Activity activity) {
    }

    public void onDestroy() {
        onPause(null);
        handler.removeCallbacksAndMessages(null);
        plugins.clear();
        if (surface != null) {
            surface.release();
        }
    }

    private void startMotion() {
        if (interactiveMode != MODE_MOTION) {
            return;
        }
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(rotationListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else if (notSupportCallback != null) {
            notSupportCallback.onNotSupport(interactiveMode);
        }
    }

    /** Turns the eye, then picks what it looks at */
    private void look(float newYaw, float newPitch) {
        yaw = newYaw;
        pitch = Math.max(-90, Math.min(90, newPitch));
        if (!eyePickEnabled) {
            return;
        }
        OCHitEvent event = pick(direction(view.getWidth() / 2f, view.getHeight() / 2f));
        if (event.getHotspot() != eyeHotspot) {
            if (eyeHotspot != null) {
                eyeHotspot.setFocused(false);
            }
            eyeHotspot = event.getHotspot();
            if (eyeHotspot != null) {
                eyeHotspot.setFocused(true);
            }
        }
        if (eyePickListener != null) {
            eyePickListener.onHotspotHit(event);
        }
    }

    /** The nearest hotspot along the unit direction dir from the eye */
    private OCHitEvent pick(float[] dir) {
        OCAbsPlugin nearest = null;
        float nearestDistance = Float.MAX_VALUE;
        for (OCAbsPlugin plugin : plugins) {
            float distance = plugin.hit(dir);
            if (distance >= 0 && distance < nearestDistance) {
                nearest = plugin;
                nearestDistance = distance;
            }
        }
        return new OCHitEvent(nearest, dir);
    }

    /** The unit direction from the eye through the point (x, y) of the view */
    private float[] direction(float x, float y) {
        double yawRadians = Math.toRadians(yaw);
        double pitchRadians = Math.toRadians(pitch);
        float sinYaw = (float) Math.sin(yawRadians);
        float cosYaw = (float) Math.cos(yawRadians);
        float sinPitch = (float) Math.sin(pitchRadians);
        float cosPitch = (float) Math.cos(pitchRadians);
        float[] forward = {-sinYaw * cosPitch, sinPitch, -cosYaw * cosPitch};
        float[] right = {cosYaw, 0, -sinYaw};
        float[] up = {sinYaw * sinPitch, cosPitch, cosYaw * sinPitch};
        float height = Math.max(1, view.getHeight());
        float tan = (float) Math.tan(Math.toRadians(FIELD_OF_VIEW / 2));
        float across = (2 * x / height - view.getWidth() / height) * tan;
        float upward = (1 - 2 * y / height) * tan;
        float[] dir = new float[3];
        float length = 0;
        for (int i = 0; i < 3; i++) {
            dir[i] = forward[i] + across * right[i] + upward * up[i];
            length += dir[i] * dir[i];
        }
        length = (float) Math.sqrt(length);
        for (int i = 0; i < 3; i++) {
            dir[i] /= length;
        }
        return dir;
    }
}
