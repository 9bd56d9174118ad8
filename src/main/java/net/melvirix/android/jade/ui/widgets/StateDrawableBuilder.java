/*
 * Gathers optional drawables for the normal, pressed, selected, focused and checked states, and
 * turns them into a StateListDrawable. The setters return the builder so calls can be chained.
 * Setting a drawable again replaces the earlier one.
 */
package net.melvirix.android.jade.ui.widgets;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

/**
 * Builds a {@link StateListDrawable} from a drawable for each state; the normal one shows
 * in any other state.
 */
public class StateDrawableBuilder {

    private Drawable mNormal;
    private Drawable mPressed;
    private Drawable mSelected;
    private Drawable mFocused;
    private Drawable mChecked;

    public StateDrawableBuilder setNormalDrawable(Drawable drawable) {
        mNormal = drawable;
        return this;
    }

    public StateDrawableBuilder setPressedDrawable(Drawable drawable) {
        mPressed = drawable;
        return this;
    }

    public StateDrawableBuilder setSelectedDrawable(Drawable drawable) {
        mSelected = drawable;
        return this;
    }

    public StateDrawableBuilder setFocusedDrawable(Drawable drawable) {
        mFocused = drawable;
        return this;
    }

    public StateDrawableBuilder setCheckedDrawable(Drawable drawable) {
        mChecked = drawable;
        return this;
    }

    public StateListDrawable build() {
        StateListDrawable states = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, so the order here is the
        // priority. A view that is both pressed and checked shows the pressed drawable.
        add(states, android.R.attr.state_pressed, mPressed);
        add(states, android.R.attr.state_selected, mSelected);
        add(states, android.R.attr.state_focused, mFocused);
        add(states, android.R.attr.state_checked, mChecked);
        // An empty state set matches every state, so the normal drawable has to go last or it
        // would hide every entry after it. Without a normal drawable, a view in none of the listed
        // states shows nothing.
        if (mNormal != null) {
            states.addState(new int[]{}, mNormal);
        }
        return states;
    }

    private static void add(StateListDrawable states, int state, Drawable drawable) {
        if (drawable != null) {
            states.addState(new int[]{state}, drawable);
        }
    }
}
