/*
 * Plain data holder for one keyed, labelled score that starts at zero.
 */
package net.melvirix.android.jade.models.modules;

public class Rating {
    public String key;
    public String label;
    public float score = 0f;
}
