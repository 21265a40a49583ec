/*
 * Handles the update button for status -1 by asking whether to update this product or, when the
 * configuration allows it, everything.
 */
package de.dorvaza.quickandeasy.list;

import android.view.View;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.util.DialogButton;
import de.dorvaza.quickandeasy.util.NoOpListener;

final class UpdateActionListener implements View.OnClickListener {
   final ProductRow row;
   final String productId;

   UpdateActionListener(ProductRow productRow,  String productId){
      this.row = productRow;
      this.productId = productId;
   }

   public final void onClick(View v) {
      DialogButton all = null;
      String description;
      int idUpdate;
      // With updateAllPossible the dialog gets complete_update (UpdateAllListener), single_update
      // and cancel; otherwise the first button slot stays null and this product's button reads
      // install.
      if (XaverApplication.getConfiguration().settings.updateConfig.updateAllPossible) {
         all = new DialogButton(R.string.complete_update, new UpdateAllListener(row));
         description = row.activity.getString(R.string.update_all_or_this_product);
         idUpdate = R.string.single_update;
      } else {
         description = row.activity.getString(R.string.update_this_question);
         idUpdate = R.string.install;
      }
      // In both cases this button starts the download of this product with request code 100,
      // through InstallUpdateListener.
      DialogButton one = new DialogButton(idUpdate, new InstallUpdateListener(row, productId));
      DialogButton cancel = new DialogButton(R.string.cancel, new NoOpListener());

      MessageDialog dialog = new MessageDialog(R.string.navigation_updates,
         description, all, one, cancel, null, true);
      row.activity.showDialog(dialog);
   }
}
