/*
 * One selectable option with a label, a picture, an identifier and a list of actions that starts
 * empty rather than null.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

public class Choice {

    public ArrayList<Action> actions = new ArrayList<>();
    public String label;
    public String picture;
    public String _id;
}
