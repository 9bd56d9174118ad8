package net.melvirix.android.jade.models.modules;

/**
 * Multiple Choice Question answer with picture
 */
public class MCQImage {

    public String picture;
    public String _id;
    public String caption;
    public boolean ticked;
}
