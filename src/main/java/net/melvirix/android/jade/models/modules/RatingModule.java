/*
 * A Module that carries a list of Rating entries, which starts empty rather than null.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class RatingModule extends Module {
    public ArrayList<Rating> ratings = new ArrayList<Rating>();
}
