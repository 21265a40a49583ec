package de.dorvaza.quickandeasy.list;

final class TocAdapterRunnable implements Runnable {
   final TocLoaderThread loaderThread;
   TocAdapterRunnable(TocLoaderThread tocLoaderThread){
      this.loaderThread = tocLoaderThread;
   }
   public final void run() {
       // The loader left the cursor at its end, but CursorAdapter moves to each position itself.
       // Highlighting runs after setListAdapter so that highlightItem finds the adapter. The
       // cursor of an earlier load is closed once its adapter is replaced.
       if (loaderThread.fragment.getActivity() == null) {
          loaderThread.cursor.close();
          return;
       }
       TocCursorAdapter previous = (TocCursorAdapter) loaderThread.fragment.getListAdapter();
       TocCursorAdapter adapter = new TocCursorAdapter(loaderThread.fragment.getActivity(), loaderThread.cursor, loaderThread.fragment.highlightId);
       loaderThread.fragment.items = loaderThread.entries;
       loaderThread.fragment.setListAdapter(adapter);       
       if (previous != null) {
          previous.getCursor().close();
       }
       loaderThread.fragment.highlightItem(loaderThread.fragment.highlightId);
   }
}
