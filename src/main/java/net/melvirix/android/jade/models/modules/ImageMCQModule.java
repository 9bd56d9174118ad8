/*
 * Module subtype with images and answers lists that start empty, points defaulting to 5 and
 * columns defaulting to 0.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class ImageMCQModule extends Module {

    public ArrayList<MCQImage> images = new ArrayList<>();
    public ArrayList<String> answers = new ArrayList<>();
    public int points = 5;
    public int columns;
}
