/*
 * Subclass of TargetAnimation that adds no members of its own; it is the element type of the
 * animation lists on augmented reality targets.
 */
package net.melvirix.android.jade.models.modules;

import games.explor.android.vuforia.TargetAnimation;

public class ARTargetAnimation extends TargetAnimation {
}
