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
        boolean close = true;
        // Back (4) is never consumed so the activity still receives it.
        if (keyCode == 4) {
            return false;
        }
        // While a recipient is selected every key-down (action 0) is consumed, so typing cannot
        // reach the input; only delete (67) acts, removing the selection.
        if (this.editor.hasSelectedItem()) {
            if (event.getAction() != 0) {
                return false;
            }
            if (keyCode == 67) {
                RecipientsEditor.removeMarkedItems(this.editor);
            }
        } else if (event.getAction() != 0 || keyCode != 67) {
            return false;
        } else {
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
        return close;
    }
}
