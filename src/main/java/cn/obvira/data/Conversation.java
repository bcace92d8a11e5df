package cn.obvira.data;

import android.content.AsyncQueryHandler;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import cn.m15.isms.IsmsLog;
import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.ProviderUris;
import cn.m15.isms.provider.SingleThreadUris;
import cn.m15.isms.xmpp.IChatManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * One thread of the app's own store (the provider's threads table): its recipients, summary and
 * the channel used to answer it. Instances are shared through ConversationCache.
 */
public class Conversation {
    public static final String[] UNREAD_PROJECTION = { "_id", "read" };
    public static final String[] SYS_THREAD_PROJECTION = { "_id", "sys_threadid" };
    public static final String[] MESSAGE_READ_PROJECTION = { "_id", "sys_threadid", "plus_type" };

    static final String[] ALL_THREADS_PROJECTION = { "_id", "date", "message_count", "recipient_ids",
            "snippet", "read", "error", "has_attachment", "is_private", "is_favorite", "plus_type" };
    private static final int ID = 0;
    private static final int DATE = 1;
    private static final int MESSAGE_COUNT = 2;
    private static final int RECIPIENT_IDS = 3;
    private static final int SNIPPET = 4;
    private static final int READ = 5;
    private static final int ERROR = 6;
    private static final int HAS_ATTACHMENT = 7;
    private static final int IS_PRIVATE = 8;
    private static final int IS_FAVORITE = 9;
    private static final int PLUS_TYPE = 10;

    /** The address picked as channel per thread id (Long to String). */
    public static HashMap defaultChannelMap = new HashMap();

    static ContentValues readContentValues;
    private static boolean loadingThreads;

    final Context context;
    long threadId;
    private ContactList recipients;
    private long date;
    private int messageCount;
    private String snippet;
    private boolean hasUnreadMessages;
    private boolean hasError;
    private boolean hasAttachment;
    private boolean isPrivate;
    private boolean isFavorite;
    private int plusType;

    final Object markAsReadLock = new Object();
    boolean markAsReadBlocked;

    private ArrayList channels;
    private Channel defaultChannel;

    private Conversation(Context context) {
        this.context = context;
        this.recipients = new ContactList();
        this.threadId = 0;
    }

    private Conversation(Context context, long threadId, boolean allowQuery) {
        this.context = context;
        if (!loadFromThreadId(threadId, allowQuery)) {
            this.recipients = new ContactList();
            this.threadId = 0;
        }
    }

    private Conversation(Context context, Cursor cursor, boolean allowQuery) {
        this.context = context;
        fillFromCursor(this, cursor, allowQuery);
    }

    /** A conversation with no recipients and no thread yet. */
    public static Conversation createNew(Context context) {
        return new Conversation(context);
    }

    public static Conversation get(Context context, long threadId, boolean allowQuery) {
        Conversation conv = ConversationCache.findByThreadId(threadId);
        if (conv != null) {
            return conv;
        }
        conv = new Conversation(context, threadId, allowQuery);
        if (conv.threadId > 0) {
            cache(conv);
        }
        return conv;
    }

    /** The conversation with these recipients; its thread is looked up, or created. */
    public static Conversation get(Context context, ContactList recipients, boolean allowQuery) {
        if (recipients.size() < 1) {
            return createNew(context);
        }
        Conversation conv = ConversationCache.findByRecipients(recipients);
        if (conv != null) {
            return conv;
        }
        long threadId = getOrCreateThreadId(context, recipients);
        conv = get(context, threadId, allowQuery);
        if (conv.threadId == 0) {
            conv.setRecipients(recipients);
        }
        return conv;
    }

    /**
     * The uri is the app's own threads/# (the compose intent's data) or an sms:/smsto: uri naming
     * ';'-separated recipients. Anything else gives a new conversation.
     */
    public static Conversation get(Context context, Uri uri, boolean allowQuery) {
        if (uri == null) {
            return createNew(context);
        }
        if (SingleThreadUris.CONTENT_URI.getAuthority().equals(uri.getAuthority())) {
            List segments = uri.getPathSegments();
            if (segments.size() == 2 && "threads".equals(segments.get(0))) {
                try {
                    return get(context, Long.parseLong((String) segments.get(1)), allowQuery);
                } catch (NumberFormatException e) {
                }
            }
            return createNew(context);
        }
        String recipients = getRecipients(uri);
        if (recipients == null) {
            return createNew(context);
        }
        return get(context, ContactList.getByNumbers(recipients, allowQuery, true), allowQuery);
    }

