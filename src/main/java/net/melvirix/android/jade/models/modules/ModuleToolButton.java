package net.melvirix.android.jade.models.modules;

import net.melvirix.android.jade.models.Action;

/**
 * Description of the button to display in NavigationActivity
 */
public class ModuleToolButton {

    public String icon;
    public Action action;
}
