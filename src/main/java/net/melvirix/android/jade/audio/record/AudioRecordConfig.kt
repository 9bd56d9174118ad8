/*
 * Bundles the four integer settings of an audio recording (input source, sample encoding, channel
 * mask, sample rate in Hz) and gives a ready-made default set.
 */
package net.melvirix.android.jade.audio.record

import android.media.AudioFormat
import android.media.MediaRecorder

data class AudioRecordConfig(val audioSource: Int,
                             val audioEncoding: Int,
                             val channel: Int, val
                             frequency: Int) {

    companion object {

        @JvmStatic fun defaultConfig() = AudioRecordConfig(MediaRecorder.AudioSource.MIC,
                AudioFormat.ENCODING_PCM_16BIT,
                AudioFormat.CHANNEL_IN_MONO,
                44100)
    }
}
