/*
 * Runs the tilt-marble level: it builds the camera shake, arena and marble actors, moves the
 * marble by the tilt vector each tick and keeps it inside a circular zone. Touching the zone edge
 * while PLAYING costs points at most once per PENALTY_INTERVAL. Score, state and sound events go
 * out through the EventBus, and floating score texts are tracked in effects so that reset() can
 * remove them. The constructor must run createActors() before reset(), and update(dt) drives
 * tweens, then actors, then the marble, then a re-sort for the view to draw.
 */
package net.melvirix.android.jade.game.qrcodeHuntLevel;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;

import com.google.common.base.Strings;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.melvirix.android.jade.R;
import net.melvirix.android.jade.game.engine.ActorTween;
import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.Interpolator;
import net.melvirix.android.jade.game.engine.TweenManager;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.engine.actors.CameraShake;
import net.melvirix.android.jade.game.engine.actors.TextActor;
import net.melvirix.android.jade.models.modules.QRCodeHuntLevelModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;

/**
 * Holds level logic
 */

public class QRCodeHuntLevelModel {
    private static final String TAG = QRCodeHuntLevelModel.class.getSimpleName();

    /** Marble displacement per ms and per unit of tilt */
    private static final float MARBLE_VELOCITY_SCALE = 0.1f;
    /**
     * Fallbacks for when no module is given, as fractions of ARENA_SIZE: 0.1 gives a 40 px marble
     * radius and 0.4 gives a 160 px zone radius.
     */
    private static final float MARBLE_DEFAULT_RADIUS = 0.1f;
    private static final float ARENA_DEFAULT_NAVZONE_RADIUS = 0.4f;
    /**
     * Arena diameter in scene pixels; all radius fractions are multiplied by this value.
     */
    private static final int ARENA_SIZE = 400;
    private static final int ARENA_BOTTOM_MARGIN = 25;

    private static final float POINT_TEXT_ANIMATION_TIME = 1.6f;

    private static final long PENALTY_INTERVAL = 1000;  // Penalty applied every N ms

    private static final int PENALTY_DEFAULT = 1;

    private static final int VIBRATION_SMALL = 40;

    /** Camera shake values */
    private static final float SHAKE_FREQUENCY = 33;
    private static final float SHAKE_MAGNITUDE = 40;
    private static final float SHAKE_FALLOFF = 0.9f;

    /** Text color */
    private static final int POINT_PLUS_TEXT_RGB = 0xFF4DAB1F;
    private static final int POINT_MINUS_TEXT_RGB = 0xFFD61E1E;

    /** Normal dimensions */
    public static final int WIDTH= 540;
    public static final int HEIGHT = 960;

    /** Actors in scene */
    public List<Actor> actors;

    /** Actors to remove when finished */
    private List<Actor> effects;

    /** Game logic */
    public enum State {INSTRUCTIONS, WAITING, PLAYING, GAME_OVER};
    /**
     * Set to WAITING by reset(); border penalties apply only in PLAYING.
     */
    private State state;

    /** Current tilt values */
    public Vector2D tilt;

    /** Arena */
    private ArenaActor arena;
    private MarbleActor marble;

    /** Ask level reset */
    private boolean didReset;

    /** Game score */
    private int score;

    /** Used to set time between penalties */
    private long penaltyTimer;

    /** Context */
    private Context context;
    private QRCodeHuntLevelModule module;
    
    /** Vibration */
    private final Vibrator vibrator;

    /** Animation effects */
    private TweenManager tweenManager;

    /** Event broadcasting system */
    private EventBus eventBus;

    /**
     * Also listed in actors so it updates every tick; the view subtracts its position from the
     * canvas translation to shake the whole scene.
     */
    public CameraShake cameraShake;

    /** Points deducted when the marble touches the arena border */
    private int penalty = PENALTY_DEFAULT;

