/*
 * Deletes one app thread together with the system conversations behind it. It reads the thread's
 * plus type 1 and 2 messages grouped by sys_threadid and deletes each positive system thread as a
 * conversation. It then asks the AsyncQueryHandler to delete the thread row, and the completion
 * arrives through the handler's onDeleteComplete with the given token.
 */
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

  DeleteThreadRunnable(Context context, long threadId, AsyncQueryHandler handler, int token) {
	    this.context = context;
	    this.threadId = threadId;
	    this.handler = handler;
	    this.token = token;
	  }

  public void run() {
	    ContentResolver resolver = context.getContentResolver();
	    // The selection closes its own parenthesis and appends GROUP BY sys_threadid. It forms
	    // valid SQL, with one row per system thread, only when the provider wraps the selection in
	    // parentheses.
	    Cursor cursor = resolver.query(MessageContract.CONTENT_URI, Conversation.SYS_THREAD_PROJECTION, "thread_id=? and (plus_type='1' or plus_type='2')) GROUP BY (sys_threadid", new String[] { Long.toString(this.threadId) }, null);
	    if (cursor != null) {
	      while (cursor.moveToNext()) {
	        long phoneId = cursor.getLong(1);
	        //phoneId 所对应的人的所有协议短信全删掉。
	        
	        
	        if (phoneId > 0) {
	          boolean deleted = false;
	          Uri uri = ContentUris.withAppendedId(MessageColumns.CONVERSATIONS_URI, phoneId);
	          try {
	            resolver.delete(uri, null, null);
	            deleted = true;
	          } catch (Exception e) {
	          }
	          // If deleting the whole conversation throws, its messages are deleted by thread_id
	          // instead. A second failure is ignored.
	          if (!deleted)
	            try {
	              resolver.delete(MessageColumns.CONTENT_URI,  "thread_id =?", new String[] { Long.toString(phoneId) });
	            } catch (Exception e) {
	            }
	        }
	      }
	      cursor.close();
	    }
	    Uri threadUri = ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, this.threadId);//删除SingleThreadUris.CONTENT_URI表中的数据
	    this.handler.startDelete(this.token, null, threadUri, null, null);
	  }
}
