/*
 * Builds a dial-style volume meter from three sprites and runs a game in which a volume at or
 * above a threshold costs points. Callers set volume and call update with elapsed milliseconds.
 * Update advances the tweens, updates the actors from last to first, turns the needle, applies at
 * most one penalty per interval and then sorts the actors. Score and state changes go out over the
 * shared EventBus. Floating point texts stay in both actors and effects until their tween finishes
 * or reset clears them, and didReset stops an update when a reset happens partway through it.
 */
package net.melvirix.android.jade.game.silence

import android.content.Context
import android.util.Log

import net.melvirix.android.jade.R
import net.melvirix.android.jade.game.engine.ActorTween
import net.melvirix.android.jade.game.engine.AnimatedSprite
import net.melvirix.android.jade.game.engine.EventBus
import net.melvirix.android.jade.game.engine.Interpolator
import net.melvirix.android.jade.game.engine.TweenManager
import net.melvirix.android.jade.game.engine.Vector2D
import net.melvirix.android.jade.game.engine.actors.Actor
import net.melvirix.android.jade.game.engine.actors.CameraShake
import net.melvirix.android.jade.game.engine.actors.SpriteActor
import net.melvirix.android.jade.game.engine.actors.TextActor
import net.melvirix.android.jade.models.modules.SilenceModule
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader

/**
 * Model for Silence games. Holds the actors and runs the game loop.
 */
class SilenceModel(val context: Context, val module: SilenceModule) {

    companion object {
        private val TAG = SilenceModel::class.java.simpleName

        private const val PENALTY_DEFAULT = 1

        /**
         * The virtual playfield size. SilenceView fits it to its canvas, and the counter is
         * centred horizontally at 270, which is half of WIDTH.
         */
        const val WIDTH = 540
        const val HEIGHT = 960

        /**
         * The number of milliseconds between penalties while the volume stays at or above
         * module.level.
         */
        private const val PENALTY_INTERVAL = 1000L

        /**
         * updateCounter scales this by the normalized volume, so full volume shakes with magnitude
         * 10 and silence does not shake at all.
         */
        private const val SHAKE_MAGNITUDE = 10f
        private const val SHAKE_FALLOFF = 0.9f
        private const val SHAKE_FREQUENCY = 33f

        private const val POINT_PLUS_TEXT_RGB = 0xFF4DAB1F.toInt()
        private const val POINT_MINUS_TEXT_RGB = 0xFFD61E1E.toInt()
        private const val POINT_TEXT_ANIMATION_TIME = 2f

        /**
         * The target width of each counter sprite in playfield units; each sprite's scale is 440
         * divided by its scaledWidth.
         */
        private const val COUNTER_SIZE = 440
    }

    // Player state
    private var score = 0
    /**
     * The latest volume reading, set from outside; updateCounter maps it from the range
     * module.minLevel to module.maxLevel onto the needle.
     */
    var volume = 0

    enum class State {
        INSTRUCTIONS,
        WAITING,
        PLAYING,
        GAME_OVER
    }

    // Display objects
    val cameraShake = CameraShake()
    val actors = ArrayList<Actor>()
    /**
     * Point texts that are also in actors; reset uses this list to remove them from both lists.
     */
    internal val effects = ArrayList<Actor>()
    private val eventBus = EventBus.getInstance()
    private val tweenManager = TweenManager()

    /**
     * Each assignment sends event 7, including the one made by reset during construction.
     */
    var state = State.WAITING
        set(value) {
            field = value
            eventBus.sendEvent(7, value) // state changed
        }

    private var penalty = 1
    private var penaltyTimer = 0L

    private var counterBackground: SpriteActor? = null
    private var counterNeedle: SpriteActor? = null
    private var counterCover: SpriteActor? = null

    init {
        // This order matters: the module's penalty is set, then the actors are built, then reset
        // sets WAITING and sends the first state event.
        this.penalty = module.penalty
        createActors()
        reset()
    }

