/*
 * Handles the update button for status 1 with a dialog that uses the update-available string as
 * both title and message. Its start button runs StartUpdateListener, and its cancel button does
 * nothing.
 */
package de.dorvaza.quickandeasy.list;

import android.view.View;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

final class UpdateAvailableListener implements View.OnClickListener {
   final ProductRow row;
   final String productId;

   UpdateAvailableListener(ProductRow productRow,  String productId){
      this.row = productRow;
      this.productId = productId;
   }

   public final void onClick(View v) {
      MessageDialog dialog = new MessageDialog(
         R.string.title_norbi_update_available,
         row.activity.getString(R.string.title_norbi_update_available),
         new DialogButton(R.string.start, new StartUpdateListener(row)), 
         new DialogButton(R.string.cancel, new NoOpListener()), 
         null, null, true);
      row.activity.showDialog(dialog);
   }
}
