/*
 * Runs a slashing game on a fixed 540 by 960 scene: targets built from the module's entities are
 * launched from the scene's edges, gain downward speed from gravity and are cut when their
 * canBeSlashed accepts the slasher's touch position. update() drives each frame in this order:
 * tweens, every actor, gravity and bounds checks on targets, the slash test, topping targets back
 * up to the module's maximum, and sorting the actor list. touch() maps view coordinates into scene
 * coordinates and moves the slasher. The actors, effects and targets lists change under one lock,
 * and score and state changes go out as numbered events on the shared event bus.
 */
package net.melvirix.android.jade.game.slasher;

import android.content.Context;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import net.melvirix.android.jade.game.engine.ActorTween;
import net.melvirix.android.jade.game.engine.AnimatedSprite;
import net.melvirix.android.jade.game.engine.EmptyTween;
import net.melvirix.android.jade.game.engine.EventBus;
import net.melvirix.android.jade.game.engine.Interpolator;
import net.melvirix.android.jade.game.engine.TweenManager;
import net.melvirix.android.jade.game.engine.Vector2D;
import net.melvirix.android.jade.game.engine.actors.Actor;
import net.melvirix.android.jade.game.engine.actors.CameraShake;
import net.melvirix.android.jade.game.engine.actors.SpriteActor;
import net.melvirix.android.jade.game.engine.actors.TextActor;
import net.melvirix.android.jade.models.modules.SlasherEntity;
import net.melvirix.android.jade.models.modules.SlasherModule;
import net.melvirix.android.jade.provider.DataProvider;
import net.melvirix.android.jade.provider.ResourceLoader;
import net.melvirix.android.jade.util.DistributedRandomNumberGenerator;

public class SlasherModel {

  public enum State {
    INSTRUCTIONS, WAITING, PLAYING, GAME_OVER
  }

  private Context context;

  public static final int WIDTH = 540;
  public static final int HEIGHT = 960;

  public static final float ENTITY_SCALE = 0.025f;
  private static final float SHAKE_MAGNITUDE = 10.0f;
  private static final float SHAKE_FREQUENCY = 33.0f;
  private static final float SHAKE_FALLOFF = 0.9f;
  private static final String TAG = SlasherModel.class.getSimpleName();
  private static final float POINT_TEXT_ANIMATION_TIME = 1.6f;
  private static final float SLASHED_ANIMATION_TIME = 1.6f;
  /**
   * ARGB colours for the floating point text: the first for negative points, the second for
   * positive.
   */
  private static final int POINT_MINUS_TEXT_RGB = 0xffd61e1e;
  private static final int POINT_PLUS_TEXT_RGB = 0xff4dab1f;
  private final Vibrator vibrator;
  private static final int VIBRATION_SMALL = 40;

  /**
   * Set by reset() and cleared at the start of update(), so update() can tell whether a tween or
   * actor callback reset the game partway through a frame.
   */
  private boolean didReset;
  private SlasherModule module;
  private Random random = new Random();
  private TweenManager tweenManager;
  private EventBus eventBus;
  /**
   * Picks an entity index, weighted by each entity's probability, for every new target.
   */
  private DistributedRandomNumberGenerator numGenerator;

  /**
   * Every drawable actor, including the targets and effects; targets and effects are subsets that
   * are always added to or removed from this list together.
   */
  public List<Actor> actors;
  private List<Actor> effects;
  public List<TargetActor> targets;
  public CameraShake cameraShake;

  private final Object lock = new Object();
  private SlasherActor slasher;
  private boolean slashing;
  /**
   * Last spawn spot used, so two targets in a row never spawn at the same spot; -1 means no spot
   * yet.
   */
  private int lastSpot = -1;

  private State state;
  private int score;

  public SlasherModel(Context context, SlasherModule module) {
    this.context = context;
    this.module = module;

    actors = new ArrayList<Actor>();
    effects = new ArrayList<Actor>();
    targets = new ArrayList<TargetActor>();

    eventBus = EventBus.getInstance();
    vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);

    tweenManager = new TweenManager();

    numGenerator = new DistributedRandomNumberGenerator();
    // Entity index i gets weight entities[i].probability, so addTarget() can use the drawn number
    // directly as a list index.
    if (module != null && module.entities != null) {
      for (int i = 0; i < module.entities.size(); i++) {
        numGenerator.addNumber(i, module.entities.get(i).probability);
      }
    }

