/*
 * Change listener for the music list. It marks the ring type as music, takes the chosen file path
 * as ringUri and looks up its title in the owner's titleByPath. It then calls setType to save the
 * type and show the name.
 */
package cn.m15.isms.preference;

import android.preference.Preference;

final class RingSelectMusicListener
  implements Preference.OnPreferenceChangeListener
{
  private RingSelectPreference owner;

  RingSelectMusicListener(RingSelectPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    RingSelectPreference.ringTypeIsSystem = false;
    RingSelectPreference.ringUri = newValue.toString();
    RingSelectPreference.ringName = ((String)this.owner.titleByPath.get(newValue.toString()));
    this.owner.setType();
    return true;
  }
}
