/*
 * Key listener that closes the activity's menu popup when the menu key arrives while the popup is
 * showing. It always returns false, so the key event still reaches the view's normal handling.
 */
package cn.m15.isms.activity;

import android.view.KeyEvent;
import android.view.View;

final class ConversationKeyListener implements View.OnKeyListener {
    private ConversationActivity activity;
    
    ConversationKeyListener(ConversationActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onKey(View view, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU && activity.menuPopup != null && activity.menuPopup.isShowing()) {
            activity.menuPopup.dismiss();
        }
        return false;
    }
}
