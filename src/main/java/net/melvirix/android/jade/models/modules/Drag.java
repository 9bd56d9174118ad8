/*
 * One draggable item: a caption, picture and id, a drop string, a list of answers that starts
 * empty, and points defaulting to 5.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class Drag {

    public String caption;
    public String _id;
    public ArrayList<String> answers = new ArrayList<>();
    public int points = 5;

    public String drop;
    public String picture;
}
