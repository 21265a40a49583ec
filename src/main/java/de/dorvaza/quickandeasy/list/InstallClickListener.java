/*
 * Click handler for a product row's check-mark button; it shows the install confirmation from
 * ProductRow.startInstall for the captured product id.
 */
package de.dorvaza.quickandeasy.list;

import android.view.View;

final class InstallClickListener implements View.OnClickListener {
   final ProductRow row;
   final String productId;
   InstallClickListener(ProductRow productRow, String productId){
      row = productRow;
      this.productId = productId;
   }
   public final void onClick(View v) {
      ProductRow.startInstall(row.activity, this.productId);
   }
}
