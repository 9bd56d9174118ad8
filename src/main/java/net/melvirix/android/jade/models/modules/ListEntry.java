/*
 * One list item with text, an icon and an integer order value.
 */
package net.melvirix.android.jade.models.modules;

public class ListEntry {
    public String text;
    public int order;
    public String icon;
}
