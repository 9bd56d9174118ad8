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
}
