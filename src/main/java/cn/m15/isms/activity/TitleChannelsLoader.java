/*
 * A Runnable holding the compose activity; whenever it is run, on whatever thread it was posted
 * to, it calls loadChannels on the activity's title bar.
 */
package cn.m15.isms.activity;

final class TitleChannelsLoader
  implements Runnable
{
   TitleChannelsLoader(ComposeMessageActivity activity)
                {
                 this.activity = activity;
                                               }
       
  private ComposeMessageActivity activity;

  public final void run()
  {
      // Redraws the title bar when posted.
      activity.titleBar.loadChannels();
  }
}
