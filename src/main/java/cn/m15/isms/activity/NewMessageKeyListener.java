/*
 * Key listener for a new-message widget item. While the item is marked, a delete key press on the
 * new_message view sends message 27 to the item's handler and consumes the event.
 */
package cn.m15.isms.activity;

import android.os.Message;
import android.view.KeyEvent;
import android.view.View;

import cn.m15.isms.R;

final class NewMessageKeyListener implements View.OnKeyListener {
    private NewMessageWidgetItem item;
    NewMessageKeyListener(NewMessageWidgetItem item) {
        this.item = item;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Unmarked items, other views and other keys return false, so normal key handling still
        // runs.
        if (this.item.marked) {
            switch (v.getId()) {
                case R.id.new_message:
                    // Only the down event acts, so one press sends one message.
                    if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_DEL)) {
                        // With no handler set, the press is still consumed.
                        if (this.item.handler != null) {
                            Message msg = new Message();
                            msg.what = 27;
                            this.item.handler.sendMessage(msg);
                        }
                        return true;
                    }
                    break;
            }
        }
        return false;
    }
}
