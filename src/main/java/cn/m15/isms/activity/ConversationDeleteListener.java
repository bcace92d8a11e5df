package cn.m15.isms.activity;

import android.content.DialogInterface;

import cn.obvira.data.Conversation;

final class ConversationDeleteListener
  implements DialogInterface.OnClickListener
{

        ConversationDeleteListener(ComposeMessageActivity activity, final long threadId)
                {
                    this.activity = activity;
                            this.threadId = threadId;
                        }
  private final long threadId;
  private ComposeMessageActivity activity;


  /**
   * Shows dialog 1 first, then starts deleting the thread. Completion returns with token 1801
   * through the activity's query handler.
   */
  public final void onClick(DialogInterface dialog, int which)
  {
    activity.showDialog(1);
    Conversation.startDelete(activity, activity.queryHandler, 1801, threadId);
  }
}
