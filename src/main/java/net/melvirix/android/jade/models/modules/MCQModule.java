/*
 * Module subtype with propositions and answers as string lists, both starting empty, and points
 * defaulting to 5.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class MCQModule extends Module {

    public ArrayList<String> propositions = new ArrayList<>();
    public ArrayList<String> answers = new ArrayList<>();
    public int points = 5;
}
