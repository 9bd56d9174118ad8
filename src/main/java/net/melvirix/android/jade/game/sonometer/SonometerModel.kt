/*
 * Models a sound-level meter game: a dial built from three layered sprites, a needle that turns
 * with the current `volume`, camera shake that grows with the level, and "+1" texts that award
 * points. The constructor builds the dial and resets. After that, `update` runs one frame: tweens
 * first, then every actor, then the needle and scoring, then a sort of the actor list. A `reset`
 * called from inside a tween or actor callback stops the rest of that frame through the shared
 * `didReset` flag. Score and state changes go out on the shared `EventBus`.
 */
package net.melvirix.android.jade.game.sonometer

import android.content.Context
import android.util.Log
import kotlin.math.max
import kotlin.math.min
import kotlin.random.Random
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
import net.melvirix.android.jade.models.modules.SonometerModule
import net.melvirix.android.jade.provider.DataProvider
import net.melvirix.android.jade.provider.ResourceLoader

class SonometerModel(val context: Context, val module: SonometerModule) {
    companion object {
        const val WIDTH = 540
        const val HEIGHT = 960
        private val TAG = SonometerModel::class.java.simpleName
        /**
         * Minimum time in milliseconds between two awarded points while the volume stays above the
         * target.
         */
        private val SCORE_INTERVAL = 100L
        /**
         * Width, in the 540x960 model space, that each dial sprite is scaled to.
         */
        private val COUNTER_SIZE = 440
        private val SHAKE_MAGNITUDE = 10.0f
        private val SHAKE_FREQUENCY = 33.0f
        private val SHAKE_FALLOFF = 0.9f

        private const val POINT_TEXT_ANIMATION_TIME = 1.6f
        private const val POINT_PLUS_TEXT_RGB = 0xFF4DAB1F.toInt()
    }

    val cameraShake = CameraShake()

    private var score = 0
    private var scoreTimer = 0L
    /**
     * Read only by `updateCounter` on each frame, so a new value moves the needle on the next
     * `update`.
     */
    var volume = 0

    private var counterBackground : SpriteActor? = null
    private var counterNeedle : SpriteActor? = null
    private var counterCover : SpriteActor? = null

    val actors = ArrayList<Actor>()
    /**
     * Transient actors, which are also in `actors`, kept here so `reset` can remove them without
     * touching the dial.
     */
    internal val effects = ArrayList<Actor>()

    private val eventBus = EventBus.getInstance()
    private val tweenManager = TweenManager()

    /**
     * Set by `reset` and cleared at the start of `update`, so `update` can tell that a callback
     * reset the model during the current frame.
     */
    private var didReset = false

    /**
     * Every assignment, including the one in `reset`, broadcasts the new state with event id 7.
     */
    var state: State = State.WAITING
        set(value) {
            field = value
            eventBus.sendEvent(7, value)
        }

    init {
        createActors()
        reset()
    }

    /**
     * Repeats the same steps for background, needle and cover: it downloads the module's image
     * synchronously, falls back to the bundled drawable if there is none, centres the anchor,
     * scales and places the sprite at the middle of the model space.
     */
    fun createActors() {
        actors.add(cameraShake)

        var sprite: AnimatedSprite? = null
        if (module.counterBackground != null) {
            var resource = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(module.counterBackground!!))
            var file = ResourceLoader.downloadFileSync(context, resource)
            if (file != null) {
                sprite = AnimatedSprite.fromFrames(arrayOf(file.absolutePath))
            }
        }
        if (sprite == null) {
            sprite = AnimatedSprite.fromFrames(context.resources, intArrayOf(R.drawable.sonometer_background))
        }
        sprite?.setAnchor(sprite!!.frameWidth / 2f, sprite!!.frameHeight / 2f)
        counterBackground = SpriteActor(sprite, Vector2D.get(0f, 0f), Vector2D.get(0f, 0f))
        counterBackground?.let {
            // Scales the sprite so its width becomes 440, e.g. a sprite 880 wide gets scale 0.5.
            it.scale = COUNTER_SIZE / sprite!!.scaledWidth.toFloat()
            it.position.set(WIDTH / 2f, HEIGHT / 2f)
            it.zIndex = 18
        }
        actors.add(counterBackground!!)

