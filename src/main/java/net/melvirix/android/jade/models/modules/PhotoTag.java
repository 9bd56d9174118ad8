/*
 * One tag image given by a file, a type string and a scale defaulting to 0.9.
 */
package net.melvirix.android.jade.models.modules;

public class PhotoTag {

    /**
     * Values for type; the field is a plain String and is not restricted to them.
     */
    public static final String TYPE_PORTRAIT = "portrait";
    public static final String TYPE_LANDSCAPE = "landscape";
    public static final String TYPE_FRONT = "front";
    public static final String TYPE_BACK = "back";

    public String type;
    public String file;
    public float scale = 0.9f;
}
