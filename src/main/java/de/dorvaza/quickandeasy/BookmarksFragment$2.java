package de.dorvaza.quickandeasy;

import android.content.DialogInterface;

final class BookmarksFragment$2 implements DialogInterface.OnClickListener {
    final BookmarksFragment fragment;

    BookmarksFragment$2(BookmarksFragment bookmarksFragment) {
        fragment = bookmarksFragment;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
