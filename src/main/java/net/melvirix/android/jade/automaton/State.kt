package net.melvirix.android.jade.automaton

import kotlinx.coroutines.Job

/**
 * The state of the Automaton.
 */
sealed class State {
    data class WaitingToRetryAppairing(internal val timerJob: Job, val retryCount: Int, val retryInMillis: Long): State()
    data class Appairing(val retryCount: Int): State()
    object Connected : State()
    object Appaired : State()
    object Ready : State()
    object RunningCommand : State()
    object Quitting : State()
    object Done : State()
    object Disconnected : State()
    object Destroyed : State()
    object Connecting : State()
    object Repairing : State()
    object Reappairing : State()
    object Paused : State()
    object Active : State()

    /**
     * Whether the state keeps its course when the socket connects; a wait before the next appairing
     * try stops its timer, as the connection takes over.
     */
    fun stopTimeoutOnConnect(): Boolean {
        if (this !is WaitingToRetryAppairing) return false
        timerJob.cancel()
        return true
    }
}
