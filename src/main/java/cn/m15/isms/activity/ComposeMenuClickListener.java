/*
 * Handles context-menu picks on a message in ComposeMessageActivity. It builds the MessageItem for
 * the adapter cursor's current row and dispatches on the menu item id to one of five actions built
 * on activity helpers. Ids outside those five return false.
 */
package cn.m15.isms.activity;

import android.view.MenuItem;

final class ComposeMenuClickListener implements MenuItem.OnMenuItemClickListener {
    private ComposeMessageActivity activity;

    ComposeMenuClickListener(ComposeMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuitem) {
        MessageItem item;
        long msgId;
        // Returns false without reading the cursor when the activity reports it invalid; otherwise
        // column 0 of the current row is the message id.
        if (!ComposeMessageActivity.isCursorValid(activity)) {
            return false;
        }
        msgId = activity.messageAdapter.getCursor().getLong(0);
        item = ComposeMessageActivity.getMessageItem(activity, msgId);
        if (item == null) {
            return false;
        }
        switch (menuitem.getItemId()) {
            case 24:
                ComposeMessageActivity.copyToClipboard(activity, item.body);
                return true;
            // Puts the old body back into the working message and sends it to the serialized
            // recipients; this case breaks out and returns false, unlike the other handled ids.
            case 30:
                activity.workingMessage.setText(item.body);
                activity.workingMessage.send(activity.serializedRecipients, item.address, item.id);
                break;
            // Deletion runs only from the confirm dialog's listener; the locked flag goes to both
            // the dialog and the listener.
            case 18:
                UriDeleteClickListener listener = new UriDeleteClickListener(activity,item.uri, item.locked);
                ComposeMessageActivity.showConfirmDialog(activity, listener, item.locked);
                return true;
            case 14:
                ComposeMessageActivity.editMessage(activity, item);
                activity.restoreDraftText();
                return true;
            case 21:
                ComposeMessageActivity.forwardMessage(activity, item);
                return true;
        }
        return false;
    }
}
