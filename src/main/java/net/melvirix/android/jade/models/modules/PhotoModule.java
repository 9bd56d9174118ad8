/*
 * Module subtype with share text, photo tags and points, plus a back camera flag that is off by
 * default and a sharing flag that is on by default.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class PhotoModule extends Module {

    public String shareText;
    public ArrayList<PhotoTag> tags;
    public boolean backCamera = false;
    public boolean allowSharing = true;
    public int points;
}
