/*
 * Label widget type adding background, text and colour strings, each in a normal and a focused
 * variant.
 */
package net.melvirix.android.jade.models.modules;

public class PhotosphereLabelWidget extends PhotosphereWidget {

    public String backgroundNormal;
    public String backgroundFocused;
    public String textNormal;
    public String textFocused;
    public String colorNormal;
    public String colorFocused;


}
