package cn.m15.isms.account;

import android.content.Context;
import android.os.Handler;

final class ReportTask
  implements Runnable
{
  private final Context context;
  private final Handler handler;
  private final String text;
  
  ReportTask(String paramString, Handler paramHandler, Context paramContext)
  {
    this.text = paramString;
    this.handler = paramHandler;
    this.context = paramContext;
  }
  
  @Override
  public final void run()
  {
    NetworkUtils.reportAsync(this.text, this.handler, this.context);
  }
}
