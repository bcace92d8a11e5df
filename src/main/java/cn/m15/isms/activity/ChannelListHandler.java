/*
 * Rebuilds the channel dropdown adapter from ComposeTitle.channels whenever any message arrives,
 * then refreshes the title and invalidates the list.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.obvira.data.Channel;

final class ChannelListHandler extends Handler {
    private ComposeTitle title;

    ChannelListHandler(ComposeTitle composeTitle) {
        this.title = composeTitle;
    }

    @Override
    public final void handleMessage(Message message) {
        this.title.channelAdapter.clear();
        int size = this.title.channels.size();
        // Channels are added in list order, so an adapter position equals the index into
        // title.channels that ChannelItemClickListener reads.
        for (int i = 0; i < size; i++) {
            this.title.channelAdapter.add((Channel) this.title.channels.get(i));
        }
        // A failing refreshTitle is only logged, so the list is still invalidated below.
        try {
            this.title.refreshTitle();
        } catch (Exception e) {
            Log.d(this.title.TAG, "the composeTilte have a execption is:" + e.toString());
        }
        this.title.channelAdapter.notifyDataSetInvalidated();
        super.handleMessage(message);
    }
}
