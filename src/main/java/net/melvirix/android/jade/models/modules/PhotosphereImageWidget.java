/*
 * Image widget type adding a normal and a focused image to the fields shared by all widgets.
 */
package net.melvirix.android.jade.models.modules;

public class PhotosphereImageWidget extends  PhotosphereWidget {

    public String imageNormal;
    public String imageFocused;
}
