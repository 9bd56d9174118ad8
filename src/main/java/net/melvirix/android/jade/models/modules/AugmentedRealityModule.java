/*
 * Module subtype holding an augmented reality database, its list of targets and chroma key
 * settings. The nested class pairs two string fields, xml and dat, and the threshold defaults to
 * 0.65.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class AugmentedRealityModule extends Module {

    public AugmentedRealityDatabase database;
    public ArrayList<AugmentedRealityTarget> targets;
    public String chromaKey;
    public float chromaKeyThreshold = 0.65f;

    public static class AugmentedRealityDatabase {
        public String xml;
        public String dat;
    }
}
