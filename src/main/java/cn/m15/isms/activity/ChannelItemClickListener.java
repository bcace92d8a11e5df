/*
 * Handles a tap on a row of the channel picker dialog by switching ComposeTitle's recipients to
 * the chosen position and recording that channel's address as the thread's default. It then closes
 * the dialog.
 */
package cn.m15.isms.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import cn.obvira.data.Channel;
import cn.obvira.data.Conversation;

final class ChannelItemClickListener implements AdapterView.OnItemClickListener {
    private final AlertDialog dialog;
    private ComposeTitle title;

    ChannelItemClickListener(ComposeTitle composeTitle, AlertDialog alertDialog) {
        this.title = composeTitle;
        this.dialog = alertDialog;
    }

    @Override
    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // Any exception is swallowed, so a failed recipient update also skips the default-channel
        // write, yet the dialog below is still dismissed.
        try {
            this.title.updateRecipients(position);
            Conversation.defaultChannelMap.put(this.title.conversation.getThreadId(), ((Channel) this.title.channels.get(position)).address);
        } catch (Exception e) {
        }
        this.dialog.dismiss();
    }
}
