package net.melvirix.android.jade.models.modules;

/**
 * Drop zone of a drag and drop module, as fractions of the picture's width and height.
 */
public class Drop {

    public float left = 0, top = 0, right = 0, bottom = 0;
    public String _id;
}
