/*
 * Module subtype holding lists of drops and drags, a picture and a dropType string.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class DragDropModule extends Module {

    /**
     * Values for dropType, which defaults to normal; the field is a plain String and is not
     * checked against them.
     */
    public static final String DROP_TYPE_NORMAL = "normal";
    public static final String DROP_TYPE_DISTRIBUTED = "distributed";
    public static final String DROP_TYPE_VALIDATED = "validated";

    public ArrayList<Drop> drops;
    public ArrayList<Drag> drags;
    public String picture;
    public String dropType = DROP_TYPE_NORMAL;
}
