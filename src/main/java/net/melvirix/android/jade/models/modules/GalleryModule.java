/*
 * Module subtype whose only added member is a list of Picture objects.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class GalleryModule extends Module {

    public ArrayList<Picture> pictures;
}
