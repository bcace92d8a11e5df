package cn.m15.isms.preference;

import android.content.DialogInterface;

import cn.m15.isms.xmpp.IChatManager;

final class MainPreferenceConfirmListener
  implements DialogInterface.OnClickListener
{
  private MainPreference owner;

  MainPreferenceConfirmListener(MainPreference owner)
  {
    this.owner = owner;
  }

  /**
   * Logs the session out, swaps the logout, password and bind entries for login and register,
   * refreshes the view, then disconnects chat.
   */
  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    this.owner.userSession.logout(false, this.owner);
    this.owner.preferenceScreen.addPreference(this.owner.loginPreference);
    this.owner.preferenceScreen.addPreference(this.owner.registerPreference);
    this.owner.preferenceScreen.removePreference(this.owner.logoutPreference);
    this.owner.preferenceScreen.removePreference(this.owner.amendPasswordPreference);
    this.owner.preferenceScreen.removePreference(this.owner.bindPhonePreference);
    this.owner.onContentChanged();
    IChatManager.getInstance().disconnect();
  }
}