    /** The recipients of an sms:/smsto: uri (the part before any '?'), or null for other uris. */
    private static String getRecipients(Uri uri) {
        String scheme = uri.getScheme();
        if (!"sms".equals(scheme) && !"smsto".equals(scheme)) {
            return null;
        }
        String serialized = uri.getSchemeSpecificPart();
        int pos = serialized.indexOf('?');
        return (pos == -1) ? serialized : serialized.substring(0, pos);
    }

    /** A conversation for one row of startQueryForAll's cursor, refreshing the cached one. */
    public static Conversation from(Context context, Cursor cursor) {
        long threadId = cursor.getLong(ID);
        if (threadId > 0) {
            Conversation conv = ConversationCache.findByThreadId(threadId);
            if (conv != null) {
                fillFromCursor(conv, cursor, false);
                return conv;
            }
        }
        Conversation conv = new Conversation(context, cursor, false);
        cache(conv);
        return conv;
    }

    private static void cache(Conversation conv) {
        try {
            ConversationCache.put(conv);
        } catch (IllegalStateException e) {
            IsmsLog.debug("Conversation: already cached " + conv.threadId);
        }
    }

    /**
     * The app thread holding the messages of a phone (system) thread id, or 0 when none.
     */
    public static long blockQueryGetThreadId(Context context, long sysThreadId) {
        long threadId = 0;
        Cursor cursor = ProviderHelper.query(context, context.getContentResolver(),
                MessageContract.CONTENT_URI, new String[] { "thread_id" }, "sys_threadid=?",
                new String[] { Long.toString(sysThreadId) }, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return threadId;
    }

    /** The thread of exactly these recipients, created by the provider when missing; 0 on failure. */
    static long getOrCreateThreadId(Context context, ContactList recipients) {
        Uri.Builder builder = ProviderUris.THREAD_ID.buildUpon();
        for (Contact contact : recipients) {
            builder.appendQueryParameter("recipient", contact.getNumber());
        }
        long threadId = 0;
        Cursor cursor = ProviderHelper.query(context, context.getContentResolver(), builder.build(),
                new String[] { "_id" }, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    threadId = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return threadId;
    }

    /** Prepares the recipient id cache and fills the conversation cache in the background. */
    public static void init(Context context) {
        RecipientIdCache.initialize(context);
        new Thread(new ConversationUpdateRunnable(context)).start();
    }

    public static boolean loadingThreads() {
        synchronized (ConversationCache.getInstance()) {
            return loadingThreads;
        }
    }

    /**
     * Loads every thread into the cache and drops cached conversations whose thread is gone.
     */
    public static void updateConversations(Context context) {
        synchronized (ConversationCache.getInstance()) {
            if (loadingThreads) {
                return;
            }
            loadingThreads = true;
        }
        HashSet threadsOnDisk = new HashSet();
        Cursor cursor = ProviderHelper.query(context, context.getContentResolver(),
                SingleThreadUris.CONTENT_URI, ALL_THREADS_PROJECTION, null, null, null);
        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long threadId = cursor.getLong(ID);
                    threadsOnDisk.add(Long.valueOf(threadId));
                    Conversation conv = ConversationCache.findByThreadId(threadId);
                    if (conv == null) {
                        cache(new Conversation(context, cursor, true));
                    } else {
                        fillFromCursor(conv, cursor, true);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            synchronized (ConversationCache.getInstance()) {
                loadingThreads = false;
            }
        }
        ConversationCache.retainThreadIds(threadsOnDisk);
    }

    /** Every thread, newest first; column 0 is the thread id. */
    public static void startQueryForAll(AsyncQueryHandler handler, int token) {
        handler.cancelOperation(token);
        handler.startQuery(token, null, SingleThreadUris.CONTENT_URI, ALL_THREADS_PROJECTION, null, null,
                "date DESC");
    }

    /** Sets one column (is_private, is_favorite) of a thread row. */
    public static void startUpdate(AsyncQueryHandler handler, int token, long threadId, String column,
            Integer value) {
        ContentValues values = new ContentValues(1);
        values.put(column, value);
        handler.startUpdate(token, null, ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId),
                values, null, null);
    }

    /**
     * Deletes the thread and its linked phone threads; the handler hears of it with token. It runs on
     * the handler's thread, which is where the handler's delete must be started for its answer to
     * come back there.
     */
    public static void startDelete(Context context, AsyncQueryHandler handler, int token, long threadId) {
        handler.post(new DeleteThreadRunnable(context, threadId, handler, token));
    }

    /** Deletes the threads and their linked phone threads; the handler gets what=35 once, after the last thread. */
    public static void startDeleteThreads(Context context, AsyncQueryHandler queryHandler, int token,
            HashSet threadIds, Handler handler) {
        new Thread(new DeleteThreadsRunnable(new HashSet(threadIds), context, handler)).start();
    }

    /** Marks every message of the threads read, here and in the phone's store. */
    public static void markAllMessagesAsRead(Context context, HashSet threadIds) {
        new Thread(new MarkThreadsReadRunnable(context, new HashSet(threadIds))).start();
    }

    /** The list has been seen: the new-message notifications are brought up to date. */
    public static void markAllConversationsAsSeen(Context context) {
        new Thread(new NotificationUpdateRunnable(context)).start();
    }

    static void buildReadContentValues() {
        if (readContentValues == null) {
            readContentValues = new ContentValues(1);
            readContentValues.put("read", Integer.valueOf(1));
        }
    }

    /** Tells the iChat senders that the unread iChat messages of the conversation were read. */
    static void sendReadReceipts(Conversation conv) {
        ArrayList ids = new ArrayList();
        Cursor cursor = conv.context.getContentResolver().query(MessageContract.CONTENT_URI,
                new String[] { "_id" }, "thread_id=? and read=0 and plus_type=3",
                new String[] { Long.toString(conv.threadId) }, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(Long.valueOf(cursor.getLong(0)));
            }
            cursor.close();
        }
        if (ids.size() > 0) {
            IChatManager.getInstance().acknowledgeReadAll(ids);
        }
    }

