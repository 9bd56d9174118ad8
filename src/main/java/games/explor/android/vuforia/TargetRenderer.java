/*
 * Links each camera frame's tracking results to drawing on a GLSurfaceView. The camera thread
 * calls onVuforiaUpdate, which under this object's lock replaces the poses with the targets seen
 * in that frame. After the lock it plays or pauses videos and posts found and lost events to the
 * UI thread. The GL thread's onDrawFrame turns the same poses into model-view-projection matrices
 * under the lock and draws outside it. It makes textures lazily, since only that thread can make
 * them. Until setActive(true) nothing is tracked or drawn.
 */
package games.explor.android.vuforia;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import com.vuforia.State;
import com.vuforia.TrackableResult;
import com.vuforia.Vec3F;
import com.vuforia.Vuforia;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Follows the targets tracked in each camera frame: tells the target listener when one is found or lost, plays a
 * found video that autoplays and pauses a lost one. Draws what each tracked target shows: its image, its video with
 * the chroma key made transparent, or its 3D model, turned by its animations.
 */
public class TargetRenderer implements GLSurfaceView.Renderer {
    private static final String TAG = TargetRenderer.class.getSimpleName();

    /**
     * Shared by both programs: places each vertex by mvp and passes its texture coordinate on.
     */
    private static final String VERTEX_SHADER = "uniform mat4 mvp;\n attribute vec4 position;\n attribute vec2 uv;\n"
            + "varying vec2 vUv;\n void main() { gl_Position = mvp * position; vUv = uv; }";
    /**
     * Plain texturing; with the 1x1 white texture it gives flat white, as used for models.
     */
    private static final String IMAGE_SHADER = "precision mediump float;\n uniform sampler2D tex;\n varying vec2 vUv;\n"
            + "void main() { gl_FragColor = texture2D(tex, vUv); }";
    // a colour as close to the key as the threshold says (1 is the key itself) is transparent
    private static final String VIDEO_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n uniform samplerExternalOES tex;\n uniform vec3 key;\n uniform float threshold;\n"
            + "varying vec2 vUv;\n void main() { vec4 color = texture2D(tex, vUv);\n"
            + "if (1.0 - distance(color.rgb, key) / sqrt(3.0) > threshold) discard;\n gl_FragColor = color; }";
    /** A square two units across, and its texture coordinates */
    private static final float[] QUAD = {-1f, -1f, 0f, 1f, -1f, 0f, -1f, 1f, 0f, 1f, 1f, 0f};
    /**
     * UVs for the four corners of QUAD, in the same order, so GL_TRIANGLE_STRIP covers the square
     * with two triangles. v is 1 at the bottom corners (y = -1) because a bitmap's top row is
     * uploaded at v = 0.
     */
    private static final float[] QUAD_UV = {0f, 1f, 1f, 1f, 0f, 0f, 1f, 0f};

    private final Activity activity;
    private final VuforiaSession session;
    private final List<VuforiaTarget> targets;
    /**
     * Volatile because setTargetListener runs on another thread than the runnables that tell posts
     * and that read it.
     */
    private volatile TargetListener listener;
    /**
     * The key colour as RGB in 0..1 for the video shader; it stays (0, 0, 0) when no key is given.
     */
    private final float[] chromaKey = new float[3];
    private final float chromaKeyThreshold;
    /**
     * Guarded by this object's lock, like poses, foundTimes, width and height.
     */
    private boolean active;

    /** The pose of each tracked target, and when it was found */
    private final Map<VuforiaTarget, float[]> poses = new HashMap<>();
    /**
     * The start of the rotation animations' clock. An entry is only ever overwritten, when its
     * target is found again.
     */
    private final Map<VuforiaTarget, Long> foundTimes = new HashMap<>();

    private int width;
    private int height;
    private int imageProgram;
    private int videoProgram;
    /**
     * A 1x1 white texture. It stands in for an image not uploaded yet or an image target without
     * an image, and it colours models.
     */
    private int blankTexture;
    /**
     * The SurfaceTexture each video plays into, made on the GL thread by videoTexture.
     */
    private final Map<VuforiaVideoTarget, SurfaceTexture> videoTextures = new HashMap<>();

    public TargetRenderer(Activity activity, VuforiaSession session, List<VuforiaTarget> targets, TargetListener listener,
                          String chromaKey, float chromaKeyThreshold) {
        this.activity = activity;
        this.session = session;
        this.targets = targets;
        this.listener = listener;
        // no key, or a negative threshold: nothing is transparent
        this.chromaKeyThreshold = chromaKey != null && chromaKeyThreshold >= 0f ? chromaKeyThreshold : 2f;
        // Color.parseColor takes strings such as "#00ff00" and throws IllegalArgumentException on
        // a string it can't parse. Example: "#00ff00" gives the key (0, 1, 0). With the threshold
        // forced to 2, the shader's score, at most 1, never exceeds it.
        if (chromaKey != null) {
            int color = Color.parseColor(chromaKey);
            this.chromaKey[0] = Color.red(color) / 255f;
            this.chromaKey[1] = Color.green(color) / 255f;
            this.chromaKey[2] = Color.blue(color) / 255f;
        }
        session.setRenderer(this);
    }

