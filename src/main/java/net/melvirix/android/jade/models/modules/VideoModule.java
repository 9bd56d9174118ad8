/*
 * A Module that holds a video reference, an autoplay flag (false by default) and text.
 */
package net.melvirix.android.jade.models.modules;

public class VideoModule extends Module {
    public String video;
    public boolean autoplay;
    public String text;
}
