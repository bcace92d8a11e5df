package cn.m15.isms.activity;

final class TitleChannelsLoader
  implements Runnable
{
   TitleChannelsLoader(ComposeMessageActivity activity2)
                {
                 this.activity = activity2;
                                               }
       
  private ComposeMessageActivity activity;

  public final void run()
  {
      // Redraws the title bar when posted.
      activity.titleBar.loadChannels();
  }
}
