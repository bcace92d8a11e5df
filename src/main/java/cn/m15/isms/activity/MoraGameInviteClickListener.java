/*
 * Click listener that accepts a game invitation by starting the game activity action with inviter,
 * receiver, inviter name and message body as extras, then closes the active request activity.
 */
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

  public final void onClick(View view)
   {
    // startActivity throws when no app handles the action; that failure is dropped and the request
    // screen still finishes.
    try
    {
      Intent intent = new Intent();
      Bundle extras = new Bundle();
      extras.putString("jid_Inviteid", IChatManager.account);
      extras.putString("jid_Receiveid", activity.number);
      extras.putString("jid_IRname", activity.nickname);
      extras.putString("jid_body", activity.body);
      intent.putExtras(extras);
      intent.setAction("cn.m15.moragame.myActivity");
      activity.startActivity(intent);
    }
    catch (Exception ignored)
    {
    }
    MoraGameRequestActivity.activeInstance.finish();
  }
}
