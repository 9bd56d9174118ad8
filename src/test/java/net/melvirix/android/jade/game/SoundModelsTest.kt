/*
 * Checks the sonometer and silence game models against volumes measured from a synthetic
 * microphone signal. volumeOf turns an amplitude into a decibel volume through the real amplitude
 * emitter, which reads a square wave fed to Robolectric's shadowed AudioRecord. Each test sets
 * those volumes on a model and steps it with update calls in milliseconds. The models report
 * through the EventBus singleton, and the listener registered before each test puts type-1 event
 * data in scores and type-8 data in sounds.
 */
package net.melvirix.android.jade.game

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.runBlocking
import net.melvirix.android.jade.R
import net.melvirix.android.jade.audio.record.AmplitudeEmitter
import net.melvirix.android.jade.game.engine.EventBus
import net.melvirix.android.jade.game.silence.SilenceModel
import net.melvirix.android.jade.game.sonometer.SonometerModel
import net.melvirix.android.jade.models.modules.SilenceModule
import net.melvirix.android.jade.models.modules.SonometerModule
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAudioRecord

/** The sonometer and silence games' thresholds, over the volumes the microphone's amplitudes give */
@RunWith(RobolectricTestRunner::class)
class SoundModelsTest {

    private val context = RuntimeEnvironment.getApplication()
    private val scores = ArrayList<Any?>()
    private val sounds = ArrayList<Any?>()

    @Before
    fun setUp() {
        // The bus is a shared singleton; clearing it drops listeners left by earlier tests, so
        // only this test's lists receive the events.
        EventBus.getInstance().clearListeners()
        EventBus.getInstance().register { type, data ->
            when (type) {
                1 -> scores.add(data)
                8 -> sounds.add(data)
            }
        }
    }

    @After
    fun tearDown() {
        // Removes the square-wave source so it does not feed AudioRecord reads in later tests.
        ShadowAudioRecord.clearSource()
    }

    /** The volume, in decibels, that the amplitude emitter reads from a microphone hearing a square wave */
    private fun volumeOf(amplitude: Int): Int = runBlocking {
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                // Fills exactly the requested bytes with little-endian 16-bit samples alternating
                // between +amplitude and -amplitude; toShort wraps any amplitude above 32767.
                val samples = ByteBuffer.wrap(audioData, offsetInBytes, sizeInBytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                var sign = 1
                while (samples.hasRemaining()) {
                    samples.put((sign * amplitude).toShort())
                    sign = -sign
                }
                // Reporting the whole size as read tells the recorder the buffer was filled.
                return sizeInBytes
            }
        })
        val emitter = AmplitudeEmitter()
        // Takes the first volume the emitter sends; runBlocking keeps the call waiting until it
        // arrives, and each call builds and stops its own emitter.
        val volume = emitter.start(this).receive()
        emitter.stop()
        volume.toInt()
    }

    @Test
    fun sonometerScoresEveryTenthOfASecondTheVolumeReachesItsLevel() {
        val model = SonometerModel(context, SonometerModule())
        val loud = volumeOf(10000)
        val quiet = volumeOf(1000)
        // A tenfold amplitude gives 20 more decibels, 59 for 1000 and 79 for 10000; the default
        // module's level lies between the two.
        assertEquals(79, loud)
        assertEquals(59, quiet)

        model.volume = loud
        // The model is not yet PLAYING, so even the loud volume scores nothing.
        model.update(100)
        assertEquals(listOf<Any?>(), scores)

        model.state = SonometerModel.State.PLAYING
        model.volume = quiet
        repeat(3) { model.update(100) }
        assertEquals(listOf<Any?>(), scores)
        model.volume = loud
        repeat(3) { model.update(100) }
        // Each 100 ms update at the loud volume sends the running score, giving 1, 2, 3.
        assertEquals(listOf<Any?>(1, 2, 3), scores)
    }

    @Test
    fun silenceCostsThePenaltyOnceASecondTheVolumeReachesItsLevel() {
        val model = SilenceModel(context, SilenceModule().apply { penalty = 2 })
        model.state = SilenceModel.State.PLAYING
        model.volume = volumeOf(100)
        repeat(3) { model.update(500) }
        assertEquals(listOf<Any?>(), scores)

        model.volume = volumeOf(1000)
        repeat(3) { model.update(500) }
        // Three 500 ms updates at the volume of amplitude 1000 charge the penalty of 2 twice,
        // sending the totals -2 then -4, each with the buzzer sound; amplitude 100 stayed under
        // the level.
        assertEquals(listOf<Any?>(-2, -4), scores)
        assertEquals(listOf<Any?>(R.raw.penalty_buzzer, R.raw.penalty_buzzer), sounds)

        // a code found adds the reward
        model.addPoints(10)
        // The reward is added to the running total and sent as well: -4 + 10 = 6.
        assertEquals(6, scores.last())
    }
}
