/*
 * Records audio through AudioRecord, using the settings from AudioRecordConfig.defaultConfig(),
 * and streams it as byte-array chunks over a channel. start creates a Job that is a child of the
 * caller's Job. On Dispatchers.IO it builds the recorder with the platform's minimum buffer size,
 * starts recording, and launches a loop that repeatedly reads into one shared buffer and sends a
 * copy of each read. The recorder is stopped and released when that loop ends or is cancelled.
 * stop cancels the Job and waits for it, releases the recorder, and drops the buffer.
 */
package net.melvirix.android.jade.audio.record

import android.media.AudioRecord
import android.os.Build
import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.produce
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private const val TAG = "AudioEmitter"

class AudioEmitter {

    private val audioRecordConfig = AudioRecordConfig.defaultConfig()

    /**
     * Computed once, on first access, from the configured rate, channel and encoding.
     */
    internal val audioBufferSize: Int by lazy {
        AudioRecord.getMinBufferSize(
                audioRecordConfig.frequency,
                audioRecordConfig.channel,
                audioRecordConfig.audioEncoding)
    }
    private var audioRecord: AudioRecord? = null
    private var buffer: ByteArray? = null
    private var job: Job? = null

    @ExperimentalCoroutinesApi
    suspend fun start(scope: CoroutineScope): ReceiveChannel<ByteArray> {
        job = Job(scope.coroutineContext[Job])
        return scope.produce(job!! + Dispatchers.IO) {
            audioRecord = AudioRecord(
                    @Suppress("MissingPermission")
                    audioRecordConfig.audioSource,
                    audioRecordConfig.frequency,
                    audioRecordConfig.channel,
                    audioRecordConfig.audioEncoding,
                    audioBufferSize
            )

            buffer = ByteArray(audioBufferSize)
            Log.d(TAG, "Recording audio with buffer size of: ${buffer!!.size} bytes")
            audioRecord!!.startRecording()
            launch {
                try {
                    while (isActive) {
                        // The overload taking READ_BLOCKING exists only from API 23, so older
                        // devices use the three-argument read.
                        val read = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            audioRecord!!.read(buffer!!, 0, buffer!!.size, AudioRecord.READ_BLOCKING)
                        } else {
                            audioRecord!!.read(buffer!!, 0, buffer!!.size)
                        }

                        // A negative count is an AudioRecord error code, so the loop ends and the
                        // finally block releases the recorder.
                        if (read < 0) break
                        if (read == 0) continue

                        // The buffer is overwritten by the next read, so each send needs its own
                        // copy; copyOf(read) keeps only the bytes actually read.
                        send(buffer!!.copyOf(read))
                    }
                } finally {
                    // Runs on cancellation or break, so the native recorder is released either
                    // way; clearing the field makes later null-safe calls skip it.
                    audioRecord?.stop()
                    audioRecord?.release()
                    audioRecord = null
                }
            }
        }
    }

    /**
     * Waits for the recording coroutine to finish before releasing the recorder.
     */
    suspend fun stop() {
        job?.cancelAndJoin()
        audioRecord?.stop()
        audioRecord?.release()
        audioRecord = null
        buffer = null
    }

}
