/*
 * An empty subclass that makes games.explor.android.vuforia.Tuple3 available under this package
 * name.
 */
package net.melvirix.android.jade.models.modules;

public class Tuple3 extends games.explor.android.vuforia.Tuple3 {
}
