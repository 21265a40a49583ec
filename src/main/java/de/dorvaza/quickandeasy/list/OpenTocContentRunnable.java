package de.dorvaza.quickandeasy.list;

import de.dorvaza.quickandeasy.MainActivity;
import de.dorvaza.quickandeasy.content.ContentPage;
import de.dorvaza.quickandeasy.content.ContentViewFragment;
import de.dorvaza.quickandeasy.content.PageLoader;

final class OpenTocContentRunnable implements Runnable{
   final TocFragment fragment;
   OpenTocContentRunnable(TocFragment tocFragment) {
   super();
      this.fragment = tocFragment;
   }
   public final void run() {
      // The current page is read before the content fragment is removed, then the table of
      // contents is synced to it. Only a product page is synced, as in onPageSelected.
      ContentPage currentContent = ((MainActivity) this.fragment.getActivity())
            .currentContentPage();
      ((MainActivity) this.fragment.getActivity()).navigator
            .removeFragmentsOfClass(ContentViewFragment.class);
      ((MainActivity) this.fragment.getActivity())
            .selectNavigationItem(((MainActivity) this.fragment
                  .getActivity()).navigator.backStack.peek().title);
      if (currentContent instanceof PageLoader) {
         ((MainActivity) this.fragment.getActivity())
               .openPage(currentContent);
      }
   }
}
