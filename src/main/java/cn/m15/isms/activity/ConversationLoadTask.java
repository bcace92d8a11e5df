package cn.m15.isms.activity;

/**
 * Defers updateSyncButton to whichever thread or handler runs this task.
 */
final class ConversationLoadTask implements Runnable {
    private ConversationActivity activity;

    ConversationLoadTask(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.updateSyncButton();
    }
}
