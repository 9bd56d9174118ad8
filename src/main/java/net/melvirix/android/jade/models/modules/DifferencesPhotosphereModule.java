/*
 * Module subtype for differences in a photosphere: the difference list, a picture, a cover, a
 * rotation, an orientation and a logo flag defaulting to true.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class DifferencesPhotosphereModule extends Module {

    public ArrayList<PhotosphereDifference> differences;
    public String picture;
    public String cover;
    public Tuple3 rotation;
    public boolean displayLogo = true;
    public int orientation;
}
