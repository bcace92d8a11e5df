/*
 * Deletes several app threads one after another on the calling thread. For each id it deletes the
 * system conversations found among the thread's plus type 1 and 2 messages, falling back to
 * deleting their messages by thread_id. It then deletes the thread row synchronously, and reports
 * to the handler once all ids are done.
 */
package cn.obvira.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.SingleThreadUris;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

final class DeleteThreadsRunnable implements Runnable {
	  private final HashSet threadIds;
	  private final Context context;
	  private final Handler handler;

	  DeleteThreadsRunnable(HashSet threadIds, Context context, Handler handler)
	  {
	    this.threadIds = threadIds;
	    this.context = context;
	    this.handler = handler;
	  }

	  public final void run() {
	    Set ids = Collections.synchronizedSet(this.threadIds);
	    ContentResolver resolver;
	    Cursor cursor;
	    for (Iterator iterator = ids.iterator(); iterator.hasNext();) {
			long id = (Long) iterator.next();

			resolver = this.context.getContentResolver();
			// The grouped query returns one row per sys_threadid, with that id in column 1.
			cursor = resolver.query(MessageContract.CONTENT_URI, Conversation.SYS_THREAD_PROJECTION,
					"thread_id=? and (plus_type='1' or plus_type='2')) GROUP BY (sys_threadid",
					new String[] { String.valueOf(id) }, null);
			if (cursor != null) {
				while (cursor.moveToNext()) {
					long phoneId = cursor.getLong(1);
					// phoneId 所对应的人的所有协议短信全删掉。

					if (phoneId > 0) {
						boolean deleted = false;
						Uri uri = ContentUris.withAppendedId(
								MessageColumns.CONVERSATIONS_URI, phoneId);
						try {
							resolver.delete(uri, null,
									null);
							deleted = true;
						} catch (Exception e) {

						}
						if (!deleted)
							try {
								resolver.delete(MessageColumns.CONTENT_URI,
										"thread_id =?", new String[] { String.valueOf(phoneId) });
							} catch (Exception e) {
							}
					}
				}
				cursor.close();
			}
			// This delete has no try, so an exception here stops the loop, leaving later ids
			// undeleted and sending no message.
			resolver.delete(
					ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, id), null, null);// 删除SingleThreadUris.CONTENT_URI表中的数据
		}
	    // Sends what=35 once, after the last thread is deleted.
	    Message message = new Message();
	    // An empty id set still sends it.
	    message.what = 35;
	    handler.sendMessage(message);
	  }
	}