    // The tween manager and lists must exist before reset(), which clears them and sends the first
    // state and score events.
    createActors();
    reset();
  }

  public void createActors() {
    cameraShake = new CameraShake();
    actors.add(cameraShake);

    slasher = new SlasherActor(10);
    actors.add(slasher);
  }

  /**
   * Leaves the model in WAITING with score 0, no effects and no targets; the camera shake and
   * slasher stay.
   */
  public void reset() {
    tweenManager.removeAll();
    setState(State.WAITING);

    synchronized (lock) {
      // Walks backwards so removing entries never skips the next one.
      for (int i = effects.size() - 1; i >= 0; i--) {
        Actor actor = effects.get(i);
        actors.remove(actor);
        effects.remove(actor);
      }
    }

    resetTargets();

    lastSpot = -1;
    score = 0;
    // event 1: score changed
    eventBus.sendEvent(1, 0);

    didReset = true;
  }

  public void resetTargets() {
    synchronized (lock) {
      for (int i = targets.size() - 1; i >= 0; i--) {
        TargetActor target = targets.get(i);
        actors.remove(target);
        targets.remove(target);
      }
    }
  }

  /**
   * millis is the time since the last frame.
   */
  public void update(long millis) {
    didReset = false;
    // Tween callbacks run here and may call reset(); if one does, the lists were just cleared, so
    // the rest of the frame is skipped.
    tweenManager.update(millis);
    if (didReset) {
      return;
    }

    synchronized (lock) {
      try {
        // Backwards iteration keeps the loop valid if an actor's update removes entries; an
        // exception is logged rather than ending the frame.
        for (int i = actors.size() - 1; i >= 0; i--) {
          Actor actor = actors.get(i);
          actor.update(millis);
          if (didReset) {
            return;
          }
        }
      } catch (Exception e) {
        Log.e(TAG, "Error updating actors", e);
      }
    }

    try {
      // updateTarget may call missTarget, which removes this target and appends a replacement;
      // going backwards, the next index is still an unvisited target.
      for (int i = targets.size() - 1; i >= 0; i--) {
        TargetActor target = targets.get(i);
        updateTarget(target, millis);
        if (didReset) {
          return;
        }
      }
    } catch (Exception e) {
      Log.e(TAG, "Error updating actors", e);
    }

    if (state == State.PLAYING && slashing) {
      checkSlash();
    }

    // Runs maxEntities − size times, counted when the loop starts; with maxEntities 4 and one
    // target, i goes 0, 1, 2 and three targets are added.
    for (int i = targets.size() - 1; i < module.maxEntities - 1; i++) {
      addTarget();
    }

    try {
      // Sorting happens after all of this frame's additions, so new targets and texts take their
      // place in the order too.
      Collections.sort(actors);
    } catch (Exception e) {
      Log.e(TAG, "Error occurred sorting actors", e);
    }
  }

  /**
   * Slashed targets are left alone: their exit is handled by the fade tween set up in checkSlash.
   */
  private void updateTarget(TargetActor target, long millis) {
    if (target.slashed) {
      return;
    }

    // Strict comparisons let a target spawned exactly on an edge, such as y = HEIGHT, survive its
    // first frame.
    if (target.position.y < 0 || target.position.y > HEIGHT || target.position.x < 0 || target.position.x > WIDTH) {
      missTarget(target);
    }

    float seconds = millis / 1000.0f;
    // Gravity is scaled by 100: with gravity 2 and a 16 ms frame, velocity.y grows by 200 × 0.016
    // = 3.2.
    float gravity = target.gravity * 100.0f;
    target.velocity.y += gravity * seconds;
  }

  public void touch(View view, MotionEvent e) {
    if (state != State.PLAYING) {
      return;
    }

    int action = e.getActionMasked();
    int index = e.getActionIndex();

    // the scene as the view draws it: one scale for both sides, centred
    float scale = Math.min(view.getMeasuredWidth() / (float) WIDTH, view.getMeasuredHeight() / (float) HEIGHT);
    float x = e.getX(index) / scale - (view.getMeasuredWidth() / scale - WIDTH) / 2;
    float y = e.getY(index) / scale - (view.getMeasuredHeight() / scale - HEIGHT) / 2;

    switch(action) {
      case MotionEvent.ACTION_MOVE:
      case MotionEvent.ACTION_DOWN:
        Log.i(TAG, "Touch at: " + x + ", " + y);
        if (slasher != null) {
          slashing = true;
          slasher.position.set(x, y);
          // A new press clears the trail so the new stroke does not join the previous one.
          if (action == MotionEvent.ACTION_DOWN) {
            slasher.clearStreak();
          }
          slasher.hidden = false;
        }
        break;
      case MotionEvent.ACTION_UP:
        // Slashing stops at once so nothing more is hit, but the slasher stays visible for another
        // 0.15 s.
        tweenManager.add(new EmptyTween(0.15f) {
          protected void onFinish() {
            if (slasher != null) {
              slasher.hidden = true;
            }
          }
        });
        slashing = false;
    }
  }

  /**
   * Runs once per frame while a finger is down, so a target can only be hit once because slash()
   * marks it slashed.
   */
  private void checkSlash() {
    List<TargetActor> targets = getSlashedTargets();

    if (targets == null || targets.size() <= 0) {
      return;
    }

    for (int i = 0; i < targets.size(); i++) {
      final TargetActor target = targets.get(i);

      target.slash();
      // Replaces the flight velocity with a fall four times the gravity rate; updateTarget no
      // longer adds gravity to it.
      target.velocity.set(0, 4 * target.gravity * 100.0f);

      // The target fades out over 1.6 s and then goes through missTarget, which removes it and
      // spawns a replacement.
      tweenManager.add(new ActorTween(target) {
        protected void onFinish() {
          missTarget(target);
        }
      }.withDuration(SLASHED_ANIMATION_TIME).withAlpha(1.0f, 0.0f).withInterpolator(
          Interpolator.FAST_IN));

      if (target.points != 0) {
        if (target.points > 0) {
          addPointText(target.position.x, target.position.y,
              String.format("+%d", target.points), POINT_PLUS_TEXT_RGB);
        } else {
          addPointText(target.position.x, target.position.y,
              String.format("-%d", Math.abs(target.points)), POINT_MINUS_TEXT_RGB);
        }
      }

      // Score never drops below zero: with score 3 and points −5 the new score is 0.
      newScore(Math.max(score + target.points, 0));

      if (target.sounds != null && target.sounds.length > 0) {
        // Each slashed target plays one of its sounds, picked at random.
        int soundIndex = random.nextInt(target.sounds.length);
        // event 8: play sound effect
        eventBus.sendEvent(8, target.sounds[soundIndex]);
      }
    }

    // One vibration and camera shake per frame with hits, however many targets were cut.
    shake(SHAKE_MAGNITUDE, VIBRATION_SMALL);
  }

  private List<TargetActor> getSlashedTargets() {
    List<TargetActor> slashedList = new ArrayList<TargetActor>();
    if (targets == null) {
      return slashedList;
    }

    synchronized (targets) {
      for (int i = 0; i < targets.size(); i++) {
        TargetActor target = targets.get(i);
        if (target.canBeSlashed(slasher.position.x, slasher.position.y)) {
          slashedList.add(target);
        }
      }
    }

    return slashedList;
  }

  /**
   * Spawns one target from a weighted entity at a random spot; the spot is drawn before the entity
   * checks, so lastSpot changes even when no target is added.
   */
  private void addTarget() {
    int num = numGenerator.getDistributedRandomNumber();
    int spot = random.nextInt(5);
    // Redraws until the spot differs from the previous one.
    while (spot == lastSpot) {
      spot = random.nextInt(5);
    }

    lastSpot = spot;

    if (module.entities == null || module.entities.size() == 0) {
      return;
    }

    SlasherEntity entityInfo = null;
    // An index beyond the entity list leaves entityInfo null and adds no target.
    if (module.entities.size() > num) {
      entityInfo = module.entities.get(num);
    }

    if (entityInfo == null) {
      return;
    }

    String[] normalFrames = new String[entityInfo.normalFrames.length];
    for (int i = 0; i < entityInfo.normalFrames.length; i++) {
      // A frame with no resource file leaves a null path in its slot.
      File frameFile = ResourceLoader.getBestAvailableResourceFile(context, DataProvider.getResource(entityInfo.normalFrames[i]));
      if (frameFile != null) {
        normalFrames[i] = frameFile.getAbsolutePath();
      }
    }

    String[] slashedFrames = new String[entityInfo.slashedFrames.length];
    for (int i = 0; i < entityInfo.slashedFrames.length; i++) {
      File frameFile = ResourceLoader.getBestAvailableResourceFile(context, DataProvider.getResource(entityInfo.slashedFrames[i]));
      if (frameFile != null) {
        slashedFrames[i] = frameFile.getAbsolutePath();
      }
    }

    AnimatedSprite sprite = null;
    // A failed sprite load is logged and the target is still created with a null sprite.
    try {
      sprite = spriteWithFrames(normalFrames);
    } catch (Exception e) {
      Log.e(TAG, "Error creating target sprite", e);
    }

    AnimatedSprite slashedSprite = null;
    try {
      slashedSprite = spriteWithFrames(slashedFrames);
    } catch (Exception e) {
      Log.e(TAG, "Error creating target slashed sprite", e);
    }

    if (sprite != null) {
      sprite.setFPS(entityInfo.fps);
    }

    if (slashedSprite != null) {
      slashedSprite.setFPS(entityInfo.fps);
    }

    float size = (float) Math.sqrt(12960.0);
    TargetActor target = new TargetActor(sprite, slashedSprite, size);
    target.points = entityInfo.points;
    target.gravity = entityInfo.gravity;
    target.sounds = entityInfo.sounds;
    target.scale = entityInfo.scale;
    target.zIndex = 20;

    float xVel = entityInfo.speed;
    float yVel = entityInfo.speed;
    // Default launch direction in radians for any spot the switch does not set; sin is negative
    // across this range, so velocity.y starts negative and the target first moves toward y = 0.
    float randomAngle = (random.nextFloat() * 0.50f + 1.25f) * (float) Math.PI;

    switch(spot) {
      case 0: {
        target.position.set(WIDTH * 0.5f, HEIGHT);
        // From the bottom centre the angle is −0.75π to −0.25π, which gives an upward launch.
        randomAngle = (random.nextFloat() * 0.5f - 0.75f) * (float) Math.PI;
        break;
      } case 1: {
        target.position.set(0, HEIGHT * 0.5f);
        randomAngle = (random.nextFloat() * 0.6f - 0.15f) * (float) Math.PI;
        break;
      } case 2: {
        break;
      } case 3: {
        target.position.set(WIDTH, HEIGHT * 0.5f);
        randomAngle = (random.nextFloat() * 0.6f + 0.65f) * (float) Math.PI;
        break;
      } case 4: {
        target.position.set(0, HEIGHT);
        randomAngle = (random.nextFloat() * 0.4f - 0.45f) * (float) Math.PI;
        break;
      } case 5: {
        target.position.set(WIDTH, HEIGHT);
        randomAngle = (random.nextFloat() * 0.4f + 1.05f) * (float) Math.PI;
        break;
      }
    }

    // Rotation −1 turns the sprite to face its launch direction, a quarter turn past the angle;
    // any other value is taken as degrees.
    if (entityInfo.rotation == -1) {
      target.rotation = randomAngle + (float) Math.PI / 2.0f;
    } else {
      target.rotation = (float) Math.toRadians(entityInfo.rotation);
    }

    // Both components use the entity's speed, so speed is the launch magnitude.
    target.velocity.set(xVel * (float) Math.cos(randomAngle), yVel * (float) Math.sin(randomAngle));
    target.hidden = false;

    synchronized (lock) {
      actors.add(target);
      targets.add(target);
    }
  }

  private void addPointText(float x, float y, String text, int color) {
    final TextActor textActor = new TextActor(text);

    // The text starts 70 above and 30 left of the hit point, then rises a further 80 while fading
    // over 1.6 s.
    y -= 70.0f;
    final float newY = y;
    textActor.setColor(color);
    textActor.setBold(true);
    textActor.position.set(x - 30.0f, y);
    textActor.scale = 5.0f;
    textActor.zIndex = 1000;

    synchronized (lock) {
      actors.add(textActor);
      effects.add(textActor);
    }

    tweenManager.add(new ActorTween(textActor) {
      protected void onFinish() {
        // When the fade ends the text removes itself; reset() removes any texts still on screen.
        synchronized (lock) {
          actors.remove(textActor);
          effects.remove(textActor);
        }
      }
    }.withDuration(POINT_TEXT_ANIMATION_TIME).withAlpha(1.0f, 0.0f).toY(newY - 80.0f).withInterpolator(Interpolator.FAST_IN));
  }

  /**
   * Removing a target and spawning a replacement keeps the target count steady between the top-ups
   * in update().
   */
  private void missTarget(TargetActor target) {
    synchronized (lock) {
      actors.remove(target);
      targets.remove(target);
    }

    addTarget();
  }

  private void newScore(int score) {
    this.score = score;
    eventBus.sendEvent(1, score);
  }

  private SpriteActor actorWithFrames(String[] frameNames) {
    return new SpriteActor(spriteWithFrames(frameNames), Vector2D.get(0, 0), Vector2D.get(0, 0));
  }

  private AnimatedSprite spriteWithFrames(String[] frames, int fps) {
    AnimatedSprite sprite = spriteWithFrames(frames);
    sprite.setFPS(fps);
    return sprite;
  }

  private AnimatedSprite spriteWithFrames(String[] frameNames) {
    return AnimatedSprite.fromFrames(frameNames);
  }

  /**
   * duration is the vibration length in milliseconds; a magnitude of zero or less vibrates without
   * shaking the camera.
   */
  private void shake(float magnitude, long duration) {
    vibrator.vibrate(duration);
    if (magnitude > 0) {
      cameraShake.shake(SHAKE_FREQUENCY, magnitude, SHAKE_FALLOFF);
    }
  }

  public State getState() {
    return state;
  }

  /**
   * Every state change, including the one in reset(), is sent as event 7 with the new state.
   */
  public void setState(State state) {
    this.state = state;
    // event 7: game state changed
    eventBus.sendEvent(7, state);
  }
}
