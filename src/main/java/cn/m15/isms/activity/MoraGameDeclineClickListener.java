/*
 * Click listener that declines a game invitation by broadcasting an ICHAT_SEND_GAME intent to the
 * inviter with a thread tag and an empty decline element as body, then closes the active request
 * activity.
 */
package cn.m15.isms.activity;

import android.content.Intent;
import android.view.View;

import cn.m15.isms.xmpp.IChatManager;

final class MoraGameDeclineClickListener
  implements View.OnClickListener
{
        MoraGameDeclineClickListener(MoraGameRequestActivity requestActivity)
                {
                    activity = requestActivity;
                            }
  private MoraGameRequestActivity activity;

  public final void onClick(View view)
   {
       // The thread value is the own account followed by the inviter's number.
       String thread = "<thread>" + IChatManager.account + activity.number + "</thread>";
    Intent intent = new Intent().setAction("cn.m15.isms.ICHAT_SEND_GAME");
      intent.putExtra("body", thread + "<decline><reason></reason></decline>");
      intent.putExtra("to", activity.number);
      activity.context.sendBroadcast(intent);
    MoraGameRequestActivity.activeInstance.finish();
  }
}
