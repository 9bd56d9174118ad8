/*
 * Module subtype holding a list of pictures, a text, a sound and a loop flag that defaults to
 * false.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Picture;

public class PictureSliderModule extends Module {

    public ArrayList<Picture> pictures;
    public boolean loop;
    public String text;
    public String sound;
}
