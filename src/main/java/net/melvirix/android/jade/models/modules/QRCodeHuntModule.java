/*
 * Module subtype holding a list of code strings that starts empty, with points defaulting to 5.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class QRCodeHuntModule extends Module {

    public ArrayList<String> codes = new ArrayList<>();
    public int points = 5;
}
