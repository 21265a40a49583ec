/*
 * Dialog button handler that starts the download of the captured product through the row's
 * activity, with request code 100, whichever button index arrives.
 */
package de.dorvaza.quickandeasy.list;

import android.content.DialogInterface;

final class InstallUpdateListener implements DialogInterface.OnClickListener {
   final ProductRow row;
   final String productId;

   InstallUpdateListener(ProductRow productRow, String productId){
      this.row = productRow;
      this.productId = productId;
   }

   public final void onClick(DialogInterface dialog, int which) {
      row.activity.startDownload(productId, 100);
   }
}