    static void clearUnread(Conversation conv) {
        synchronized (conv) {
            conv.hasUnreadMessages = false;
        }
    }

    private static void fillFromCursor(Conversation conv, Cursor c, boolean allowQuery) {
        synchronized (conv) {
            conv.threadId = c.getLong(ID);
            conv.date = c.getLong(DATE);
            conv.messageCount = c.getInt(MESSAGE_COUNT);
            conv.snippet = c.getString(SNIPPET);
            conv.hasUnreadMessages = c.getInt(READ) == 0;
            conv.hasError = c.getInt(ERROR) != 0;
            conv.hasAttachment = c.getInt(HAS_ATTACHMENT) != 0;
            conv.isPrivate = c.getInt(IS_PRIVATE) != 0;
            conv.isFavorite = c.getInt(IS_FAVORITE) != 0;
            conv.plusType = c.getInt(PLUS_TYPE);
        }
        ContactList recipients = ContactList.getByIds(c.getString(RECIPIENT_IDS), allowQuery);
        synchronized (conv) {
            conv.recipients = recipients;
        }
    }

    private boolean loadFromThreadId(long threadId, boolean allowQuery) {
        Cursor c = ProviderHelper.query(context, context.getContentResolver(), SingleThreadUris.CONTENT_URI,
                ALL_THREADS_PROJECTION, "_id=?", new String[] { Long.toString(threadId) }, null);
        if (c == null) {
            return false;
        }
        try {
            if (c.moveToFirst()) {
                fillFromCursor(this, c, allowQuery);
                return true;
            }
        } finally {
            c.close();
        }
        return false;
    }

