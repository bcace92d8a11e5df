package cn.m15.isms.activity;

import android.view.KeyEvent;
import android.view.View;

/**
 * Unlike RecipientsKeyListener, consumes only a delete key-down (67) while a recipient is
 * selected; every other key passes through.
 */
final class RecipientsDeleteKeyListener implements View.OnKeyListener {
    private RecipientsEditor editor;

    RecipientsDeleteKeyListener(RecipientsEditor editor) {
        this.editor = editor;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == 4) {
            return false;
        }
        if (this.editor.hasSelectedItem() && event.getAction() == 0 && keyCode == 67) {
            RecipientsEditor.removeMarkedItems(this.editor);
        } else {
            handled = false;
        }
        return handled;
    }
}
