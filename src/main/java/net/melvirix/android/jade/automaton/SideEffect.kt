/*
 * Lists the side effects as singleton objects of a sealed class, so a `when` over SideEffect can
 * cover every case without an else branch.
 */
package net.melvirix.android.jade.automaton

sealed class SideEffect {
    object OnConnect : SideEffect()
    object OnDisconnect : SideEffect()
    object OnSkip : SideEffect()
    object OnRegisterAutomaton : SideEffect()
    object OnLoadRecipe : SideEffect()
    object OnAutomatonConnected : SideEffect()
    object OnDeleteAutomaton : SideEffect()
    object OnCommand : SideEffect()
    object OnQuit : SideEffect()
    object OnStop : SideEffect()
}