    public void setTargetListener(TargetListener listener) {
        this.listener = listener;
    }

    /**
     * Written under the same lock under which onVuforiaUpdate and onDrawFrame read it. While it is
     * false both return at once, and poses are left as they were.
     */
    public synchronized void setActive(boolean active) {
        this.active = active;
    }

    public void pauseAll() {
        // Works on a snapshot of the target list, as the other loops over targets do.
        for (VuforiaTarget target : new ArrayList<>(targets)) {
            if (target instanceof VuforiaVideoTarget) {
                ((VuforiaVideoTarget) target).pause();
            }
        }
    }

    /**
     * Whether the tap at (x, y) on the view is on what the tracked target shows
     */
    public synchronized boolean isTapInsideTarget(VuforiaTarget target, float x, float y) {
        // No pose means the target isn't tracked in the latest frame; a zero size means the
        // surface hasn't been sized yet.
        float[] pose = poses.get(target);
        if (pose == null || width == 0 || height == 0) {
            return false;
        }
        float[] mvp = modelViewProjection(target, pose);
        // Projects the square's four corners to view pixels and tests the tap against their
        // bounding box. For a tilted target the box is larger than the square's outline.
        float left = Float.MAX_VALUE, right = -Float.MAX_VALUE, top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < QUAD.length; i += 3) {
            float[] corner = new float[4];
            Matrix.multiplyMV(corner, 0, mvp, 0, new float[]{QUAD[i], QUAD[i + 1], QUAD[i + 2], 1f}, 0);
            // From normalised coordinates to pixels. y is flipped because view y grows downward.
            // Example: with a width of 1080, a corner at x/w = 0.5 lands at (1.5 / 2) * 1080 =
            // 810.
            float screenX = (corner[0] / corner[3] + 1f) / 2f * width;
            float screenY = (1f - corner[1] / corner[3]) / 2f * height;
            left = Math.min(left, screenX);
            right = Math.max(right, screenX);
            top = Math.min(top, screenY);
            bottom = Math.max(bottom, screenY);
        }
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    /**
     * Takes the targets tracked in a camera frame
     */
    void onVuforiaUpdate(State state) {
        // Filled under the lock and acted on after it, so playback calls and posting don't hold
        // the lock that onDrawFrame needs.
        List<VuforiaTarget> found = new ArrayList<>();
        List<VuforiaTarget> lost = new ArrayList<>();
        synchronized (this) {
            if (!active) {
                return;
            }
            // The targets seen in this frame with their poses; it becomes the new poses.
            Map<VuforiaTarget, float[]> tracked = new HashMap<>();
            for (TrackableResult result : state.getTrackableResults()) {
                for (VuforiaTarget target : new ArrayList<>(targets)) {
                    // Matched by name, so every target with the recognised name gets the same
                    // pose.
                    if (target.name.equals(result.getTrackable().getName())) {
                        tracked.put(target, result.getPose());
                        // Only on the first frame of a track. The trackable's size is halved into
                        // positiveDimensions for scaling, and the animation clock restarts.
                        // Example: a 0.2 x 0.1 trackable gives half sizes of 0.1 and 0.05.
                        if (!poses.containsKey(target)) {
                            float[] size = result.getTrackable().getSize().getData();
                            target.positiveDimensions = new Vec3F(size[0] / 2f, size[1] / 2f, size[2] / 2f);
                            foundTimes.put(target, SystemClock.uptimeMillis());
                            found.add(target);
                        }
                    }
                }
            }
            // Tracked in the previous frame but not in this one.
            for (VuforiaTarget target : poses.keySet()) {
                if (!tracked.containsKey(target)) {
                    lost.add(target);
                }
            }
            // Replaced whole, so a target missing for a single frame is reported lost, then found
            // again with a new time.
            poses.clear();
            poses.putAll(tracked);
        }
        // A video plays before its found event is posted, and pauses before its lost event.
        for (VuforiaTarget target : found) {
            if (target instanceof VuforiaVideoTarget && ((VuforiaVideoTarget) target).autoplay) {
                ((VuforiaVideoTarget) target).play();
            }
            tell(target, true);
        }
        for (VuforiaTarget target : lost) {
            if (target instanceof VuforiaVideoTarget) {
                ((VuforiaVideoTarget) target).pause();
            }
            tell(target, false);
        }
    }

