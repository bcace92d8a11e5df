package cn.m15.isms.activity;

import cn.obvira.data.ContactList;
import cn.obvira.data.Conversation;

/**
 * What one row of the conversation list shows, taken from its Conversation when the row is bound.
 * The title is formatted from the recipients on each call, so a contact update shows the new name.
 */
final class ConversationItemData {
    private final Conversation conversation;
    private final long threadId;
    private final int messageCount;
    private final CharSequence snippet;
    private final int unreadCount;
    private final boolean favorite;
    private final boolean draft;
    private final boolean failed;
    private final boolean attachment;
    private final String contentType;

    ConversationItemData(Conversation conversation) {
        this.conversation = conversation;
        this.threadId = conversation.getThreadId();
        this.messageCount = conversation.getMessageCount();
        String text = conversation.getSnippet();
        this.snippet = text == null ? "" : text;
        this.unreadCount = conversation.getUnreadCount();
        this.favorite = conversation.isFavorite();
        this.draft = conversation.hasDraft();
        this.failed = conversation.hasError();
        this.attachment = conversation.hasAttachment();
        this.contentType = conversation.getContentType();
    }

    public final String getTitle() {
        return getRecipients().formatNames(", ");
    }

    public final int getMessageCount() {
        return messageCount;
    }

    public final CharSequence getSnippet() {
        return snippet;
    }

    public final int getUnreadCount() {
        return unreadCount;
    }

    public final boolean isFavorite() {
        return favorite;
    }

    public final boolean isDraft() {
        return draft;
    }

    public final boolean hasFailed() {
        return failed;
    }

    /** The latest attachment's mime type, or "" for a thread without one. */
    public final String getContentType() {
        return contentType == null ? "" : contentType;
    }

    public final boolean hasAttachment() {
        return attachment;
    }

    public final long getThreadId() {
        return threadId;
    }

    public final ContactList getRecipients() {
        return conversation.getRecipients();
    }
}
