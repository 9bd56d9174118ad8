/*
 * Module subtype holding a list of choices that starts empty, a confirmation flag defaulting to
 * true and a default choice string.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class ChoiceModule extends Module {

    public ArrayList<Choice> choices = new ArrayList<>();
    public boolean askForConfirmation = true;
    public String defaultChoice;
}
