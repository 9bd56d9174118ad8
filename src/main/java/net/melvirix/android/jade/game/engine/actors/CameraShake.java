package net.melvirix.android.jade.game.engine.actors;

/**
 * Screen shake: its position is an offset that oscillates and dies down, which the views move the scene by
 */
public class CameraShake extends Actor {

    /** Frame length the falloff is given for */
    private static final float FRAME_MS = 1000f / 60f;

    private float frequency;
    private float magnitude;
    private float falloff;
    private float timeMs;

    /**
     * @param frequency oscillations per second
     * @param magnitude largest offset, in scene pixels
     * @param falloff   part of the magnitude kept from one frame to the next
     */
    public void shake(float frequency, float magnitude, float falloff) {
        this.frequency = frequency;
        this.magnitude = magnitude;
        this.falloff = falloff;
    }

    @Override
    public void update(float deltaMs) {
        if (magnitude < 0.1f) {
            magnitude = 0;
            position.set(0, 0);
            return;
        }
        timeMs += deltaMs;
        double phase = 2 * Math.PI * frequency * timeMs / 1000f;
        position.set((float) (magnitude * Math.sin(phase)), (float) (magnitude * Math.cos(phase * 1.3)));
        magnitude *= (float) Math.pow(falloff, deltaMs / FRAME_MS);
    }
}
