/*
 * Converts the raw PCM chunks streamed by AudioEmitter into a channel of decibel-style levels, one
 * float per chunk. start makes a Job that is a child of the caller's Job, runs the pipeline on
 * Dispatchers.IO, and reads each chunk as little-endian 16-bit samples. stop cancels and waits for
 * that Job, then stops and drops the AudioEmitter.
 */
package net.melvirix.android.jade.audio.record

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "AmplitudeEmitter"
private const val MAX_AMP = 32767f
private const val MAX_DB = 90.3087f

class AmplitudeEmitter {

    private var job: Job? = null
    private var audioEmitter: AudioEmitter? = null

    @ExperimentalCoroutinesApi
    suspend fun start(scope: CoroutineScope): ReceiveChannel<Float> {
        // As a child of the caller's Job, cancelling the caller cancels this pipeline, while
        // cancelling this Job alone leaves the caller running.
        job = Job(scope.coroutineContext[Job])
        audioEmitter = AudioEmitter()
        return scope.produce(job!! + Dispatchers.IO) {
            launch {
                while (isActive) {
                    // If the byte channel ends while this coroutine is still active, the outer
                    // loop calls start again on the same AudioEmitter.
                    for (bytes in audioEmitter!!.start(this)) {
                        // Two bytes make one sample, so an odd trailing byte is ignored.
                        val data = ShortArray(bytes.size / 2)
                        ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(data)
                        var meanSquare = 0.0
                        var sum = 0.0
                        for (i in data.indices) {
                            sum += data[i]
                            meanSquare += (data[i] * data[i]).toDouble()
                        }
                        // Variance of the samples, expressed in decibels relative to 2^30
                        val amplitude = meanSquare - sum * sum / data.size
                        // For samples 3 and 5: sum 8, meanSquare 34, amplitude 34 - 64/2 = 2, rms
                        // 2/2 = 1.
                        val rms = amplitude / data.size
                        val ref: Double = (1 shl 30).toDouble()
                        val db = MAX_DB + 10 * Math.log10(rms / ref)
                        // produce's default channel has no buffer, so this suspends until the
                        // consumer takes the value.
                        send(db.toFloat())
                    }
                }
            }
        }
    }

    suspend fun stop() {
        job?.cancelAndJoin()
        audioEmitter?.stop()
        audioEmitter = null
    }

}
