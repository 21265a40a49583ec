/*
 * Handles the confirm button of the clear-history dialog: it wipes the history table, reloads the
 * fragment's list, and then invalidates the options menu so the menu is rebuilt against the now
 * empty list.
 */
package de.dorvaza.quickandeasy;

import android.content.DialogInterface;

import de.dorvaza.quickandeasy.database.HistoryTable;

final class HistoryClearListener implements DialogInterface.OnClickListener {
  final HistoryFragment fragment;
  
  HistoryClearListener(HistoryFragment historyFragment)
  {
    this.fragment = historyFragment;
  }
  
  public final void onClick(DialogInterface dialog, int which)
  {
    HistoryTable.clearHistory(this.fragment.getActivity());
    this.fragment.loadHistory();
    this.fragment.getActivity().invalidateOptionsMenu();
  }
}
