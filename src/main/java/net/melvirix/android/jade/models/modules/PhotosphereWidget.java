/*
 * Base for photosphere widgets. It holds an id, a type string, an x, y, z position, yaw, roll and
 * pitch angles, a width and height that both default to 0.2, and action lists for touch and focus.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

import net.melvirix.android.jade.models.Action;

public class PhotosphereWidget {

    /**
     * Values for type, matching the image and label subclasses by name; nothing ties the string to
     * the object's actual class.
     */
    public static final String WIDGET_TYPE_IMAGE = "image";
    public static final String WIDGET_TYPE_LABEL = "label";

    public String _id;
    public float x;
    public float y;
    public float z;
    public float width = 0.2f;
    public float height = 0.2f;
    public ArrayList<Action> onTouch;
    public ArrayList<Action> onFocus;
    public String type;
    public float yaw;
    public float roll;
    public float pitch;

}
