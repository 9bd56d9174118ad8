/*
 * Module subtype adding only a list of ListEntry items, null until assigned.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class ListModule extends Module {
    public ArrayList<ListEntry> list;
}
