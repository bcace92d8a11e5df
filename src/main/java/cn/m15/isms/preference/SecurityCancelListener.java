/*
 * Dialog button listener tied to a SecurityPreference screen; its click handler is empty, so the
 * button does no work of its own.
 */
package cn.m15.isms.preference;

import android.content.DialogInterface;

final class SecurityCancelListener
  implements DialogInterface.OnClickListener
{
  private SecurityPreference owner;

  SecurityCancelListener(SecurityPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
  }
}
