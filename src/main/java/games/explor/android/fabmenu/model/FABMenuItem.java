package games.explor.android.fabmenu.model;

import android.graphics.drawable.Drawable;

/**
 * One entry of a {@link games.explor.android.fabmenu.view.FABMenu}: the id handed back when it is tapped, its title
 * and its icon. The icon may be set later (once downloaded); the menu shows the one it holds when it opens.
 */
public class FABMenuItem {
    private final int mId;
    private final String mTitle;
    private Drawable mIconDrawable;

    public FABMenuItem(int id, String title, Drawable icon) {
        mId = id;
        mTitle = title;
        mIconDrawable = icon;
    }

    public int getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public Drawable getIconDrawable() {
        return mIconDrawable;
    }

    public void setIconDrawable(Drawable iconDrawable) {
        mIconDrawable = iconDrawable;
    }
}
