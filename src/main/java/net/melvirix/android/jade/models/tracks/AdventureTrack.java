/*
 * A MapTrack subtype that adds image and timer strings for the header, footer, progress and score
 * areas.
 */
package net.melvirix.android.jade.models.tracks;

public class AdventureTrack extends MapTrack {

    public String footerBackground;
    public String progressBackground;

    public String timer;
    public String timerIcon;
    public String headerBackground;
    public String scoreIcon;

}
