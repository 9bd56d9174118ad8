/*
 * A Module whose only addition is a single video string.
 */
package net.melvirix.android.jade.models.modules;

public class VideosphereModule extends Module {
    public String video;
}
