package net.melvirix.android.jade.models.modules;

public class Tuple3 {
    public float x;
    public float y;
    public float z;
}
