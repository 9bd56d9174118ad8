/*
 * Builds a vertical menu of mini floating action buttons, each with its title, above an anchor
 * button that opens and closes it. The items are kept as data, and showMenu turns them into rows
 * of views only when the menu opens. closeMenu removes all those rows, so the rows exist only
 * while mShowing is true. Icons and the colour are read when the menu opens, so a change made
 * while it is open shows at the next opening. Tapping a row or its button closes the menu, then
 * reports the item's id and row to the selection listener.
 */
package games.explor.android.fabmenu.view;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

import games.explor.android.fabmenu.listeners.OnFABMenuSelectedListener;
import games.explor.android.fabmenu.listeners.OnMenuStateChangedListener;
import games.explor.android.fabmenu.model.FABMenuItem;

/**
 * A pop-up menu of small floating action buttons, each beside its title, stacked above the anchor button that opens
 * and closes it. Tapping an item closes the menu and tells the {@link OnFABMenuSelectedListener} the item's id.
 */
public class FABMenu extends LinearLayout {
    /**
     * Replaced whole by setMenuItems and never null, since a null list becomes an empty one.
     */
    private ArrayList<FABMenuItem> mItems = new ArrayList<>();
    /**
     * A value of 0 counts as unset: the buttons then keep their default tint (see showMenu).
     */
    private int mMenuBackgroundColor;
    /**
     * True from a showMenu that built rows until the next closeMenu; both check it, so each state
     * listener call happens once per change.
     */
    private boolean mShowing;
    private OnFABMenuSelectedListener mSelectedListener;
    private OnMenuStateChangedListener mStateListener;

    public FABMenu(Context context) {
        this(context, null);
    }

    public FABMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Rows stack top to bottom and line up at the end edge, under the anchor.
        setGravity(Gravity.END);
    }

    public void setMenuItems(ArrayList<FABMenuItem> items) {
        // Closed first so the rows on screen never belong to a replaced list; the new items appear
        // at the next opening.
        closeMenu();
        mItems = items != null ? items : new ArrayList<>();
    }

    /**
     * The anchor opens the menu when it is closed and closes it when it is open.
     */
    public void bindAnchorView(FloatingActionButton anchor) {
        // This replaces any click listener the anchor already had.
        anchor.setOnClickListener(v -> {
            if (mShowing) {
                closeMenu();
            } else {
                showMenu();
            }
        });
    }

    /**
     * The colour of the items' buttons.
     */
    public void setMenuBackgroundColor(int color) {
        mMenuBackgroundColor = color;
    }

    public void setOnFABMenuSelectedListener(OnFABMenuSelectedListener listener) {
        mSelectedListener = listener;
    }

    public void setOnMenuStateChangedListener(OnMenuStateChangedListener listener) {
        mStateListener = listener;
    }

    public boolean isShowing() {
        return mShowing;
    }

    private void showMenu() {
        // An empty list opens nothing: mShowing stays false and onExpand isn't called, so the next
        // anchor tap tries again.
        if (mShowing || mItems.isEmpty()) {
            return;
        }
        // Starts from no children, so rows from an earlier opening can't pile up.
        removeAllViews();
        // 8dp in pixels: at a density of 2.0 this is 16px, and the vertical padding and margins
        // use half of it, 8px.
        int margin = Math.round(8 * getResources().getDisplayMetrics().density);
        for (FABMenuItem item : mItems) {
            LinearLayout row = new LinearLayout(getContext());
            row.setGravity(Gravity.CENTER_VERTICAL);
            TextView title = new TextView(getContext());
            title.setText(item.getTitle());
            title.setPadding(margin, margin / 2, margin, margin / 2);
            row.addView(title);
            FloatingActionButton button = new FloatingActionButton(getContext());
            button.setSize(FloatingActionButton.SIZE_MINI);
            button.setImageDrawable(item.getIconDrawable());
            // A colour of 0 leaves the button's default tint.
            if (mMenuBackgroundColor != 0) {
                button.setBackgroundTintList(ColorStateList.valueOf(mMenuBackgroundColor));
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.setMargins(margin, margin / 2, margin, margin / 2);
            row.addView(button, params);
            // One listener serves both the row and the button, so a tap on either does the same
            // thing. The menu closes before the listener runs, so isShowing() is already false
            // there.
            View.OnClickListener onClick = v -> {
                closeMenu();
                if (mSelectedListener != null) {
                    mSelectedListener.onMenuItemSelected(row, item.getId());
                }
            };
            row.setOnClickListener(onClick);
            button.setOnClickListener(onClick);
            addView(row);
        }
        // Set only once every row has been added.
        mShowing = true;
        if (mStateListener != null) {
            mStateListener.onExpand();
        }
    }

    public void closeMenu() {
        if (!mShowing) {
            return;
        }
        // Removes every row; the next showMenu builds them again.
        removeAllViews();
        mShowing = false;
        if (mStateListener != null) {
            mStateListener.onCollapse();
        }
    }
}
