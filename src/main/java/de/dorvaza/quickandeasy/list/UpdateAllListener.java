/*
 * Dialog button for updating everything: when XaverApplication.isUpdateRequired agrees it launches
 * the update activity with request code 100, and otherwise it shows the login_to_get_updates
 * message.
 */
package de.dorvaza.quickandeasy.list;

import android.content.DialogInterface;
import android.content.Intent;

import de.dorvaza.quickandeasy.R;
import de.dorvaza.quickandeasy.XaverApplication;
import de.dorvaza.quickandeasy.update.UpdateManagerController;

final class UpdateAllListener implements DialogInterface.OnClickListener {
   final ProductRow row;
   UpdateAllListener(ProductRow row){
      this.row = row;
   }

   public final void onClick(DialogInterface dialog, int which) {
      if (XaverApplication.isUpdateRequired(row.activity)) {
         Intent intent = UpdateManagerController.createUpdateIntent(row.activity, "", 0, false);
         row.activity.startActivityForResult(intent, 100);
         // The return keeps the login message from showing once the update activity has started.
         return;
      }
      row.activity.showMessage(row.activity.getString(
         R.string.login_to_get_updates), row.activity.getString(R.string.navigation_home));
   }
}
