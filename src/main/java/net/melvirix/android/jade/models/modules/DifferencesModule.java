/*
 * Module subtype pairing one picture with its list of Difference entries.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class DifferencesModule extends Module {

    public String picture;
    public ArrayList<Difference> differences;
}
