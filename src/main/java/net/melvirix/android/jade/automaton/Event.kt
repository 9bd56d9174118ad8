/*
 * Closed set of events: two data classes wrap a State or a Message of any subtype, and the rest
 * are singleton objects for connection and pairing steps.
 */
package net.melvirix.android.jade.automaton

sealed class Event {

    data class OnStateChange<T : State>(val state: T) : Event()
    data class OnMessageReceived<T: Message>(val message: T) : Event()

    object OnConnected : Event()
    object OnDisconnected : Event()
    object OnDestroyed : Event()
    object OnAppairing : Event()
    object OnAppairingFailed : Event()
    object OnRecipeSent : Event()
    object OnDone : Event()
    object OnRepairing : Event()
    object OnReappairing : Event()

}
