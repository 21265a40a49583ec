package de.dorvaza.quickandeasy.list;

import de.dorvaza.quickandeasy.MainActivity;

final class TocAdapterRunnable implements Runnable {
   final TocLoaderThread loaderThread;
   TocAdapterRunnable(TocLoaderThread tocLoaderThread){
      this.loaderThread = tocLoaderThread;
   }
   public final void run() {
       // The loader left the cursor at its end, but CursorAdapter moves to each position itself.
       // Highlighting runs after setListAdapter so that highlightItem finds the adapter.
       TocCursorAdapter adapter = new TocCursorAdapter((MainActivity) loaderThread.fragment.getActivity(), loaderThread.cursor, loaderThread.fragment.highlightId);
       loaderThread.fragment.setListAdapter(adapter);       
       loaderThread.fragment.highlightItem(loaderThread.fragment.highlightId);
   }
}