    /** The thread uri, or null while there is no thread. */
    public synchronized Uri getUri() {
        if (threadId <= 0) {
            return null;
        }
        return ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId);
    }

    public synchronized long getThreadId() {
        return threadId;
    }

    /** The thread id, after creating the thread of the recipients if there is none yet. */
    public synchronized long ensureThreadId() {
        if (threadId <= 0) {
            threadId = getOrCreateThreadId(context, recipients);
        }
        return threadId;
    }

    public void clearThreadId() {
        long id = getThreadId();
        synchronized (ConversationCache.getInstance()) {
            ConversationCache.remove(id);
        }
        synchronized (this) {
            threadId = 0;
        }
    }

    public synchronized ContactList getRecipients() {
        return recipients;
    }

    /** New recipients mean another thread, so the thread id is cleared. */
    public synchronized void setRecipients(ContactList list) {
        recipients = list;
        threadId = 0;
    }

    /** True when the uri (sms:number) names the one recipient of this conversation. */
    public synchronized boolean sameRecipient(Uri uri) {
        int size = recipients.size();
        if (size > 1) {
            return false;
        }
        if (uri == null) {
            return size == 0;
        }
        if (size == 0 || uri.getPathSegments().size() > 0) {
            return false;
        }
        return TextUtils.equals(recipients.get(0).getNumber(), getRecipients(uri));
    }

    /** Marks the thread's messages read in the background, once markAsRead is not blocked. */
    public void markAsRead() {
        new Thread(new MarkAsReadRunnable(this, getUri())).start();
    }

    /** While blocked, markAsRead waits; unblocking lets a waiting one go on. */
    public void blockMarkAsRead(boolean block) {
        synchronized (markAsReadLock) {
            if (block != markAsReadBlocked) {
                markAsReadBlocked = block;
                if (!markAsReadBlocked) {
                    markAsReadLock.notifyAll();
                }
            }
        }
    }

    /** Marks read the phone's own threads of this thread's SMS and MMS messages. */
    void markAsReadSystem() {
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MessageContract.CONTENT_URI, SYS_THREAD_PROJECTION,
                "thread_id=? and (plus_type='1' or plus_type='2')) GROUP BY (sys_threadid",
                new String[] { Long.toString(threadId) }, null);
        if (cursor == null) {
            return;
        }
        ArrayList sysThreadIds = new ArrayList();
        while (cursor.moveToNext()) {
            if (cursor.getLong(1) > 0) {
                sysThreadIds.add(Long.valueOf(cursor.getLong(1)));
            }
        }
        cursor.close();
        buildReadContentValues();
        for (int i = 0; i < sysThreadIds.size(); i++) {
            Uri uri = ContentUris.withAppendedId(MessageColumns.CONVERSATIONS_URI,
                    ((Long) sysThreadIds.get(i)).longValue());
            try {
                resolver.update(uri, readContentValues, null, null);
            } catch (Exception e) {
                IsmsLog.debug("markAsReadSystem: " + e);
            }
        }
    }

    public synchronized void setChannelsData(ArrayList channels) {
        this.channels = channels;
    }

    /** Picks the channel at index of the data last set; false when there is none there. */
    public synchronized boolean setDefaultChannel(int index, Handler handler) {
        if (channels == null || index < 0 || index >= channels.size()) {
            return false;
        }
        defaultChannel = (Channel) channels.get(index);
        return true;
    }

    /** The picked channel, else the first recipient's default channel, else null. */
    public synchronized Channel getDefaultChannel() {
        if (defaultChannel == null && recipients.size() > 0) {
            return recipients.get(0).getDefaultChannel();
        }
        return defaultChannel;
    }

    public synchronized long getDate() {
        return date;
    }

    public synchronized int getMessageCount() {
        return messageCount;
    }

    public synchronized String getSnippet() {
        return snippet;
    }

    public synchronized boolean hasUnreadMessages() {
        return hasUnreadMessages;
    }

    /** The number of unread messages of the thread (queried only when the thread is unread). */
    public int getUnreadCount() {
        if (!hasUnreadMessages() || getThreadId() <= 0) {
            return 0;
        }
        return count("thread_id=? and read=0");
    }

    /** True when the thread holds a draft (type 3) message. */
    public boolean hasDraft() {
        return getThreadId() > 0 && count("thread_id=? and type=3") > 0;
    }

    private int count(String selection) {
        int count = 0;
        Cursor cursor = ProviderHelper.query(context, context.getContentResolver(),
                MessageContract.CONTENT_URI, new String[] { "_id" }, selection,
                new String[] { Long.toString(getThreadId()) }, null);
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /** The mime type of the thread's latest attachment, or "" when it has none. */
    public String getContentType() {
        String type = null;
        if (hasAttachment() && getThreadId() > 0) {
            Cursor cursor = ProviderHelper.query(context, context.getContentResolver(),
                    MessageContract.CONTENT_URI, new String[] { "mime_type" },
                    "thread_id=? and attachment_id>0", new String[] { Long.toString(getThreadId()) },
                    "date DESC");
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    type = cursor.getString(0);
                }
                cursor.close();
            }
        }
        return type == null ? "" : type;
    }

    public synchronized boolean hasError() {
        return hasError;
    }

    public synchronized boolean hasAttachment() {
        return hasAttachment;
    }

    public synchronized boolean isPrivate() {
        return isPrivate;
    }

    public synchronized boolean isFavorite() {
        return isFavorite;
    }

    /** The plus type (1 SMS, 2 MMS, 3 iChat, 4 fetion) of the thread's latest message. */
    public synchronized int getPlusType() {
        return plusType;
    }

    @Override
    public synchronized String toString() {
        return "[" + recipients.serialize() + "] (tid " + threadId + ")";
    }
}
