/*
 * A Module with two flags, both false by default, that control asking for name and email.
 */
package net.melvirix.android.jade.models.modules;

public class SessionModule extends Module {
    public boolean askForName = false;
    public boolean askForEmail = false;
}
