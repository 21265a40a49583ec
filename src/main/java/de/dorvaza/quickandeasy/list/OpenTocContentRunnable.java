package de.dorvaza.quickandeasy.list;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.content.ContentPage;
import de.dorvaza.quickandeasy.content.ContentViewFragment;

final class OpenTocContentRunnable implements Runnable{
   final TocFragment fragment;
   OpenTocContentRunnable(TocFragment tocFragment) {
   super();
      this.fragment = tocFragment;
   }
   public final void run() {
      // The current page is read before popTo changes navigation, then reopened after stepping
      // back in history. If no page was open, nothing is reopened.
      ContentPage currentContent = ((MainActivity) this.fragment.getActivity())
            .currentContentPage();
      ((MainActivity) this.fragment.getActivity()).navigator
            .popUntilClass(ContentViewFragment.class);
      ((MainActivity) this.fragment.getActivity())
            .selectNavigationItem(((MainActivity) this.fragment
                  .getActivity()).navigator.backStack.peek().title);
      ((MainActivity) this.fragment.getActivity()).navigator.contentFragment
            .navigateHistory(false);
      if (currentContent != null) {
         ((MainActivity) this.fragment.getActivity())
               .openPage(currentContent);
      }
   }
}
