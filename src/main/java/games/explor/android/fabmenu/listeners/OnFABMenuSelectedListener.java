package games.explor.android.fabmenu.listeners;

import android.view.View;

/**
 * Told which item of a {@link games.explor.android.fabmenu.view.FABMenu} was tapped.
 */
public interface OnFABMenuSelectedListener {
    /**
     * @param view the tapped item's view
     * @param position the item's id (see {@link games.explor.android.fabmenu.model.FABMenuItem})
     */
    void onMenuItemSelected(View view, int position);
}
