/*
 * Runnable that passes its text, handler and context to NetworkUtils.sendFeedback when run; its
 * constructor takes text first and context last, unlike the sibling tasks.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class ReportTask
  implements Runnable
{
  private final Context context;
  private final Handler handler;
  private final String text;
  
  ReportTask(String text, Handler handler, Context context)
  {
    this.text = text;
    this.handler = handler;
    this.context = context;
  }
  
  @Override
  public final void run()
  {
    NetworkUtils.sendFeedback(this.text, this.handler, this.context);
  }
}
