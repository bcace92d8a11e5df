/*
 * Timer task polling one URL's download progress for a MessageListItem. The values 100, -1 and -2
 * end the polling. For box 1 it then posts a runnable to the progress text and cancels and clears
 * the item's timer and task. Any other value, for box 1, posts the percentage to the progress
 * text.
 */
package cn.m15.isms.activity;

import java.util.TimerTask;

final class MessageUpdateTask extends TimerTask {
    private final String url;
    final MessageListItem item;

    MessageUpdateTask(MessageListItem item, String url) {
        this.item = item;
        this.url = url;
    }

    @Override
    public final void run() {
        int downProgress = item.downloader.getProgress(url);

        if(downProgress == 100 || downProgress == -1 || downProgress == -2) {
            if(item.message.box == 1) {
                item.progressText.post(new HideProgressRunnable(this));
                // Both fields are checked, so a later end-state run after they were cleared
                // cancels nothing.
                if(item.progressTimer != null && item.progressTask != null) {
                    item.progressTask.cancel();
                    item.progressTimer.cancel();
                    item.progressTimer = null;
                    item.progressTask = null;
                }
            }
        }else if(item.message.box == 1) {
            item.progressText.post(new ShowPercentRunnable(this, downProgress));
        }
    }
}
