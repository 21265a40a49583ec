package de.dorvaza.quickandeasy;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.EditText;

import de.dorvaza.quickandeasy.database.NotesTable;

final class BookmarksFragment$1 implements DialogInterface.OnClickListener {
    final BookmarksFragment fragment;
    final int position;
    final EditText text;

    BookmarksFragment$1(BookmarksFragment bookmarksFragment, int index, EditText editText) {
        fragment = bookmarksFragment;
        position = index;
        text = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int ival) {
        Cursor list = (Cursor)fragment.getListAdapter().getItem(position);
        NotesTable.updateNote((MainActivity)fragment.getActivity(), list.getLong(0), text.getText().toString());
        fragment.loadBookmarks();
    }
}
