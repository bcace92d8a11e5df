/*
 * Key listener on a compose view that closes the attachment popup when the menu key arrives while
 * the popup is showing.
 */
package cn.m15.isms.activity;

import android.view.KeyEvent;
import android.view.View;

final class ComposeKeyListener
  implements View.OnKeyListener
{
  ComposeKeyListener(ComposeMessageActivity activity)
  {
      this.activity = activity;
  }

  private ComposeMessageActivity activity;

  public final boolean onKey(View v, int keyCode, KeyEvent event)
  {
    // menu key closes the attachment popup
    if ((keyCode == KeyEvent.KEYCODE_MENU) && (activity.attachPopup != null) && (activity.attachPopup.isShowing()))
      activity.attachPopup.dismiss();
    // Returning false leaves the key event unconsumed, so the usual menu handling still runs.
    return false;
  }
}
