package cn.m15.isms.activity;

final class ComposeEventListener implements ActionCallback {
    private ComposeMessageActivity activity;

    ComposeEventListener(ComposeMessageActivity activity2) {
        activity = activity2;
    }

    public final void onConfirm() {
        ComposeMessageActivity.dismissPanel(activity);
    }

    public final void onCancel() {
        // Cancel reloads the messages and does not dismiss the panel.
        activity.startMessageQuery();
    }
}
