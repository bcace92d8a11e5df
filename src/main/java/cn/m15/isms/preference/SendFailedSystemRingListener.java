/*
 * Change listener for the send-failure system ringtone entry. It sets that screen's type to system
 * and its uri to the picked ringtone. It sets the name to a fixed summary string, then calls
 * setType to save the type and refresh the summary.
 */
package cn.m15.isms.preference;

import android.preference.Preference;

import cn.m15.isms.R;

final class SendFailedSystemRingListener
  implements Preference.OnPreferenceChangeListener
{
  private SendFailedRingSelectPreference owner;

  SendFailedSystemRingListener(SendFailedRingSelectPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    SendFailedRingSelectPreference.ringTypeIsSystem = true;
    SendFailedRingSelectPreference.ringUri = newValue.toString();
    SendFailedRingSelectPreference.ringName = this.owner.getResources().getString(R.string.setting_current_system_ring_summary);
    this.owner.setType();
    return true;
  }
}
