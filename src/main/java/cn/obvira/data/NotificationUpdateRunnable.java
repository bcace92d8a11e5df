/*
 * Calls MessagingNotification.blockingUpdateAllNotifications with the stored context whenever the
 * runnable is run.
 */
package cn.obvira.data;

import android.content.Context;

import cn.m15.isms.transaction.MessagingNotification;

final class NotificationUpdateRunnable implements Runnable {
 private final Context context;

 NotificationUpdateRunnable(Context context) {
   this.context = context;
 }

 public final void run() {
   MessagingNotification.blockingUpdateAllNotifications(this.context);
 }
}
