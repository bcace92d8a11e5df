package cn.m15.isms.activity;

final class ComposeUpdateRunnable
  implements Runnable
{

  ComposeUpdateRunnable(ComposeMessageActivity activity)
  {
        this.activity = activity;
    }

    private ComposeMessageActivity activity;

  public final void run()
  {
    // The draft text is restored first, so the send state is computed from it.
    activity.restoreDraftText();
    activity.updateSendEnabled();
  }
}
