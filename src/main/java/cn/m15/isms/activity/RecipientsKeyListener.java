/*
 * Handles key presses in the recipients editor. While a recipient is selected, each key-down is
 * consumed and only delete removes the marked recipients. With nothing selected, only a delete
 * key-down is handled: it toggles the last recipient when the input is empty and otherwise
 * forwards the delete to the typed text.
 */
package cn.m15.isms.activity;

import android.view.KeyEvent;
import android.view.View;

import java.util.ArrayList;

final class RecipientsKeyListener implements View.OnKeyListener {
    private RecipientsEditor editor;

    RecipientsKeyListener(RecipientsEditor editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (this.editor.hasSelectedItem()) {
            // Key-up events pass through even while a recipient is selected.
            if (event.getAction() != KeyEvent.ACTION_DOWN) {
                return false;
            }
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                RecipientsEditor.removeMarkedItems(this.editor);
            }
        } else if (event.getAction() != KeyEvent.ACTION_DOWN || keyCode != KeyEvent.KEYCODE_DEL) {
            return false;
        } else {
            // With an empty input, delete acts on the recipients. For example, with three
            // recipients the first press toggles the third, and the next press finds a selection
            // and removes it.
            if (this.editor.inputField.getText().length() == 0) {
                ArrayList arrayList = this.editor.items;
                int size = arrayList.size();
                if (size > 0) {
                    ((NewMessageWidgetItem) arrayList.get(size - 1)).toggle();
                }
            } else {
                RecipientsEditor.sendDeleteKey(this.editor);
            }
        }
        return handled;
    }
}
