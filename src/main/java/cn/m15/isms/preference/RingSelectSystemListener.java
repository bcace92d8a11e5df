/*
 * Change listener for the system ringtone entry. It marks the type as system and takes the picked
 * ringtone uri as ringUri. It sets ringName to a fixed summary string rather than the ringtone's
 * title, then calls setType to save the type and update the summary.
 */
package cn.m15.isms.preference;

import android.preference.Preference;

import cn.m15.isms.R;

final class RingSelectSystemListener
  implements Preference.OnPreferenceChangeListener
{
  private RingSelectPreference owner;

  RingSelectSystemListener(RingSelectPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    RingSelectPreference.ringTypeIsSystem = true;
    RingSelectPreference.ringUri = newValue.toString();
    RingSelectPreference.ringName = this.owner.getResources().getString(R.string.setting_current_system_ring_summary);
    this.owner.setType();
    return true;
  }
}
