package cn.m15.isms.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.m15.isms.xmpp.IChatManager;

final class MoraGameInviteClickListener
  implements View.OnClickListener
{
        MoraGameInviteClickListener(MoraGameRequestActivity requestActivity)
                {
                    activity = requestActivity;
                            }
  private MoraGameRequestActivity activity;

  /**
   * Starts the game activity with inviter, receiver, nickname and body as extras. A failure to
   * start it is ignored, so the screen still closes.
   */
  public final void onClick(View paramView)
   {
    try
    {
      Intent localIntent = new Intent();
      Bundle localBundle = new Bundle();
      localBundle.putString("jid_Inviteid", IChatManager.account);
      localBundle.putString("jid_Receiveid", activity.number);
      localBundle.putString("jid_IRname", activity.nickname);
      localBundle.putString("jid_body", activity.body);
      localIntent.putExtras(localBundle);
      localIntent.setAction("cn.m15.moragame.myActivity");
      activity.startActivity(localIntent);
    }
    catch (Exception localException)
    {
    }
    // Closes through the static active instance rather than the held activity.
    MoraGameRequestActivity.activeInstance.finish();
  }
}