    /**
     * Each of the three counter parts tries the module's asset, downloaded synchronously on the
     * calling thread, and falls back to a bundled drawable. Calling this again appends duplicate
     * actors.
     */
    fun createActors() {
        // Adding cameraShake to actors means update advances it every frame like any other actor.
        actors.add(cameraShake)

        var counterBackgroundSprite: AnimatedSprite?
        counterBackgroundSprite = module.counterBackground?.let {
            val src = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(it))
            ResourceLoader.downloadFileSync(context, src)?.let {
                AnimatedSprite.fromFrames(arrayOf(it.absolutePath))
            }
        }
        if (counterBackgroundSprite == null) {
            counterBackgroundSprite = AnimatedSprite.fromFrames(context.resources, R.drawable.silence_background)
        }
        // A centred anchor lets the needle rotate about the dial's middle and lets all three parts
        // share one position.
        counterBackgroundSprite?.setAnchor(counterBackgroundSprite.frameWidth / 2f, counterBackgroundSprite.frameHeight / 2f)

        counterBackground = SpriteActor(counterBackgroundSprite, position = Vector2D.get(0f, 0f), speed = Vector2D.get(0f, 0f))
        counterBackground?.let {
            // For example, a scaledWidth of 880 gives a scale of 0.5, which brings the dial to 440
            // units wide.
            it.scale = COUNTER_SIZE.toFloat() / counterBackgroundSprite!!.scaledWidth
            it.position.set(270f, 596f)
            // The background sits at 18, below the needle and the cover, which are both at 19.
            it.zIndex = 18

        }
        actors.add(counterBackground!!)