    /**
     * The listener is read when the runnable runs on the UI thread, so a listener set in between
     * gets the event; with none, the event is dropped.
     */
    private void tell(VuforiaTarget target, boolean found) {
        activity.runOnUiThread(() -> {
            TargetListener targetListener = listener;
            if (targetListener != null && found) {
                targetListener.onTargetStartTrack(target);
            } else if (targetListener != null) {
                targetListener.onTargetStopTrack(target);
            }
        });
    }

    /**
     * Projection, pose, then what the target shows: placed, turned by its rotation and animations, and scaled to
     * the target's size times its scale
     */
    private float[] modelViewProjection(VuforiaTarget target, float[] pose) {
        float[] model = new float[16];
        Matrix.setIdentityM(model, 0);
        if (target.position != null) {
            Matrix.translateM(model, 0, target.position.x, target.position.y, target.position.z);
        }
        if (target.rotation != null) {
            Matrix.rotateM(model, 0, target.rotation.x, 1f, 0f, 0f);
            Matrix.rotateM(model, 0, target.rotation.y, 0f, 1f, 0f);
            Matrix.rotateM(model, 0, target.rotation.z, 0f, 0f, 1f);
        }
        Long foundTime = foundTimes.get(target);
        // The seconds since the target was found, or 0 when it has no found time.
        float seconds = foundTime != null ? (SystemClock.uptimeMillis() - foundTime) / 1000f : 0f;
        for (TargetAnimation animation : target.animations) {
            if (TargetAnimation.ANIMATION_TYPE_ROTATION.equals(animation.type)) {
                // Example: a speed of 90 after 5 s gives 450 % 360 = 90 degrees.
                float angle = (animation.speed * seconds) % 360f;
                // The axis vector has a 1 only in the slot named by "x", "y" or "z".
                Matrix.rotateM(model, 0, angle, "x".equals(animation.axis) ? 1f : 0f,
                        "y".equals(animation.axis) ? 1f : 0f, "z".equals(animation.axis) ? 1f : 0f);
            }
        }
        float[] half = target.positiveDimensions.getData();
        // A model is scaled evenly by the larger half size. Its vertices span two units, so it
        // ends as wide as the target's longer side times scale. A flat square takes the half width
        // and half height separately, so it covers the target exactly. Example: half sizes of 0.1
        // and 0.05 with scale 1 give a 0.2 x 0.1 square.
        float size = target.scale * Math.max(half[0], half[1]);
        if (target instanceof VuforiaObjectTarget) {
            Matrix.scaleM(model, 0, size, size, size);
        } else {
            Matrix.scaleM(model, 0, target.scale * half[0], target.scale * half[1], 1f);
        }
        float[] modelView = new float[16];
        float[] mvp = new float[16];
        // The model transform applies first, then the pose into camera space, then the projection.
        Matrix.multiplyMM(modelView, 0, pose, 0, model, 0);
        Matrix.multiplyMM(mvp, 0, session.getProjectionMatrix(), 0, modelView, 0);
        return mvp;
    }

    @Override
    public void onSurfaceCreated(GL10 unused, EGLConfig config) {
        // The clear alpha is 0 when Vuforia.requiresAlpha() is true, otherwise opaque.
        GLES20.glClearColor(0f, 0f, 0f, Vuforia.requiresAlpha() ? 0f : 1f);
        imageProgram = program(IMAGE_SHADER);
        videoProgram = program(VIDEO_SHADER);
        Bitmap white = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        blankTexture = texture(GLES20.GL_TEXTURE_2D, white);
        // a new GL context: the textures are made again
        videoTextures.clear();
        // A texture id of -1 and a null texture are the markers videoTexture and onDrawFrame read
        // to make the textures again on the new context.
        for (VuforiaTarget target : new ArrayList<>(targets)) {
            if (target instanceof VuforiaImageTarget) {
                ((VuforiaImageTarget) target).texture = null;
            } else if (target instanceof VuforiaVideoTarget) {
                ((VuforiaVideoTarget) target).playbackTextureID[0] = -1;
            }
        }
    }

