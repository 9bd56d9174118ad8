package games.explor.android.fabmenu.listeners;

/**
 * Told when a {@link games.explor.android.fabmenu.view.FABMenu} opens and closes.
 */
public interface OnMenuStateChangedListener {
    void onExpand();

    void onCollapse();
}