        var counterNeedleSprite: AnimatedSprite?
        counterNeedleSprite = module.counterNeedle?.let {
            val src = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(it))
            ResourceLoader.downloadFileSync(context, src)?.let {
                AnimatedSprite.fromFrames(arrayOf(it.absolutePath))
            }
        }
        if (counterNeedleSprite == null) {
            counterNeedleSprite = AnimatedSprite.fromFrames(context.resources, R.drawable.silence_needle)
        }
        counterNeedleSprite?.setAnchor(counterNeedleSprite.frameWidth / 2f, counterNeedleSprite.frameHeight / 2f)

        counterNeedle = SpriteActor(counterNeedleSprite, position = Vector2D.get(0f, 0f), speed = Vector2D.get(0f, 0f))
        counterNeedle?.let {
            it.scale = COUNTER_SIZE.toFloat() / counterNeedleSprite!!.scaledWidth
            it.position.set(270f, 596f)
            it.zIndex = 19

        }
        actors.add(counterNeedle!!)

        var counterCoverSprite: AnimatedSprite? = null
        if (module.counterCover != null) {
            val src = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(module.counterCover))
            ResourceLoader.downloadFileSync(context, src)?.let {
                counterCoverSprite = AnimatedSprite.fromFrames(arrayOf(it.absolutePath))
            }
        }
        if (counterCoverSprite == null) {
            counterCoverSprite = AnimatedSprite.fromFrames(context.resources, R.drawable.silence_cover)
        }
        counterCoverSprite?.setAnchor(counterCoverSprite!!.frameWidth / 2f, counterCoverSprite!!.frameHeight / 2f)

        counterCover = SpriteActor(counterCoverSprite, position = Vector2D.get(0f, 0f), speed = Vector2D.get(0f, 0f))
        counterCover?.let {
            it.scale = COUNTER_SIZE.toFloat() / counterCoverSprite!!.scaledWidth
            it.position.set(270f, 596f)
            it.zIndex = 19
        }
        actors.add(counterCover!!)
    }

    /**
     * Tweens are removed first, so no pending onFinish acts on the texts being cleared. The score
     * is zeroed directly, so no score event is sent.
     */
    fun reset() {
        tweenManager.removeAll()
        state = State.WAITING

        var i = effects.size
        while (--i >= 0) {
            val p = effects[i]
            actors.remove(p)
            effects.remove(p)
        }
        score = 0

        // This tells an update that is in progress, and that triggered this reset, to stop.
        didReset = true
    }

    private var didReset = false

    fun update(deltaMs: Long) {
        // The flag is cleared first, so only a reset raised inside this call is detected.
        didReset = false

        tweenManager.update(deltaMs.toFloat())

        if (didReset) {
            // It is possible we get reset while updating, in which case we stop here.
            return
        }

        try {
            // Walking from the end keeps the index valid if an actor's update removes that actor
            // from the list.
            var i = actors.size
            while (--i >= 0) {
                val a = actors[i]
                a.update(deltaMs.toFloat())

                if (didReset) {
                    // It is possible we get reset while updating, in which case we stop here.
                    return
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error updating actors", e)
        }

        try {
            updateCounter(deltaMs)
        } catch (e: Exception) {
            Log.e(TAG, "Error updating counter", e)
        }

        try {
            // Sorts with Actor's own ordering after all updates, so the view draws in that order.
            actors.sort()
        } catch (e: Exception) {
            Log.e(TAG, "Error occurred sorting actors", e)
        }
    }

    private fun updateCounter(deltaMs: Long) {
        // The timer keeps counting down outside PLAYING, so the first penalty after play starts
        // can come immediately.
        penaltyTimer -= deltaMs

        counterNeedle ?: return
        // For example, with minLevel 20, maxLevel 80 and volume 50, norm is 0.5; values outside
        // the range are clamped to 0 or 1.
        val norm = (volume - module.minLevel).toFloat() / (module.maxLevel - module.minLevel)
        val normalized = Math.min(Math.max(norm, 0f), 1f) // Between 0 and 1

        // This gives a 270-degree sweep: 0 maps to -135°, 0.5 to 0° and 1 to +135°.
        counterNeedle!!.rotation = Math.toRadians(normalized * 270.0 - 135.0).toFloat()

        counterNeedle!!.update(0f)

        shake(SHAKE_MAGNITUDE * normalized)

        // With a loud volume held for 2500 ms while playing, penalties fire at about 0, 1000 and
        // 2000 ms. Math.abs makes a negative configured penalty still subtract.
        if (state == State.PLAYING && volume >= module.level && penaltyTimer <= 0) {
            penaltyTimer = PENALTY_INTERVAL
            addPointText(270f, 480f, "-" + Math.abs(penalty), POINT_MINUS_TEXT_RGB)
            newScore(score - Math.abs(penalty))
            // Event 8 carries the raw sound resource to play.
            eventBus.sendEvent(8, R.raw.penalty_buzzer) // play sound
        }
    }

    /**
     * Non-positive values are ignored. Gains use larger text (scale 8 instead of 5) and a
     * full-strength shake.
     */
    fun addPoints(points: Int) {
        if (points <= 0) {
            return
        }
        val text = String.format("+%d", points)
        addPointText(270f, 480f, text, POINT_PLUS_TEXT_RGB, 8f)
        newScore(score + points)
        shake(SHAKE_MAGNITUDE)
    }

    /**
     * The text starts at (x-30, y-70), fades from alpha 1 to 0 while moving to y-80, and removes
     * itself from both lists when its tween finishes.
     */
    private fun addPointText(x: Float, y: Float, pointText: String, color: Int, scale: Float = 5f) {
        val actor = TextActor(pointText)
        actor.setColor(color)
        actor.setBold(true)
        actor.position.set(x - 30, y - 70)
        actor.scale = scale
        actor.zIndex = 1000

        actors.add(actor)
        effects.add(actor)

        tweenManager.add(object : ActorTween(actor) {
            override fun onFinish() {
                actors.remove(actor)
                effects.remove(actor)
            }
        }
                .withDuration(POINT_TEXT_ANIMATION_TIME)
                .withAlpha(1f, 0f)
                .toY(y - 80)
                .withInterpolator(Interpolator.FAST_IN)
        )
    }

    private fun newScore(newScore: Int) {
        this.score = newScore
        // Event 1 carries the new total score.
        eventBus.sendEvent(1, newScore) // score changed
    }

    private fun shake(screenShakeMagnitude: Float) {
        // Skipping zero magnitudes means silence never restarts a shake.
        if (screenShakeMagnitude > 0) {
            cameraShake.shake(SHAKE_FREQUENCY, screenShakeMagnitude, SHAKE_FALLOFF)
        }
    }

}
