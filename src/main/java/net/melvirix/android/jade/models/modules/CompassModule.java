package net.melvirix.android.jade.models.modules;

public class CompassModule extends Module {
    /**
     * Custom text to display above the compass
     */
    public String banner;
}
