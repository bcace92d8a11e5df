package cn.obvira.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.SingleThreadUris;

final class DeleteThreadRunnable implements Runnable {
  private final Context context;
  private final long threadId;
  private final AsyncQueryHandler handler;
  private final int token;

  DeleteThreadRunnable(Context paramContext, long paramLong, AsyncQueryHandler paramAsyncQueryHandler, int paramInt) {
	    this.context = paramContext;
	    this.threadId = paramLong;
	    this.handler = paramAsyncQueryHandler;
	    this.token = paramInt;
	  }

  /**
   * Same per-contact deletion as DeleteThreadsRunnable, for one thread. The final delete goes
   * through the AsyncQueryHandler, so completion comes back with the given token.
   */
  public void run() {
	    ContentResolver localContentResolver = context.getContentResolver();
	    // The closing ')' before GROUP BY makes the query return one row per sys_threadid.
	    Cursor cursor = localContentResolver.query(MessageContract.CONTENT_URI, Conversation.SYS_THREAD_PROJECTION, "thread_id=? and (plus_type='1' or plus_type='2')) GROUP BY (sys_threadid", new String[] { Long.toString(this.threadId) }, null);
	    if (cursor != null) {
	      while (cursor.moveToNext()) {
	        long phoneId = cursor.getLong(1);
	        //phoneId 所对应的人的所有协议短信全删掉。
	        
	        
	        if (phoneId > 0) {
	          boolean bool = false;
	          Uri localUri1 = ContentUris.withAppendedId(MessageColumns.CONVERSATIONS_URI, phoneId);
	          try {
	            localContentResolver.delete(localUri1, null, null);
	            bool = true;
	          } catch (Exception localException1) {
	          }
	          // Falls back to deleting by thread id only when deleting by conversation uri threw.
	          if (!bool)
	            try {
	              localContentResolver.delete(MessageColumns.CONTENT_URI,  "thread_id =?", new String[] { Long.toString(phoneId) });
	            } catch (Exception localException2) {
	            }
	        }
	      }
	      cursor.close();
	    }
	    Uri localUri2 = ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, this.threadId);//删除SingleThreadUris.CONTENT_URI表中的数据
	    this.handler.startDelete(this.token, null, localUri2, null, null);
	  }
}
