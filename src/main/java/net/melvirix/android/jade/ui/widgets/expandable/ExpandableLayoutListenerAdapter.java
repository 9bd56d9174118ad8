package net.melvirix.android.jade.ui.widgets.expandable;

/**
 * What an {@link ExpandableLinearLayout} tells while it opens and closes; a listener overrides the steps it needs.
 */
public class ExpandableLayoutListenerAdapter {

    public void onPreOpen() {
    }

    public void onPreClose() {
    }

    public void onOpened() {
    }

    public void onClosed() {
    }
}
