/*
 * A Runnable that shows the loader activity's result list, attaches the cursor adapter to it and
 * swaps in the cursor given to the constructor. These are view calls, so it has to run on the UI
 * thread.
 */
package cn.m15.isms.activity;

import android.database.Cursor;
import android.view.View;

final class ContactCursorUpdater implements Runnable {
    private final Cursor cursor;
    private CallLogLoader owner;

    ContactCursorUpdater(CallLogLoader loader, Cursor cursor) {
        owner = loader;
        this.cursor = cursor;
    }

    public final void run() {
        owner.activity.resultList.setVisibility(View.VISIBLE);
        owner.activity.resultList.setAdapter(owner.activity.cursorAdapter);
        // changeCursor closes the cursor the adapter held before, so that older cursor must not be
        // used afterwards.
        owner.activity.cursorAdapter.changeCursor(cursor);
    }
}
