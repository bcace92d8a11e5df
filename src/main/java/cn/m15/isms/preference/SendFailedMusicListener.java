/*
 * Change listener for the send-failure music list. It marks that screen's ring type as music and
 * stores the chosen path as its ringUri. It takes the title from the owner's titleByPath, then
 * calls setType to save and display it.
 */
package cn.m15.isms.preference;

import android.preference.Preference;

final class SendFailedMusicListener
  implements Preference.OnPreferenceChangeListener
{
  private SendFailedRingSelectPreference owner;

  SendFailedMusicListener(SendFailedRingSelectPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    SendFailedRingSelectPreference.ringTypeIsSystem = false;
    SendFailedRingSelectPreference.ringUri = newValue.toString();
    SendFailedRingSelectPreference.ringName = ((String)this.owner.titleByPath.get(newValue.toString()));
    this.owner.setType();
    return true;
  }
}
