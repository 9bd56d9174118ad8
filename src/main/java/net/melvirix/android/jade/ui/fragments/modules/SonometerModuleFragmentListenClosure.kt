/*
 * Reads amplitudes from the emitter's channel until it closes, switching to the main thread for
 * each reading so that the fragment's volume fields are written only there.
 */
package net.melvirix.android.jade.ui.fragments.modules

import android.util.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Restarts the fragment's amplitude emitter and, on the main thread, feeds every received
 * amplitude into the fragment's volume statistics and its game model.
 */
internal class SonometerModuleFragmentListenClosure(
    private val fragment: SonometerModuleFragment
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Stops any earlier run before starting a new channel in the given scope.
        fragment.amplitudeEmitter.stop()
        val amplitudeChannel = fragment.amplitudeEmitter.start(scope)
        // The loop ends only when the channel closes or the scope is cancelled.
        for (amplitude in amplitudeChannel) {
            withContext(Dispatchers.Main) {
                fragment.currentVolume = amplitude.toInt()

                // A minimum of zero or less counts as unset, so with minVolume 0, a reading of 40
                // becomes the minimum.
                if (fragment.minVolume <= 0 || fragment.currentVolume < fragment.minVolume) {
                    fragment.minVolume = fragment.currentVolume
                }

                if (fragment.maxVolume <= 0 || fragment.currentVolume > fragment.maxVolume) {
                    fragment.maxVolume = fragment.currentVolume
                }

                Log.i(SonometerModuleFragment.TAG, "volume: ${fragment.currentVolume}, min: ${fragment.minVolume}, max: ${fragment.maxVolume}")

                // A null game model skips this update.
                fragment.gameModel?.volume = amplitude.toInt()
            }
        }
    }
}
