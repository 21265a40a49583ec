package de.dorvaza.quickandeasy.list;

import de.dorvaza.quickandeasy.content.ContentPage;
import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.content.PageLoader;

final class OpenContentRunnable implements Runnable {
   final TitleRow row;
   OpenContentRunnable(TitleRow titleRow){
      this.row = titleRow;
   }
   public final void run() {
      // The current page is read before the content fragment is removed, then the table of
      // contents is synced to it. Only a product page is synced, as in onPageSelected.
      ContentPage currentContent = row.activity.currentContentPage();
      row.activity.navigator.removeFragmentsOfClass(ContentViewFragment.class);

      row.activity.selectNavigationItem(row.activity.navigator.backStack.peek().title);
      if (currentContent instanceof PageLoader) {
        row.activity.openPage(currentContent);
      }
   }
}
