package cn.m15.isms.activity;

/**
 * Runnable that reloads the compose screen's content when posted.
 */
final class ComposeResetTask
  implements Runnable
{
  ComposeResetTask(ComposeMessageActivity activity2)
  {
      activity = activity2;
  }
  private ComposeMessageActivity activity;

  public final void run()
  {
    ComposeMessageActivity.resetComposer(activity);
  }
}
