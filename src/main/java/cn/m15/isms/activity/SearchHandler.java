/*
 * UI-thread handler driving the contact search's load cycle. Message 20 clears results, sets
 * loadState to 1 and starts a query. Message 21 processes the results, then continues with the
 * queued queries. When that queue is empty, it instead sets loadState to 2 and calls
 * showEmptyResults. Other what values are ignored.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;

final class SearchHandler extends Handler {
    private SearchContactsActivity activity;
    
    SearchHandler(SearchContactsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
            case 20:
                SearchContactsActivity.clearResults(activity);
                activity.loadState = 1;
                SearchContactsActivity.startQuery(activity, activity);
                break;
            case 21:
                SearchContactsActivity.processResults(activity);
                if (activity.queryQueue.size() > 0) {
                    activity.processQueue();
                } else {
                    activity.loadState = 2;
                    SearchContactsActivity.showEmptyResults(activity);
                }
        }
    }
}