        sprite = null
        if (module.counterNeedle != null) {
            var resource = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(module.counterNeedle!!))
            var file = ResourceLoader.downloadFileSync(context, resource)
            if (file != null) {
                sprite = AnimatedSprite.fromFrames(arrayOf(file.absolutePath))
            }
        }
        if (sprite == null) {
            sprite = AnimatedSprite.fromFrames(context.resources, intArrayOf(R.drawable.sonometer_needle))
        }
        sprite?.setAnchor(sprite!!.frameWidth / 2f, sprite!!.frameHeight / 2f)
        counterNeedle = SpriteActor(sprite, Vector2D.get(0f, 0f), Vector2D.get(0f, 0f))
        counterNeedle?.let {
            it.scale = COUNTER_SIZE / sprite!!.scaledWidth.toFloat()
            it.position.set(WIDTH / 2f, HEIGHT / 2f)
            it.zIndex = 19
        }
        actors.add(counterNeedle!!)

        sprite = null
        if (module.counterCover != null) {
            var resource = ResourceLoader.getBestAvailableResource(context, DataProvider.getResource(module.counterCover!!))
            var file = ResourceLoader.downloadFileSync(context, resource)
            if (file != null) {
                sprite = AnimatedSprite.fromFrames(arrayOf(file.absolutePath))
            }
        }
        if (sprite == null) {
            sprite = AnimatedSprite.fromFrames(context.resources, intArrayOf(R.drawable.sonometer_cover))
        }
        sprite?.setAnchor(sprite!!.frameWidth / 2f, sprite!!.frameHeight / 2f)
        counterCover = SpriteActor(sprite, Vector2D.get(0f, 0f), Vector2D.get(0f, 0f))
        counterCover?.let {
            it.scale = COUNTER_SIZE / sprite!!.scaledWidth.toFloat()
            it.position.set(WIDTH / 2f, HEIGHT / 2f)
            it.zIndex = 19
        }
        actors.add(counterCover!!)
    }

    /**
     * The tweens go first, so no pending `onFinish` can later touch effects that are being removed
     * here.
     */
    fun reset() {
        tweenManager.removeAll()
        state = State.WAITING
        // Walks backwards so that removing entries does not shift the ones still to visit.
        var i = effects.size
        while(--i >=0) {
            var effect = effects[i]
            actors.remove(effect)
            effects.remove(effect)
        }
        score = 0
        didReset = true
    }

    fun update(deltaMs: Long) {
        didReset = false

        tweenManager.update(deltaMs.toFloat())

        // A tween callback may have called `reset`. The rest of the frame is then skipped.
        if (didReset) {
            return
        }

        try {
            var i = actors.size
            // Goes from the end so that an actor which removes itself from the list does not cause
            // another actor to be skipped.
            while (--i >= 0) {
                actors[i].update(deltaMs.toFloat())
                if (didReset) {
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
            // Uses `Actor`'s own ordering. The view draws in list order, so this ordering decides
            // what is painted on top.
            actors.sort()
        } catch (e:Exception) {
            Log.e(TAG, "Error occurred sorting actors", e)
        }
    }

    private fun updateCounter(deltaMs: Long) {
        // The timer counts down on every frame, even when no point is given, so the first point
        // after a quiet spell can come at once.
        scoreTimer -= deltaMs

        if (counterNeedle == null) {
            return
        }
        var range = module.maxLevel - module.minLevel
        // The volume is mapped into 0..1 and clamped. With min 40, max 100 and volume 70 the value
        // is 0.5, and any volume below 40 gives 0.
        var value = min(max((volume - module.minLevel).toFloat() / range, 0.0f), 1.0f)
        // The needle sweeps 270 degrees: 0 gives -135 degrees, 0.5 gives 0 and 1 gives +135
        // degrees.
        counterNeedle!!.rotation = Math.toRadians(270.0 * value - 135.0).toFloat()
        counterNeedle!!.update(0f)
        // With a value of 0 there is no shake, because `shake` ignores magnitudes that are not
        // positive.
        shake(value * SHAKE_MAGNITUDE)

        // Gives at most one point per frame and about one per 100 ms, and only while the state is
        // `PLAYING`.
        if(state == State.PLAYING && volume >= module.level && scoreTimer <= 0) {
            scoreTimer = SCORE_INTERVAL

            // Scatters the text by up to ±135 units horizontally and ±240 vertically around the
            // dial centre.
            val x = counterNeedle!!.position.x + (0.5f - Random.nextFloat()) * WIDTH * 0.5f
            val y = counterNeedle!!.position.y + (0.5f - Random.nextFloat()) * HEIGHT * 0.5f
            addPointText(x, y, "+1", POINT_PLUS_TEXT_RGB)
            newScore(score + 1)
        }
    }

    private fun addPointText(x: Float, y: Float, pointText: String, color: Int) {
        val actor = TextActor(pointText)
        actor.setColor(color)
        actor.setBold(true)
        actor.position.set(x - 30, y - 70)
        actor.scale = 5.0f
        actor.zIndex = 1000
        actors.add(actor)
        // The text is listed in `effects` so that a `reset` before the fade ends still removes it.
        effects.add(actor)
        // Fades the text from opaque to clear while moving it towards y - 80 over 1.6 tween time
        // units. `onFinish` then removes it from both lists.
        tweenManager.add(object : ActorTween(actor) {
            override fun onFinish() {
                actors.remove(actor)
                effects.remove(actor)
            }
        }
            .withDuration(POINT_TEXT_ANIMATION_TIME)
            .withAlpha(1f, 0f)
            .toY(y - 80)
            .withInterpolator(Interpolator.FAST_IN))
    }

    private fun newScore(newScore: Int) {
        score = newScore
        eventBus.sendEvent(1, newScore)
    }

    private fun shake(screenShakeMagnitude: Float) {
        if (screenShakeMagnitude > 0) {
            cameraShake.shake(SHAKE_FREQUENCY, screenShakeMagnitude, SHAKE_FALLOFF)
        }
    }

    enum class State { INSTRUCTIONS, WAITING, PLAYING, GAME_OVER }
}
