/*
 * Dialog button handler that starts the update manager for the row's product, reading the id from
 * the row at click time.
 */
package de.dorvaza.quickandeasy.list;

import android.content.DialogInterface;

final class StartUpdateListener implements DialogInterface.OnClickListener {
   final ProductRow row;
   StartUpdateListener(ProductRow row){
      this.row = row;
   }

   public final void onClick(DialogInterface dialog, int which) {
      row.activity.startUpdateManager(row.product.productId).start();
   }
}
