/*
 * Click listener that only dismisses the dialog it belongs to, whichever button was pressed.
 */
package de.dorvaza.quickandeasy.util;

import android.content.DialogInterface;

public final class NoOpListener implements DialogInterface.OnClickListener {
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
