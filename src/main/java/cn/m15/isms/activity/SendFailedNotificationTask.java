/*
 * Runnable that refreshes the send-failed notification for one conversation thread, using the
 * compose activity as context and the thread id captured at construction.
 */
package cn.m15.isms.activity;

import cn.m15.isms.transaction.MessagingNotification;

final class SendFailedNotificationTask
  implements Runnable
{

        SendFailedNotificationTask(ComposeMessageActivity activity, final long threadId)
                {
                    this.activity = activity;
                            this.threadId = threadId;
                        }


    private ComposeMessageActivity activity;
  private final long threadId;

  public final void run()
  {
    MessagingNotification.updateSendFailedNotificationForThread(activity, threadId);
  }
}
