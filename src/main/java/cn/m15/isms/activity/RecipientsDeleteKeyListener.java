/*
 * Removes the marked recipients of a RecipientsEditor when delete is pressed down while an item is
 * selected, and consumes that key. Every other key, back included, is passed on unhandled.
 */
package cn.m15.isms.activity;

import android.view.KeyEvent;
import android.view.View;

final class RecipientsDeleteKeyListener implements View.OnKeyListener {
    private RecipientsEditor editor;

    RecipientsDeleteKeyListener(RecipientsEditor editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = true;
        // Back is returned unhandled before any other check, whatever the selection state.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (this.editor.hasSelectedItem() && event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
            RecipientsEditor.removeMarkedItems(this.editor);
        } else {
            handled = false;
        }
        return handled;
    }
}
