/*
 * Runs Conversation.updateConversations with the stored context when the runnable is run.
 */
package cn.obvira.data;

import android.content.Context;

final class ConversationUpdateRunnable implements Runnable {
  private final Context context;

  ConversationUpdateRunnable(Context context) {
    this.context = context;
  }

  public final void run() {
    Conversation.updateConversations(this.context);
  }
}
