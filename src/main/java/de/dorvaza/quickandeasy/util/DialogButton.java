/*
 * Holds an integer code together with the dialog click listener to run for it, both as public
 * mutable fields.
 */
package de.dorvaza.quickandeasy.util;

import android.content.DialogInterface;

public final class DialogButton {
    public DialogInterface.OnClickListener listener;
    public int code;

    public DialogButton(int code, DialogInterface.OnClickListener listener) {
        this.code = code;
        this.listener = listener;
    }
}
