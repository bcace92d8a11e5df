/*
 * Receives the result code of a feedback reply check through the com.mobclick.android callback
 * interface and reports it to the user as a toast over the conversation activity.
 */
package cn.m15.isms.activity;

import android.widget.Toast;

import cn.m15.isms.R;

final class FeedbackToastListener implements com.mobclick.android.a {
    /**
     * Used as the Context for every toast this listener shows.
     */
    private ConversationActivity activity;

    FeedbackToastListener(ConversationActivity activity) {
        this.activity = activity;
    }

    /**
     * Maps feedback reply results 0, 1 and 2 to long toasts; any other
     * code shows nothing.
     */
    @Override
    public final void a(int result) {
        switch (result) {
            case 0:
                Toast.makeText(this.activity, R.string.fb_reply_haveReply, Toast.LENGTH_LONG).show();
                return;
            case 1:
                Toast.makeText(this.activity, R.string.fb_reply_noReply, Toast.LENGTH_LONG).show();
                return;
            case 2:
                Toast.makeText(this.activity, R.string.fb_reply_failToRequest, Toast.LENGTH_LONG).show();
                return;
            default:
                return;
        }
    }
}
