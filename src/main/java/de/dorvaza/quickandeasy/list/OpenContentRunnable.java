package de.dorvaza.quickandeasy.list;

import de.dorvaza.quickandeasy.content.ContentPage;
import de.dorvaza.quickandeasy.content.ContentViewFragment;

final class OpenContentRunnable implements Runnable {
   final TitleRow row;
   OpenContentRunnable(TitleRow titleRow){
      this.row = titleRow;
   }
   public final void run() {
      // The current page is read before popTo changes navigation, then reopened after stepping
      // back in history. A null page means nothing is reopened.
      ContentPage currentContent = row.activity.currentContentPage();
      row.activity.navigator.popUntilClass(ContentViewFragment.class);

      row.activity.selectNavigationItem(row.activity.navigator.backStack.peek().title);
      row.activity.navigator.contentFragment.navigateHistory(false);
      if (currentContent != null) {
        row.activity.openPage(currentContent);
      }
   }
}
