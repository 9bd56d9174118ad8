package net.melvirix.android.jade.automaton

sealed class SideEffect