    @Override
    public synchronized void onSurfaceChanged(GL10 unused, int width, int height) {
        // Stored under the lock for isTapInsideTarget, which runs on another thread.
        this.width = width;
        this.height = height;
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 unused) {
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
        // Matrices are computed under the lock and GL calls are made outside it, so the camera
        // thread waits only for the matrix math.
        Map<VuforiaTarget, float[]> mvps = new HashMap<>();
        synchronized (this) {
            // The buffers are already cleared, so an inactive renderer shows an empty frame.
            if (!active) {
                return;
            }
            for (Map.Entry<VuforiaTarget, float[]> entry : poses.entrySet()) {
                mvps.put(entry.getKey(), modelViewProjection(entry.getKey(), entry.getValue()));
            }
        }
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        for (Map.Entry<VuforiaTarget, float[]> entry : mvps.entrySet()) {
            VuforiaTarget target = entry.getKey();
            if (target instanceof VuforiaImageTarget) {
                VuforiaImageTarget image = (VuforiaImageTarget) target;
                // The bitmap is uploaded on the first frame that draws the target after it is made
                // or after the context is recreated.
                if (image.texture == null && image.image != null) {
                    image.texture = texture(GLES20.GL_TEXTURE_2D, image.image);
                }
                // Falls back to white when there is no uploaded texture.
                draw(imageProgram, GLES20.GL_TEXTURE_2D, image.texture != null ? image.texture : blankTexture,
                        entry.getValue(), QUAD, true, GLES20.GL_TRIANGLE_STRIP);
            } else if (target instanceof VuforiaVideoTarget) {
                draw(videoProgram, GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTexture((VuforiaVideoTarget) target),
                        entry.getValue(), QUAD, true, GLES20.GL_TRIANGLE_STRIP);
            } else if (target instanceof VuforiaObjectTarget && ((VuforiaObjectTarget) target).vertices != null) {
                // Models have no texture coordinates, and the white texture makes them plain
                // white.
                draw(imageProgram, GLES20.GL_TEXTURE_2D, blankTexture, entry.getValue(),
                        ((VuforiaObjectTarget) target).vertices, false, GLES20.GL_TRIANGLES);
            }
        }
    }

    /**
     * The video's texture, made with the surface it plays into, and its latest picture
     */
    private int videoTexture(VuforiaVideoTarget target) {
        // -1 means no texture on this context. The external texture, its SurfaceTexture and the
        // Surface the video renders into are then made together, on the GL thread.
        if (target.playbackTextureID[0] == -1) {
            target.playbackTextureID[0] = texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, null);
            SurfaceTexture surfaceTexture = new SurfaceTexture(target.playbackTextureID[0]);
            videoTextures.put(target, surfaceTexture);
            target.setSurface(new Surface(surfaceTexture));
        }
        SurfaceTexture surfaceTexture = videoTextures.get(target);
        if (surfaceTexture != null) {
            // Latches the newest decoded video frame into the texture, on the GL thread that owns
            // the context.
            surfaceTexture.updateTexImage();
        }
        return target.playbackTextureID[0];
    }

    /**
     * Sets the program, texture unit 0 and uniforms, then draws vertices.length / 3 vertices: 4
     * for the square as a strip, or three for each triangle of a model.
     */
    private void draw(int program, int textureType, int texture, float[] mvp, float[] vertices, boolean withUv, int mode) {
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(textureType, texture);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "tex"), 0);
        GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "mvp"), 1, false, mvp, 0);
        if (program == videoProgram) {
            // Example: with key (0, 1, 0) and threshold 0.85, a pixel is discarded when its colour
            // lies less than 0.15 * sqrt(3), about 0.26, from pure green.
            GLES20.glUniform3fv(GLES20.glGetUniformLocation(program, "key"), 1, chromaKey, 0);
            GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "threshold"), chromaKeyThreshold);
        }
        int position = GLES20.glGetAttribLocation(program, "position");
        // Vertices are copied into a new direct buffer on every draw.
        GLES20.glVertexAttribPointer(position, 3, GLES20.GL_FLOAT, false, 0, buffer(vertices));
        GLES20.glEnableVertexAttribArray(position);
        int uv = GLES20.glGetAttribLocation(program, "uv");
        if (withUv) {
            GLES20.glVertexAttribPointer(uv, 2, GLES20.GL_FLOAT, false, 0, buffer(QUAD_UV));
            GLES20.glEnableVertexAttribArray(uv);
        } else {
            // With the array disabled, uv takes its constant value, so the shader samples a single
            // texel.
            GLES20.glDisableVertexAttribArray(uv);
        }
        GLES20.glDrawArrays(mode, 0, vertices.length / 3);
    }

    private static FloatBuffer buffer(float[] values) {
        // Direct and in native byte order, as GL reads client arrays; 4 bytes per float.
        FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        // Rewound so GL reads from the first value.
        buffer.put(values).position(0);
        return buffer;
    }

    /**
     * A new texture of this type, with this picture when there is one
     */
    private static int texture(int type, Bitmap bitmap) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        GLES20.glBindTexture(type, ids[0]);
        // No mipmaps are made, so the minifying filter is plain linear.
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(type, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Null for a video texture, whose pictures come from its SurfaceTexture.
        if (bitmap != null) {
            GLUtils.texImage2D(type, 0, bitmap, 0);
        }
        return ids[0];
    }

    private static int program(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, shader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, shader(GLES20.GL_FRAGMENT_SHADER, fragmentShader));
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        // A failed link is logged, and the program id is returned anyway.
        if (linked[0] == 0) {
            Log.e(TAG, "Unable to link the shaders: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    private static int shader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
