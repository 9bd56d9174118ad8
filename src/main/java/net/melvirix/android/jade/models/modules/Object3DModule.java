/*
 * Module subtype holding one Object3D and a background colour, with rotateX on and rotateY off by
 * default.
 */
package net.melvirix.android.jade.models.modules;

public class Object3DModule extends Module {

    public Object3D object;
    public String backgroundColor;
    public boolean rotateX = true;
    public boolean rotateY = false;
}
