/*
 * Holds the title, icon resource id, click listener and highlight flag of one drawer row; the
 * constructor leaves highlighted false.
 */
package de.dorvaza.quickandeasy;

import android.view.View;

/**
 * Item im Navigation-Drawer
 */
public final class DrawerItem {
    String title;
    int iconRes;
    boolean highlighted;
    View.OnClickListener clickListener;

    public DrawerItem(String title, int iconRes, View.OnClickListener clickListener) {
        this.title = title;
        this.iconRes = iconRes;
        this.clickListener = clickListener;
    }
}
