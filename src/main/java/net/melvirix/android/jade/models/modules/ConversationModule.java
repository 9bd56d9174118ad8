/*
 * Module subtype whose only added member is a list of Dialog entries, null until assigned.
 */
package net.melvirix.android.jade.models.modules;

import java.util.ArrayList;

public class ConversationModule extends Module {

    public ArrayList<Dialog> dialogs;
}
