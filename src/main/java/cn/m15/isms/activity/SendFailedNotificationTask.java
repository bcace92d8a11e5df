package cn.m15.isms.activity;

import cn.m15.isms.transaction.MessagingNotification;

final class SendFailedNotificationTask
  implements Runnable
{

        SendFailedNotificationTask(ComposeMessageActivity activity2, final long threadId2)
                {
                    activity = activity2;
                            threadId = threadId2;
                        }


    private ComposeMessageActivity activity;
  private final long threadId;

  /**
   * Updates the send-failed notification only for the thread id captured at construction.
   */
  public final void run()
  {
    MessagingNotification.updateSendFailedNotificationForThread(activity, threadId);
  }
}
