package cn.m15.isms.activity;

final class ComposeEventListener implements ActionCallback, CursorListener {
    private ComposeMessageActivity activity;

    ComposeEventListener(ComposeMessageActivity activity) {
        this.activity = activity;
    }

    public final void onConfirm() {
        ComposeMessageActivity.dismissAttachPopup(activity);
    }

    public final void onCancel() {
        // Cancel reloads the messages and does not dismiss the panel.
        activity.startMessageQuery();
    }

    public final void onDataChanged() {
        // Rows shown may be unread: they are marked read once the window has focus.
        ComposeMessageActivity.setReadPending(activity);
    }

    public final void onContentChanged() {
        // New rows in the store: the list is queried again.
        onCancel();
    }
}
