/*
 * Runnable that resets the compose activity's composer through its static resetComposer helper.
 */
package cn.m15.isms.activity;

final class ComposeResetTask
  implements Runnable
{
  ComposeResetTask(ComposeMessageActivity activity)
  {
      this.activity = activity;
  }
  private ComposeMessageActivity activity;

  public final void run()
  {
    ComposeMessageActivity.resetComposer(activity);
  }
}
