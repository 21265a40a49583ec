/*
 * Shows every saved note from NotesTable as a two-line list and lets the user open the noted page,
 * edit the note text or delete the note through a context menu. loadBookmarks builds a fresh
 * cursor adapter on each call. It runs after creation, after a save and after a delete, so the
 * list follows the table. Row values are read by column index: 0 as the row id, 1 and 2 passed to
 * openDocument, and 4 as the note text. They therefore depend on the order of NotesTable.COLUMNS.
 * The host activity must be a MainActivity, since dialogs and documents are opened through it.
 */
package de.dorvaza.quickandeasy;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import de.dorvaza.quickandeasy.content.MessageDialog;
import de.dorvaza.quickandeasy.database.NotesTable;
import de.dorvaza.quickandeasy.util.DialogButton;

 public class BookmarksFragment extends BaseListFragment {
	 private static final String logTag = "BookmarksFragment";

	 // Konfiguration der zu verwendenden Spalten und deren Anzeige in den ListView´s
	 private static final String[] fromColumns = { 
		 "pagetitle",
		 "note"
	 };
	

	 /**
	  * Paired by position with fromColumns: pagetitle goes to main_text and note goes to sub_text,
	  * so both arrays must keep the same length and order.
	  */
	 private static final int[] toViewIds = new int[] {
		 R.id.main_text,
	 	R.id.sub_text };


	 /**
      * Aktualisiere die Liste aller Einträge, welche als
      * Bookmarks bzw. Lesezeichen markiert sind
      */
     public final void loadBookmarks() {
         setListTitle(getString(R.string.bookmarks));
         setEmptyText(getString(R.string.no_bookmarks_available));

         // SimpleCursorAdapter, like every CursorAdapter, needs an _id column in the cursor, so
         // NotesTable.COLUMNS must include one besides pagetitle and note.
         SimpleCursorAdapter cursorAdapter = new SimpleCursorAdapter(getActivity(),
                                                                     R.layout.two_line_list_item,
                                                                     NotesTable.queryAll(getActivity(), NotesTable.COLUMNS),
                                                                     fromColumns,
                                                                     toViewIds);

          // Wenn die Datenbank keine Einträge enthält, die Liste anpassen
          if (cursorAdapter.getCount() == 0) {
              // With no rows, no adapter is set at all, so getListAdapter() returns null until a
              // later load finds entries.
              setListAdapter(null);
          } else {
              setListAdapter(cursorAdapter);
          }
     }

    @Override
     public void onActivityCreated(Bundle savedInstanceState) {
         super.onActivityCreated(savedInstanceState);
         // The adapter needs getActivity(), which is available from this callback on.
         loadBookmarks();
         setHasOptionsMenu(true);
     }

     @Override
     public void onCreateContextMenu(ContextMenu menu, View v,
             ContextMenu.ContextMenuInfo menuInfo) {
         super.onCreateContextMenu(menu, v, menuInfo);

         // Fülle ein Objekt mit den Einträgen der Menübeschreibung
         MenuInflater inflater = this.getActivity().getMenuInflater();
         // The inflated items edit_bookmark and delete_bookmark are handled in
         // onContextItemSelected.
         inflater.inflate(R.menu.edit_bookmark_menu, menu);
     }

     @Override
     public boolean onContextItemSelected(MenuItem item) {
         // Der zum ausgewählten Eintrag gehörige Kontext bestimmen
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
                 .getMenuInfo();

         // List position of the long-pressed row. It pulls that row's cursor from the current
         // adapter, and SaveNoteListener reuses it later when Save is pressed.
         int index = info.position;

         if (item.getItemId() == R.id.edit_bookmark) { 

        	 // Inhalt des Bereichs bearbeiten
        	 LayoutInflater layoutInflater = LayoutInflater.from(getActivity());
        	 // Inflated without a parent because the view becomes the dialog's content.
        	 View view = layoutInflater.inflate(R.layout.add_bookmark, null);                

        	 final EditText editText = (EditText) view.findViewById(R.id.bookmark);

        	 // Vorher eingetragenen Text aus der Datenbank einlesen
        	 Cursor cursor = (Cursor) getListAdapter().getItem(index);
        	 
        	 // Column 4 holds the note text. It must not be null, because its length is used to
        	 // place the caret at the end.
        	 String noteText = cursor.getString(4);

        	 // Text dem EditText-Element des Dialogs hinzufügen
        	 editText.setText(noteText);
        	 
        	 // Setze den Eingabecursor hinten um den Text ändern zu können
        	 editText.setSelection(noteText.length());
        	 
        	 // Sorgt dafür dass die Eingabe mehrzeilig wird
        	 editText.setSingleLine(false);
        	 
        	 
        	 // setFilters replaces all filters with one 200-character limit that applies only to
        	 // new input, since the text was set before. Example: a stored 250-character note is
        	 // shown in full, but typing adds nothing until the note is shortened below 200.
        	 int maxLength = 200;
        	 InputFilter[] filterArray = new InputFilter[1];
        	 filterArray[0] = new InputFilter.LengthFilter(maxLength);
        	 editText.setFilters(filterArray);
        	 
        	 // OnClickListener, speichert den geänderten Text
        	 DialogButton changeEntry = new DialogButton(R.string.bookmark_button_save,
        			 new SaveNoteListener(this, index, editText));

    		 // OnClickListener, bricht Eingabeprozess ab
    		 DialogButton abortEntry = new DialogButton(R.string.cancel, new CancelListener(this));

    		 // Erzeuge den Dialog
    		 final MessageDialog messageDialog = new MessageDialog(
    				 R.string.edit_bookmark,
    				 null,
    				 changeEntry,
    				 abortEntry,
    				 null,
    				 view,
    				 true);

    		 // Zeige den erzeugten Dialog an
    		 ((MainActivity) getActivity()).showDialog(messageDialog);
        	 } else if (item.getItemId() == R.id.delete_bookmark) {               	
    			 // Lösche den Eintrag
        		 Cursor cursor = (Cursor) getListAdapter().getItem(index);
        		 // Column 0 is the row id used for the delete.
        		 long noteId = cursor.getLong(0);
        		 NotesTable.deleteById(getActivity(), noteId);
        		 Toast.makeText(getActivity(), R.string.bookmark_deleted, Toast.LENGTH_LONG).show();
    			 // Lade die vorhandenen Einträge neu
    			 loadBookmarks();
    			 // After reloading, the options menu is rebuilt so it can reflect the changed
    			 // list.
    			 getActivity().invalidateOptionsMenu();
        	 }

        	 // Every item, handled or not, is reported as consumed, so no other handler sees
        	 // context menu selections.
        	 return true;             

     }

    /**
     * Registriert die Liste für das ContextMenu
     */
    @Override
     public void onStart() {
         super.onStart();
         // The list view exists once the fragment starts. Registering again on each restart only
         // sets the same listener again.
         this.registerForContextMenu(getListView());
     }

    @Override
     public void onListItemClick(ListView l, View v, int position, long id) {
         super.onListItemClick(l, v, position, id);

         // With a cursor adapter, the item is the cursor moved to this row; the type check also
         // skips null.
         Object item = getListView().getItemAtPosition(position);

         if (item instanceof Cursor) {
             Cursor cursor = (Cursor) item;

             String productId = cursor.getString(1);
             String page = cursor.getString(2);

             StringBuilder sb_view = new StringBuilder();
             sb_view.append("Zeige Content aus Bookmarks an, productId=");
             sb_view.append(productId);
             sb_view.append(", pageName=");
             sb_view.append(page);

             // Ergebnis anzeigen lassen
             ((MainActivity) getActivity()).openDocument(productId, page);
         }
     }

    /**
     * Speichert den geänderten Text der Notiz
     */
    static final class SaveNoteListener implements DialogInterface.OnClickListener {
        /**
         * Holds the fragment, the row position and the edit field until the dialog's Save button
         * is pressed.
         */
        final BookmarksFragment fragment;
        final int position;
        final EditText text;

        SaveNoteListener(BookmarksFragment bookmarksFragment, int index, EditText editText) {
            fragment = bookmarksFragment;
            position = index;
            text = editText;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // The row is fetched again by position at click time, so the list must not have
            // changed between opening the dialog and saving.
            Cursor cursor = (Cursor)fragment.getListAdapter().getItem(position);
            // Updates the note by the row id in column 0 with the current text, then reloads the
            // list to show it.
            NotesTable.updateNote(fragment.getActivity(), cursor.getLong(0), text.getText().toString());
            fragment.loadBookmarks();
        }
    }

    static final class CancelListener implements DialogInterface.OnClickListener {
        final BookmarksFragment fragment;

        CancelListener(BookmarksFragment bookmarksFragment) {
            fragment = bookmarksFragment;
        }

        @Override
        public final void onClick(DialogInterface dialog, int id) {
            // Cancelling closes the dialog without touching the database.
            dialog.cancel();
        }
    }
 }
