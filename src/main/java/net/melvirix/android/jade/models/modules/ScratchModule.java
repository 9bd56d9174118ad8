/*
 * A Module that defaults objective to 80 and points to 10, leaving foreground unset.
 */
package net.melvirix.android.jade.models.modules;

public class ScratchModule extends Module {
    public int objective = 80;
    public String foreground;
    public int points = 10;
}
