/*
 * One shared Module instance that declares no fields of its own.
 */
package net.melvirix.android.jade.models.modules

object ProgressionModule : Module()
