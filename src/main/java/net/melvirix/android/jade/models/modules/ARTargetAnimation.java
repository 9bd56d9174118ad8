package net.melvirix.android.jade.models.modules;

public class ARTargetAnimation {

    public static final String ANIMATION_TYPE_ROTATION = "rotation";

    public String type;
    public String axis;
    public float speed;
}
