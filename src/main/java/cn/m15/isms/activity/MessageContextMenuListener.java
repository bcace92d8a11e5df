package cn.m15.isms.activity;

import android.database.Cursor;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.R;
import cn.m15.isms.util.NumberUtils;

final class MessageContextMenuListener implements View.OnCreateContextMenuListener {
    private ComposeMessageActivity activity;

    MessageContextMenuListener(ComposeMessageActivity composeActivity) {
        activity = composeActivity;
    }

    public final void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        // Reads the pressed row, moving the adapter's cursor there for the menu's clicks: column 0
        // is the message id and column 9 the attachment id.
        Cursor cursor = activity.messageAdapter.getCursor();
        cursor.moveToPosition(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        long messageId = cursor.getLong(0);
        long attachmentId = cursor.getLong(9);
        MessageItem messageItem = activity.messageAdapter.getMessageItem(messageId, cursor);
        if (messageItem != null) {
            menu.setHeaderTitle(IsmsApp.getInstance().getResources().getString(R.string.message_options) + "(" + (NumberUtils.stripSipUri(messageItem.address)) + ")");
            // Item ids 30, 14, 21, 24 and 18 all go to this one listener. With order 0, items
            // appear in the order they are added.
            ComposeMenuClickListener composeMenuClickListener = new ComposeMenuClickListener(activity);
            // Resend is offered only for box 5 (failed).
            if (messageItem.box == 5) {
                menu.add(0, 30, 0, R.string.menu_resend).setOnMenuItemClickListener(composeMenuClickListener);
            }
            ComposeMessageActivity.addUriMenuItems(activity, menu, composeMenuClickListener, messageItem);
            if (attachmentId == 0) {
                // Edit needs a single recipient and box 4 or 5. Forward and copy need no attachment.
                if (activity.getRecipientList().size() == 1 && (messageItem.box == 4 || messageItem.box == 5)) {
                    menu.add(0, 14, 0, R.string.menu_edit).setOnMenuItemClickListener(composeMenuClickListener);
                }
                menu.add(0, 21, 0, R.string.menu_forward).setOnMenuItemClickListener(composeMenuClickListener);
                menu.add(0, 24, 0, R.string.copy_message_text).setOnMenuItemClickListener(composeMenuClickListener);
            }
            // Delete is offered for every message.
            menu.add(0, 18, 0, R.string.delete_message).setOnMenuItemClickListener(composeMenuClickListener);
        }
    }
}