    /**
     * Constructor
     * @param context the application context
     */
    public QRCodeHuntLevelModel(Context context, QRCodeHuntLevelModule module) {
        this.context = context;
        this.module = module;
        this.tilt = Vector2D.get(0,0);
        this.actors = new ArrayList<Actor>();
        this.effects = new ArrayList<Actor>();
        this.eventBus = EventBus.getInstance();
        // shake() uses this on every penalty and every addPoints call.
        this.vibrator = ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE));
        this.tweenManager = new TweenManager();

        // With a module, its penalty replaces the default; updateMarble always takes the absolute
        // value.
        if (module != null) {
            this.penalty = module.penalty;
        }

        // Create game elements
        createActors();

        // Initialize
        reset();
    }

    /**
     * Creates actors
     */
    public void createActors() {
        // Camera shake
        cameraShake = new CameraShake();
        actors.add(cameraShake);

        // Arena
        AnimatedSprite spriteArena = null;
        // Any failure while loading the module's background is logged, and the spriteArena == null
        // check below then uses the bundled drawable.
        if (this.module != null && !Strings.isNullOrEmpty(this.module.levelBackground)) {
            try {
                var group = DataProvider.getResource(this.module.levelBackground);
                String key = ResourceLoader.getBestAvailableResource(context, group);
                File f = ResourceLoader.downloadFileSync(context, key);
                if (f != null) {
                    spriteArena = AnimatedSprite.fromFrames(new String[]{f.getAbsolutePath()});
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error loading arena", t);
            }
        }
        if (spriteArena == null) {
            spriteArena = AnimatedSprite.fromFrames(context.getResources(), new int[] {R.drawable.qrcodehunt_level_background});
        }

        // Navzone radius
        float arenaRadius = ARENA_DEFAULT_NAVZONE_RADIUS;
        // With a module present, its navZoneRadius is used as given, with no fallback for zero.
        if (this.module != null ) {
            arenaRadius = this.module.navZoneRadius;
        }

        arena = new ArenaActor(spriteArena);
        // Scales the sprite to ARENA_SIZE wide, for example 400 / 800 = 0.5 for an 800 px sprite.
        arena.scale = (float)ARENA_SIZE / spriteArena.getScaledWidth();
        arena.radius = arenaRadius;
        // Centre (270, 735), so the arena's lower edge sits at 935, which is 25 px above the 960
        // bottom.
        arena.position.set(WIDTH/2f, HEIGHT-ARENA_SIZE/2f - ARENA_BOTTOM_MARGIN);
        arena.zIndex = 18;
        actors.add(arena);

        //Marble
        AnimatedSprite marbleSprite = null;
        if (this.module != null && !Strings.isNullOrEmpty(this.module.marble)) {
            try {
                var group = DataProvider.getResource(this.module.marble);
                String key = ResourceLoader.getBestAvailableResource(context, group);
                if (key != null) {
                    File marbleFile = ResourceLoader.downloadFileSync(context, key);
                    if (marbleFile != null) {
                        marbleSprite = AnimatedSprite.fromFrames(new String[]{marbleFile.getAbsolutePath()});
                    }
                }
            } catch (Throwable t) {
                Log.e(TAG, "Error loading marble", t);
            }
        }
        if (marbleSprite == null) {
            marbleSprite = AnimatedSprite.fromFrames(context.getResources(), new int[]{R.drawable.qrcodehunt_level_marble});
        }
        float marbleRadius = MARBLE_DEFAULT_RADIUS;
        if (this.module != null) {
            marbleRadius = this.module.marbleRadius;
        }
        marble = new MarbleActor(marbleSprite);
        marble.radius = marbleRadius;
        // Sets the sprite width to the marble diameter: radius 0.1 gives 0.1*400*2 = 80 px, so a
        // 160 px sprite gets scale 0.5.
        marble.scale = (marbleRadius*ARENA_SIZE*2f) / marbleSprite.getScaledWidth();
        // The marble starts at the arena centre.
        marble.position.set(arena.position);
        marble.zIndex = 20;
        actors.add(marble);
    }

    /**
     * Resets level state
     */
    public void reset() {
        // Tweens are cleared first, so pending text fades never fire onFinish; the loop below
        // removes their actors directly.
        tweenManager.removeAll();
        
        // Game state
        setState(State.WAITING);

        // Remove effects
        for (int i=effects.size()-1; i>=0; i--) {
            // Walks backwards because each removal shrinks the effects list.
            Actor effect = effects.get(i);
            actors.remove(effect);
            effects.remove(effect);
        }

        penaltyTimer = 0;

        // Init score
        score = 0;
        // Sends event 1 with 0, the same event id newScore uses to send the score.
        eventBus.sendEvent(1, 0);

        // Interrupt game loop
        didReset = true;
    }

    /**
     * Floats "+N" at screen centre at scale 8, raises the score, and gives a 40 ms vibration with
     * a camera shake.
     */
    public void addPoints(int points) {
        // Add text effect
        addPointText(WIDTH/2f, HEIGHT/2f, String.format("+%d", points), POINT_PLUS_TEXT_RGB, 8f);

        // Add score
        newScore(score + points);

        shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
    }

    /**
     * Move marbles, update state, etc.
     * @param dt the elapsed time since last update
     */
    public void update(long dt) {
        // Cleared at the start of each tick; if a tween or actor update calls reset(), this flag
        // turns true and the rest of the tick is skipped.
        didReset = false;

        // Update tweens
        float fdt = dt;
        // Tweens run before actors, so finished text effects are gone before the actor loop.
        tweenManager.update(fdt);

        // Update actors
        if (didReset) return;
        try {
            // Iterating from the end keeps indices below i valid if an update removes entries.
            for (int i=actors.size()-1; i>=0; i--) {
                Actor actor = actors.get(i);
                actor.update(fdt);
                if (didReset) return;
            }
        } catch (Exception e) {
            Log.e(TAG, "Error updating actors", e);
        }

        // Update marble
        try {
            // The marble moves after the actors update, so its clamp and penalty see this tick's
            // state.
            updateMarble(dt);
        } catch (Exception e) {
            Log.e(TAG, "Error updating actors", e);
        }

        // Resort if modified
        try {
            // Re-sorted by Actor's ordering every tick, because the view draws in list order and
            // effects are appended at the end.
            Collections.sort(actors);
        } catch (Exception e) {
            Log.e(TAG, "Error occurred sorting actors", e);
        }
    }

    /**
     * Moves the marble by tilt * dt * 0.1, for example tilt.x = 1 over 16 ms gives 1.6 px, then
     * clamps it to the zone and may apply a penalty.
     */
    private void updateMarble(long dt) {
        // The timer keeps running down while the marble is away from the edge, so the first touch
        // after a long gap is penalised at once.
        penaltyTimer -= dt;

        // Add tilt to position
        marble.position.add(tilt.x*dt*MARBLE_VELOCITY_SCALE, tilt.y*dt*MARBLE_VELOCITY_SCALE);

        // A NaN tilt would spread into the position through add(), so the marble goes back to the
        // centre.
        if (Float.isNaN(marble.position.x) || Float.isNaN(marble.position.y)) {
            marble.position.set(arena.position); // Reset position
        }

        // Check if outside arena
        float dist = marble.position.distanceTo(arena.position);

        // The marble centre may move (arena.radius - marble.radius) * 400 from the centre, so 0.4
        // and 0.1 give 120 px and the marble's edge stops at the zone edge.
        if (dist >= (arena.radius-marble.radius)*ARENA_SIZE) {
            // Places the marble on the limit circle along its current direction.
            marble.position.set(nearestArenaNavPoint(marble.position, arena.position, (arena.radius-marble.radius)*ARENA_SIZE));
            // Pushes the clamped position to the sprite straight away.
            marble.update(0);

            // Outside PLAYING the marble is clamped but costs nothing.
            if (state != State.PLAYING) return;

            // A penalty resets the timer to 1000 ms, so holding the marble on the edge costs
            // |penalty| once per second.
            if (penaltyTimer <= 0) {
                penaltyTimer = PENALTY_INTERVAL;

                // Deduct points
                addPointText(marble.position.x, marble.position.y, String.format("-%d", Math.abs(penalty)), POINT_MINUS_TEXT_RGB, 5f);
                newScore(score - Math.abs(penalty));

                // Show feedback
                eventBus.sendEvent(8, R.raw.penalty_buzzer);
                // Gives the same 40 ms vibration and shake as a gain.
                shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
            }

        }
    }

    /**
     * Find closest point on navzone boundary
     */
    private Vector2D nearestArenaNavPoint(Vector2D position, Vector2D arena, float navzoneR) {
        // Scales the offset from centre to length navzoneR; for example, a point 150 px right of
        // centre with navzoneR 120 maps to centre.x + 120.
        double r = Math.sqrt(Math.pow(position.x - arena.x, 2.0) + Math.pow(position.y - arena.y, 2.0));
        return Vector2D.get(
                (float)(arena.x + (position.x - arena.x) / r * navzoneR),
                (float)(arena.y + (position.y - arena.y) / r * navzoneR));
    }

    /**
     * Adds a point text effect
     * @param y the y-position
     */
    private void addPointText(float x, float y, String txt, int rgb, float scale) {
        // The text starts 30 px left of and 70 px above the given point, then rises another 80 px
        // while it fades over 1.6.
        final TextActor p = new TextActor(txt);
        final float newY = y-70;
        p.setColor(rgb);
        p.setBold(true);
        p.position.set(x-30,newY);
        p.scale = scale;
        p.zIndex = 1000;
        actors.add(p);
        // Tracked in effects so that reset() can remove it if the tween never finishes.
        effects.add(p);

        // Fade out and destroy
        tweenManager.add(
            new ActorTween(p){
                @Override
                protected void onFinish() {
                    // Removes the text from both lists once the fade ends.
                    actors.remove(p);
                    effects.remove(p);
                }
            }
                .withDuration(POINT_TEXT_ANIMATION_TIME)
                .withAlpha(1, 0)
                .toY(newY-80)
                .withInterpolator(Interpolator.FAST_IN)
        );
    }

    /**
     * Sets and broadcasts the score
     */
    private void newScore(int s) {
        // Every score change goes out as event 1.
        score = s;
        eventBus.sendEvent(1, score);
    }

    /**
     * Make the device vibrate and the camera shake
     * @param magnitude how far away to shake
     * @param duration how long to vibrate
     */
    private void shake(float magnitude, long duration) {
        vibrator.vibrate(duration);
        // With zero magnitude the device only vibrates and the camera stays still.
        if (magnitude > 0) {
            cameraShake.shake(SHAKE_FREQUENCY, magnitude, SHAKE_FALLOFF);
        }
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
        // Every state change goes out as event 7 with the new State.
        eventBus.sendEvent(7, state);
    }
}
