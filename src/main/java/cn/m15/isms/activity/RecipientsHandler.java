/*
 * Handles two messages for the recipients editor on the handler's thread. Code 27 performs one
 * delete action with the same three-way choice as RecipientsKeyListener, then returns focus to the
 * input while recipients remain. Code 28 toggles off every marked recipient, then toggles and
 * focuses the one whose number is in RecipientsEditor.pendingNumber, and hides the text cursor.
 */
package cn.m15.isms.activity;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;

final class RecipientsHandler extends Handler {
    private RecipientsEditor editor;

    RecipientsHandler(RecipientsEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        switch (message.what) {
            case 27:
                // A selected recipient is removed; with nothing selected, an empty input selects
                // the last recipient, otherwise the delete key goes on to the typed text.
                if (this.editor.hasSelectedItem()) {
                    RecipientsEditor.removeMarkedItems(this.editor);
                } else if (this.editor.inputField.getText().length() == 0) {
                    ArrayList arrayList = this.editor.items;
                    int size = arrayList.size();
                    if (size > 0) {
                        ((NewMessageWidgetItem) arrayList.get(size - 1)).toggle();
                    }
                } else {
                    RecipientsEditor.sendDeleteKey(this.editor);
                }
                // With no recipients left, focus stays where it is.
                if (this.editor.items.size() != 0) {
                    this.editor.inputField.requestFocus();
                    return;
                }
                return;
            case 28:
                int count = this.editor.items.size();
                // Marked items are toggled off first, so the pending recipient is toggled starting
                // from the unmarked state.
                for (int i = 0; i < count; i++) {
                    NewMessageWidgetItem recipientItem = (NewMessageWidgetItem) this.editor.items.get(i);
                    if (recipientItem.isMarked()) {
                        recipientItem.toggle();
                    }
                }
                // A pending number with no matching item is skipped, leaving every recipient
                // unmarked.
                NewMessageWidgetItem pendingItem = (NewMessageWidgetItem) this.editor.itemsByNumber.get(RecipientsEditor.pendingNumber);
                if (pendingItem != null) {
                    pendingItem.toggleAndFocus();
                }
                this.editor.inputField.setCursorVisible(false);
                return;
            default:
                return;
        }
    }
}
