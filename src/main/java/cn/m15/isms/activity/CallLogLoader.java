/*
 * Runnable that reads the recent call log and stores column 5 of each row as timesContacted on the
 * ContactItem that the activity's number map holds for the row's column-2 number. It then hands
 * the cursor to the UI thread through ContactCursorUpdater when the activity's loadState is 1, or
 * closes it otherwise.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.database.Cursor;
import android.provider.CallLog;

import cn.m15.isms.contact.ContactItem;

import java.util.HashMap;

final class CallLogLoader implements Runnable {
    private final Context context;
    final SearchContactsActivity activity;

    CallLogLoader(SearchContactsActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final void run() {
        // Only calls from the last 14 days
        long earliestDate = System.currentTimeMillis() - 1209600000L;
        // The selection text carries a GROUP BY on number after the date filter, and rows come
        // newest first.
        Cursor callCursor = context.getContentResolver().query(CallLog.Calls.CONTENT_URI, SearchContactsActivity.PROJECTION, "date > ?) GROUP BY (number ",
                new String[] {Long.toString(earliestDate)}, "date DESC");
        if (callCursor != null) {
            HashMap map = activity.contactSource.getNumberMap();
            while (callCursor.moveToNext()) {
                // Numbers missing from the map are skipped; when two rows map to one contact, the
                // later row's value overwrites the earlier.
                ContactItem contact = (ContactItem) map.get(callCursor.getString(2));
                if (contact != null) {
                    contact.timesContacted = callCursor.getInt(5);
                }
            }
            // moveToFirst rewinds the cursor that the loop left past its last row, and ownership
            // passes to ContactCursorUpdater; on every other state the cursor is closed here.
            if (activity.loadState == 1) {
                callCursor.moveToFirst();
                activity.uiHandler.post(new ContactCursorUpdater(this, callCursor));
            } else {
                callCursor.close();
            }
        }
    }
}
