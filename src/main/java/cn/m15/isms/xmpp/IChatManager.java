/*
 * Keeps one process-wide XMPP chat session and its local state: the buddy list loaded from the
 * plus provider, per-account presence, and the ids of bot commands awaiting replies. connect() and
 * the send and acknowledge entry points each start a background task. The login() loop builds the
 * IChatConnection once and registers the extension providers. It then retries connecting with
 * growing waits until it signs in or is stopped. Listeners such as PresenceListener reach back
 * into the package-visible fields and into helpers like sendPacket and notifyListeners. The static
 * running flag is set while the login loop runs and holds back the send tasks; connected is set
 * once sign-in succeeds.
 */
package cn.m15.isms.xmpp;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import cn.m15.isms.R;
import cn.m15.isms.account.NetworkUtils;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.activity.ConversationActivity;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.VersionUtils;
import cn.m15.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.RosterPacket;
import org.jivesoftware.smack.provider.ProviderManager;

public final class IChatManager {
    /**
     * Set true only after login() completes a sign-in, and back to false by disconnect() or by a
     * new login pass; isOnline also asks the connection itself.
     */
    public static boolean connected;
    public static boolean intelligentConnect;
    /**
     * Set by init, which replaces it on every call; getInstance returns null until init has run.
     */
    private static IChatManager instance;
    public static boolean contactsChanged;
    public static boolean resendMessages;
    /**
     * True while a login() loop is active. sendStoredMessage, acknowledgeRead, acknowledgeReadAll
     * and sendGameMessage start no thread while it is set, and sendPacket only calls login() when
     * it is clear.
     */
    public static boolean running;
    public static boolean sendIchat;
    String phoneBookCommand;
    String idPrefix;
    private ConnectionEventListener connectionListener;
    long lastCheck;
    long lastSendTime;
    long startTime;
    long lastPresenceTime;
    private MessageListener messageListener;
    private PingListener iqListener;
    Handler handler;
    private PresenceListener presenceListener;
    private RosterListener rosterListener;
    private static final String[] buddyColumns;
    static final Uri buddyPushUri;
    static final Uri messageUri = MessageContract.CONTENT_URI;
    final static String[] contactColumns;
    final static String[] idProjection;
    final static String[] messageColumns;
    final static String[] phoneColumns;
    final static String[] unreadProjection;
    /**
     * User id of the signed-in session, copied in by loadAccount. It is also the my_user_id filter
     * in loadBuddies and the local part of fullJid.
     */
    public static String account = "";
    /**
     * Maps a person_id (boxed Long) to the ContactGroup holding all of that person's accounts.
     */
    HashMap buddiesById;
    /**
     * Maps a user_name to its ContactGroup; a user_name that appears twice keeps the group of the
     * later row.
     */
    HashMap buddiesByName;
    String fullJid;
    IChatConnection connection;
    Context context;
    RosterStore rosterStorage;
    /**
     * Account the buddy maps were last loaded for; login() reloads them whenever the static
     * account differs.
     */
    private String loadedAccount;
    private HashSet listeners;
    private String password;
    ArrayList buddies;
    /**
     * Maps the packet id of each command sent to the bot to its command type. It is created with
     * the connection and cleared on every successful sign-in.
     */
    HashMap pendingCommands;
    /**
     * Maps a user_name to an Integer state whose bit 0 is the online flag; every loaded buddy
     * starts at 0.
     */
    HashMap presenceMap;
    private Timer timer;
    private TimerTask timerTask;
    public Handler uiHandler;
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener;

    /**
     * Registers for preference changes before reading the send, connect-mode and resend settings.
     * An "ichat_intelligent_connect" value of "0", which is also the default, turns
     * intelligentConnect on, and any other value turns it off. With sending enabled, it asks
     * connect() at once to start a background sign-in.
     */
    private IChatManager(Context context) {
        this.fullJid = "";
        this.connection = null;
        this.rosterStorage = null;
        this.listeners = new HashSet();
        this.buddies = null;
        this.buddiesById = null;
        this.buddiesByName = null;
        this.presenceMap = null;
        this.pendingCommands = null;
        this.timer = null;
        this.timerTask = null;
        this.lastCheck = 0;
        this.uiHandler = new UploadHandler(this);
        this.prefListener = new PreferenceChangeListener(this);
        this.context = context;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this.prefListener);
        sendIchat = prefs.getBoolean("send_ichat", true);
        String ichatConn = prefs.getString("ichat_intelligent_connect", "0");
        if ("0".equals(ichatConn)) {
            intelligentConnect = true;
        } else {
            intelligentConnect = false;
        }
        resendMessages = prefs.getBoolean("resend_ichat_message", false);
        if (sendIchat) {
            connect(null, true);
        }
    }

    static {
        connected = false;
        sendIchat = true;
        resendMessages = false;
        intelligentConnect = true;
        messageColumns = new String[] { "_id", "address", "body", "ext_info", "mime_type", "filename", "resource_id" };
        contactColumns = new String[] { "contact_id", "display_name", "data1" };
        buddyColumns = new String[] { "_id", "person_id", "user_name", "nick_name" };
        phoneColumns = new String[] { "_id", "data1" };
        idProjection = new String[] { "_id" };
        unreadProjection = new String[] { "_id" };
        buddyPushUri = Uri.parse("content://cn.m15.isms.provider/buddyPush");
        instance = null;
        running = false;
        contactsChanged = false;
    }

    public final void addListener(Callback callback) {
        synchronized (this.listeners) {
            this.listeners.add(callback);
        }
    }

    /**
     * Runs each callback's onComplete on the calling thread while holding the listeners lock, so
     * addListener and removeListener from other threads wait until all callbacks return.
     */
    public final void notifyListeners() {
        synchronized (this.listeners) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ((Callback) it.next()).onComplete();
            }
        }
    }

    public final void removeListener(Callback callback) {
        synchronized (this.listeners) {
            this.listeners.remove(callback);
        }
    }

    public static void init(Context context) {
        instance = new IChatManager(context);
    }

    public static IChatManager getInstance() {
        return instance;
    }

    /**
     * Online needs all three: a connection object, the connected flag from a finished sign-in, and
     * the socket checks in IChatConnection.isConnected.
     */
    public final boolean isOnline() {
        if (this.connection == null) {
            return false;
        }
        if (!connected) {
            return false;
        }
        return this.connection.isConnected();
    }

    /**
     * Copies the session's user id into the static account and the password into this manager even
     * when one is empty. It reports true only when both are non-empty.
     */
    public final boolean loadAccount() {
        SessionManager sessionManager = SessionManager.getInstance();
        String phone = sessionManager.getUserId();
        account = phone;
        String password = sessionManager.getPassword();
        this.password = password;
        return !TextUtils.isEmpty(phone) && !TextUtils.isEmpty(password);
    }

    /**
     * A leading "12520" is stripped before normalizing, so a number with that prefix and the bare
     * number look up the same key. Returns false until buddies are first loaded.
     */
    public final boolean hasBuddy(String phone) {
        if (this.buddiesByName == null) {
            return false;
        }
        if (phone.startsWith("12520")) {
            phone = phone.substring(5);
        }
        String normPhone = ApiConfig.normalizePhone(phone);
        if (this.buddiesByName.get(normPhone) != null) {
            return true;
        }
        return false;
    }

    public final HashMap getPresenceMap() {
        return this.presenceMap;
    }

    /**
     * Collapses the stored state to 1 when any bit is set and to 0 when none is. Returns -1 when
     * the map is not built yet or the account was never seen; for example, a state of 2 gives 1.
     */
    public final int getPresence(String account) {
        if (this.presenceMap == null) {
            return -1;
        }
        Integer state = (Integer) this.presenceMap.get(account);
        if (state == null) {
            return -1;
        }
        return state.intValue() > 0 ? 1 : 0;
    }

    /**
     * Cancels the task before the timer and purges it. Nulling the timer lets the next login()
     * start a fresh heartbeat.
     */
    final void stopTimer() {
        if (this.timerTask != null) {
            this.timerTask.cancel();
            this.timerTask = null;
        }
        if (this.timer != null) {
            this.timer.cancel();
            this.timer.purge();
            this.timer = null;
        }
    }

    /**
     * HeartbeatTask runs at once and then every 60000 ms; lastSendTime and startTime start from
     * the same clock reading.
     */
    final void startTimer() {
        this.timer = new Timer();
        this.timerTask = new HeartbeatTask(this);
        this.lastSendTime = System.currentTimeMillis();
        this.startTime = this.lastSendTime;
        this.timer.schedule(this.timerTask, 0, 60000);
    }

    /**
     * Starts a ReconnectTask thread only when sending is enabled, credentials are present, the
     * session is logged in and the chat session is not already online. Otherwise nothing happens
     * and the handler gets no message.
     */
    public final void connect(Handler handler, boolean reconnect) {
        SessionManager sessionManager = SessionManager.getInstance();
        if (sendIchat && loadAccount() && !isOnline() && sessionManager.isLoggedIn()) {
            new Thread(new ReconnectTask(this, handler, reconnect)).start();
        }
    }

    /**
     * Sends the stored row on its own thread; the send is skipped, not queued, while a login loop
     * runs.
     */
    public final void sendStoredMessage(long id) {
        if (!running) {
            new Thread(new SendMessageTask(this, id)).start();
        }
    }

    public final void acknowledgeRead(long id) {
        if (!running) {
            new Thread(new AckTask(this, id)).start();
        }
    }

    public final void acknowledgeReadAll(ArrayList ids) {
        // acknowledgeReadAll and sendGameMessage also need sending enabled and credentials.
        if (sendIchat && loadAccount() && !running) {
            new Thread(new AckListTask(this, ids)).start();
        }
    }

    public final void sendGameMessage(String jid, String body, String type, String key) {
        if (sendIchat && loadAccount() && !running) {
            new Thread(new DeferredSendTask(this, jid, body, type, key)).start();
        }
    }

    /**
     * The flags and presence are cleared right away, before the DisconnectTask thread has closed
     * the connection, so listeners see the offline state at once.
     */
    public final void disconnect() {
        stopTimer();
        new Thread(new DisconnectTask(this)).start();
        connected = false;
        running = false;
        resetPresence();
        notifyListeners();
    }

    /**
     * Blocks the calling thread until sign-in succeeds or running is cleared. ack lets the loop
     * give up with a notification when the network is down during the middle back-off stage.
     */
    public final void login(Handler handler, boolean ack) {
        long attempts;
        // The check and set of running happen under the class lock, so a second caller returns at
        // once instead of starting a second loop.
        synchronized (IChatManager.class) {
        if (!running) {
            connected = false;
            resetPresence();
            // The connection, the extension providers, the roster store and the command map are
            // set up only the first time; later calls reuse them.
            if (this.connection == null) {
                ConnectionConfiguration configuration = new ConnectionConfiguration(ApiConfig.chatHost, ApiConfig.chatPort, "im.chat.example");
                // Smack's own reconnection is turned off, because this loop does the retrying.
                configuration.setReconnectionAllowed(false);
                this.connection = new IChatConnection(configuration);
                ProviderManager providerManager = ProviderManager.getInstance();
                providerManager.addExtensionProvider("status", "m15:message:status", new StatusExtensionProvider());
                providerManager.addExtensionProvider("transfer", "m15:message:transfer", new TransferExtensionProvider());
                providerManager.addExtensionProvider("game", "m15:message:game", new GameExtensionProvider());
                providerManager.addExtensionProvider("location", "m15:message:location", new LocationExtensionProvider());
                providerManager.addExtensionProvider("calendar", "m15:message:calendar", new CalendarExtensionProvider());
                providerManager.addExtensionProvider("contact", "m15:message:contact", new ContactExtensionProvider());
                providerManager.addIQProvider("ping", "urn:xmpp:ping", new PingProvider());
                if (this.rosterStorage == null) {
                    // The roster store is built from the "version" value in the "ismspreferences"
                    // file, or "0" when absent, and the buddy list is loaded right after.
                    String version = this.context.getSharedPreferences("ismspreferences", Context.MODE_PRIVATE).getString("version", "0");
                    this.rosterStorage = new RosterStore(version);
                    this.connection.setRosterStorage(this.rosterStorage);
                    loadBuddies();
                }
                this.pendingCommands = new HashMap();
                // The locale language picks the prefix sent to the secretary: "zh" gives
                // "cn_android:", and any other language gives "en_android:".
                if (TextUtils.equals(Locale.getDefault().getLanguage(), "zh")) {
                    this.idPrefix = "cn_android:";
                } else {
                    this.idPrefix = "en_android:";
                }
            }
            // Reloads buddies when the signed-in account has changed since the last load, or when
            // an earlier load left loadedAccount unset.
            if (!TextUtils.equals(this.loadedAccount, account)) {
                loadBuddies();
            }
            running = true;
            notifyListeners();
            attempts = 0;
            // The heartbeat starts only if no timer exists, so repeated logins do not stack
            // timers.
            if (this.timer == null) {
                startTimer();
            }
        } else {
            return;
        }
        }
        while (running) {
            // Wait in 10 s steps, backing off after repeated failed attempts
            int delay = 1;
            // attempts counts finished passes. Passes 1 to 8 wait one 10 s step, passes 9 to 14
            // wait six steps (60 s), and from pass 15 on each pass waits thirty steps (300 s).
            if (attempts > 13) {
                delay = 30;
            } else if (attempts > 7) {
                // Only in the middle stage, and only when ack is set, a missing network ends the
                // loop with the failure notification instead of waiting longer.
                if (ack && !NetworkUtils.isNetworkAvailable(this.context)) {
                    showNotification();
                    running = false;
                    notifyListeners();
                    break;
                }
                delay = 6;
            }
            // An interrupt does not count down a step, so that step is slept again; clearing
            // running ends the wait after the current 10 s sleep.
            while (running && delay > 0) {
                try {
                    Thread.sleep(10000);
                    delay--;
                } catch (InterruptedException e) {
                }
            }
            attempts++;
            // Without network the pass is still counted, so the back-off keeps growing while
            // offline.
            if (NetworkUtils.isNetworkAvailable(this.context) && running) {
                try {
                    // Any old authenticated session is closed first. The old listeners are removed
                    // before new ones are added, so retries never leave duplicate listeners on the
                    // reused connection.
                    if (this.connection.isAuthenticated()) {
                        this.connection.shutdownIChat();
                    }
                    if (this.connection != null) {
                        if (this.presenceListener != null) {
                            this.connection.removePacketListener(this.presenceListener);
                        }
                        if (this.rosterListener != null) {
                            this.connection.removePacketListener(this.rosterListener);
                        }
                        if (this.messageListener != null) {
                            this.connection.removePacketListener(this.messageListener);
                        }
                        if (this.iqListener != null) {
                            this.connection.removePacketListener(this.iqListener);
                        }
                        if (this.connectionListener != null) {
                            this.connection.removeConnectionListener(this.connectionListener);
                        }
                    }
                    this.presenceListener = null;
                    this.rosterListener = null;
                    this.messageListener = null;
                    this.iqListener = null;
                    this.connectionListener = null;
                    this.presenceListener = new PresenceListener(this);
                    this.connection.addPacketListener(this.presenceListener, new PacketTypeFilter(Presence.class));
                    this.rosterListener = new RosterListener(this);
                    this.connection.addPacketListener(this.rosterListener, new PacketTypeFilter(RosterPacket.class));
                    this.messageListener = new MessageListener(this);
                    this.connection.addPacketListener(this.messageListener, new PacketTypeFilter(Message.class));
                    this.iqListener = new PingListener(this);
                    this.connection.addPacketListener(this.iqListener, new PacketTypeFilter(PingIQ.class));
                    // IChatConnection.connect() only opens the stream; the sign-in comes from this
                    // login call with the loaded account and password.
                    this.connection.connect();
                    this.connection.login(account, this.password);
                    Log.d("iSMS", "iChat logined");
                    this.fullJid = account + "@im.chat.example";
                    // Ids of commands from earlier sessions are dropped before the new session's
                    // commands are recorded.
                    this.pendingCommands.clear();
                    this.connectionListener = new ConnectionEventListener(this);
                    this.connection.addConnectionListener(this.connectionListener);
                    // After sign-in the bot receives, in order, the client info (type 3),
                    // "pb_status" (type 1), "pn=" (type 4) and "pn_roster" (type 5).
                    sendCommand(3, "client:{\"vsn\":\"android " + VersionUtils.getVersionName(this.context) + "\", \"feature\":\"server_ping\"}");
                    this.lastPresenceTime = System.currentTimeMillis();
                    sendCommand(1, "pb_status");
                    sendCommand(4, "pn=");
                    sendCommand(5, "pn_roster");
                    NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
                    try {
                        nm.cancel(R.string.ichat_notification_ongoing_started);
                    } catch (Exception ex) {
                    }
                    // Success sets connected and clears running, which ends the loop. Any
                    // exception leaves running set, so the next pass retries.
                    connected = true;
                    running = false;
                } catch (Exception ex) {
                }
            }
        }
        // When the loop ends without a sign-in, whether stopped or given up, a caller's handler
        // receives what 23 with arg1 0; listeners are told either way.
        if (!connected && handler != null) {
            android.os.Message failedMsg = new android.os.Message();
            failedMsg.what = 23;
            failedMsg.arg1 = 0;
            handler.sendMessage(failedMsg);
        }
        notifyListeners();
    }

    /**
     * Reuses the received packet: from and to are swapped, the type becomes error, and an
     * ErrorExtension is added before it is sent back.
     */
    void sendErrorReply(Message message) {
        String from = message.getFrom();
        message.setFrom(message.getTo());
        message.setTo(from);
        message.setType(Message.Type.error);
        message.addExtension(new ErrorExtension());
        sendPacket(message);
    }

    /**
     * Fills the fields that every incoming chat row shares: plus_type 3, the current date, unread,
     * and type 1. The new row's _id is read from the last path segment of the returned Uri and
     * broadcast as the messageId extra of the ICHAT_RECEIVE intent.
     */
    void saveIncomingMessage(ContentValues values) {
        values.put("plus_type", Integer.valueOf(3));
        values.put("date", Long.valueOf(System.currentTimeMillis()));
        values.put("read", Integer.valueOf(0));
        values.put("type", Integer.valueOf(1));
        long id = Long.parseLong(this.context.getContentResolver().insert(MessageContract.CONTENT_URI, values).getLastPathSegment());
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putLong("messageId", id);
        intent.setAction("cn.m15.isms.ICHAT_RECEIVE");
        intent.putExtras(bundle);
        this.context.sendBroadcast(intent);
    }

    /**
     * Sends a received status for the peer's message id back to its sender, and counts it as
     * traffic in lastSendTime.
     */
    void sendReceivedReceipt(String messageId, String to) {
        Message message = new Message();
        message.setFrom(this.fullJid);
        message.setTo(to);
        message.setType(Message.Type.chat);
        StatusExtension statusExtension = new StatusExtension();
        statusExtension.markReceived();
        statusExtension.setMessageId(messageId);
        message.addExtension(statusExtension);
        sendPacket(message);
        this.lastSendTime = System.currentTimeMillis();
    }

    /**
     * The row's ext_info is used as the peer's message id. No receipt goes out when the row is
     * missing or when either address or ext_info is empty.
     */
    void sendReadReceipt(long id) {
        Cursor cursor = this.context.getContentResolver()
                .query(MessageContract.CONTENT_URI, messageColumns, "_id=?", new String[]{String.valueOf(id)}, null);
        String extInfo;
        String address;
        if (cursor != null) {
            if (cursor.moveToNext()) {
                address = cursor.getString(1);
                extInfo = cursor.getString(3);
            } else {
                extInfo = "";
                address = "";
            }
            cursor.close();
        } else {
            extInfo = "";
            address = "";
        }
        if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(extInfo)) {
            Message message = new Message();
            message.setFrom(this.fullJid);
            message.setTo(address + "@im.chat.example");
            message.setType(Message.Type.chat);
            StatusExtension statusExtension = new StatusExtension();
            statusExtension.markRead();
            statusExtension.setMessageId(extInfo);
            message.addExtension(statusExtension);
            sendPacket(message);
            this.lastSendTime = System.currentTimeMillis();
        }
    }

    void sendMessageNow(long id) {
        String messageId = Long.toString(id);
        Cursor cursor = this.context.getContentResolver().query(MessageContract.CONTENT_URI, messageColumns, "_id=?", new String[]{messageId}, null);
        if (cursor != null) {
            if (cursor.moveToNext()) {
                String address = cursor.getString(1);
                String body = cursor.getString(2);
                Message message = new Message();
                message.setFrom(this.fullJid);
                String to;
                if (TextUtils.equals(address, "15114")) {
                    body = this.idPrefix + body;
                    to = "15114@secretary.im.chat.example";
                } else {
                    to = address + "@im.chat.example";
                }
                message.setTo(to);
                message.setType(Message.Type.chat);
                message.setPacketID(messageId);
                String filename = cursor.getString(5);
                if (!TextUtils.isEmpty(filename)) {
                    if (to.equals("15114@secretary.im.chat.example")) {
                        // The language is the part of idPrefix before its first underscore, so
                        // "cn_android:" with an image gives "cn:image".
                        String language = this.idPrefix.substring(0, this.idPrefix.indexOf('_'));
                        String mimeType = cursor.getString(4);
                        message.setBody(MimeTypes.isImage(mimeType)
                                ? language + ":image"
                                : MimeTypes.isAudio(mimeType)
                                ? language + ":sound"
                                : language + ":binary");
                    } else {
                        // resource_id is sent as the transfer uuid, and the MIME type is reduced
                        // to image, sound or binary.
                        TransferExtension transferExtension = new TransferExtension();
                        transferExtension.setUuid(cursor.getString(6));
                        transferExtension.setName(filename);
                        String mimeType = cursor.getString(4);
                        if (MimeTypes.isImage(mimeType)) {
                            transferExtension.setType("image");
                        } else if (MimeTypes.isAudio(mimeType)) {
                            transferExtension.setType("sound");
                        } else {
                            transferExtension.setType("binary");
                        }
                        message.addExtension(transferExtension);
                        message.setBody(null);
                    }
                } else {
                    message.setBody(body);
                }
                boolean sent = sendPacket(message);
                this.lastSendTime = System.currentTimeMillis();
                if (!to.equals("15114@secretary.im.chat.example")) {
                    if (sent) {
                        updateMessageType(messageId, 7);
                    } else {
                        updateMessageType(messageId, 5);
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * A null key makes the message normal and "error" makes it an error; any other key leaves the
     * type the new Message already has. The game is always fingerguessing.
     */
    void sendGameMessageNow(String jid, String body, String type, String key) {
        Message message = new Message();
        message.setFrom(this.fullJid);
        message.setTo(jid + "@im.chat.example");
        if (key == null) {
            message.setType(Message.Type.normal);
        } else if (key.equals("error")) {
            message.setType(Message.Type.error);
        }
        message.setBody(null);
        GameExtension gameExtension = new GameExtension();
        gameExtension.setGame("fingerguessing");
        gameExtension.setBody(body);
        gameExtension.setType(type);
        message.addExtension(gameExtension);
        sendPacket(message);
        this.lastSendTime = System.currentTimeMillis();
    }

    void sendBotCommand(String body) {
        sendCommand(0, body);
    }

    /**
     * Records the generated packet id with the command type in pendingCommands for later lookup by
     * id.
     */
    private void sendCommand(int type, String body) {
        Message packet = new Message();
        packet.setFrom(this.fullJid);
        packet.setTo("bot@bot.im.chat.example");
        packet.setBody(body);
        packet.setType(Message.Type.chat);
        sendPacket(packet);
        this.pendingCommands.put(packet.getPacketID(), Integer.valueOf(type));
    }

    /**
     * Returns false instead of throwing, and the packet is not resent. An IllegalStateException
     * from the connection starts login() on this very thread when no loop runs, blocking until
     * that loop ends. A null connection raises a NullPointerException that is caught.
     */
    boolean sendPacket(Packet packet) {
        try {
            this.connection.sendPacket(packet);
            return true;
        } catch (IllegalStateException ex) {
            if (!running) {
                login(null, false);
                return false;
            }
            return false;
        } catch (NullPointerException ex) {
            return false;
        }
    }

    /**
     * Sets the type column of the one message row whose _id is messageId.
     */
    public final void updateMessageType(String messageId, int type) {
        ContentResolver resolver = this.context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("type", Integer.valueOf(type));
        resolver.update(MessageContract.CONTENT_URI, values, "_id=?", new String[]{messageId});
    }

    /**
     * Marks every known account offline without removing entries; nothing happens before the first
     * buddy load.
     */
    private void resetPresence() {
        if (this.buddies != null) {
            Iterator it = this.presenceMap.entrySet().iterator();
            while (it.hasNext()) {
                ((Map.Entry) it.next()).setValue(Integer.valueOf(0));
            }
        }
    }

    /**
     * Rows of the current account are grouped by person_id. For example, rows (_id 1, person 7,
     * "a") and (_id 2, person 7, "b") make one group with accounts [a, b] and accountRowIds [1,
     * 2], named from the first row's nick_name. Each user_name also maps to its group and starts
     * with presence 0.
     */
    private void loadBuddies() {
        if (this.buddies == null) {
            this.buddies = new ArrayList();
            this.buddiesById = new HashMap();
            this.buddiesByName = new HashMap();
            this.presenceMap = new HashMap();
        } else {
            this.buddies.clear();
            this.buddiesById.clear();
            this.buddiesByName.clear();
            this.presenceMap.clear();
        }
        // With no account the maps stay empty. When the query returns null, loadedAccount keeps
        // its old value, so the next login() tries again.
        if (TextUtils.isEmpty(account)) {
            this.loadedAccount = account;
        } else {
            ContentResolver resolver = this.context.getContentResolver();
            Cursor cursor = ProviderHelper.query(this.context, resolver, PlusContract.CONTENT_URI, buddyColumns, "my_user_id=?", new String[]{account}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String userName = cursor.getString(2);
                    long personId = cursor.getLong(1);
                    ContactGroup contactGroup = (ContactGroup) this.buddiesById.get(personId);
                    if (contactGroup != null) {
                        contactGroup.accountRowIds.add(Long.valueOf(cursor.getLong(0)));
                    } else {
                        contactGroup = new ContactGroup();
                        contactGroup.accountRowIds.add(Long.valueOf(cursor.getLong(0)));
                        contactGroup.personId = cursor.getLong(1);
                        contactGroup.displayName = cursor.getString(3);
                        this.buddies.add(contactGroup);
                        this.buddiesById.put(contactGroup.personId, contactGroup);
                    }
                    contactGroup.accounts.add(userName);
                    this.buddiesByName.put(userName, contactGroup);
                    this.presenceMap.put(userName, Integer.valueOf(0));
                }
                cursor.close();
                this.loadedAccount = account;
            }
        }
    }

    void startBuddyFlagTask(long personId, boolean flag) {
        new Thread(new BuddyFlagTask(this, flag, personId)).start();
    }

    /**
     * Starts the task only for a person_id already in buddiesById.
     */
    void startBuddyGroupTask(long personId) {
        Object group = this.buddiesById.get(personId);
        if (group != null) {
            ContactGroup contactGroup = (ContactGroup) group;
            new Thread(new BuddyGroupTask(this, personId, contactGroup)).start();
        }
    }

    public final void refreshRoster() {
        new Thread(new PendingSender(this)).start();
    }

    /**
     * The check counts unread incoming rows for every address, not only this one. Only when there
     * are none is a notice row from address inserted and broadcast like any incoming message; its
     * body is empty if the string lookup fails.
     */
    void addNoticeIfNoUnread(String address) {
        ContentResolver resolver = this.context.getContentResolver();
        Cursor cursor = ProviderHelper.query(this.context, resolver, MessageContract.CONTENT_URI, unreadProjection,
                "(type = 1 AND read = 0)", null, null);
        boolean hasUnread;
        if (cursor != null) {
            hasUnread = cursor.getCount() > 0;
            cursor.close();
        } else {
            hasUnread = false;
        }
        if (!hasUnread) {
            String body = "";
            try {
                body = this.context.getResources().getString(R.string.new_ichat_friend_messasge);
            } catch (Exception ex) {
            }
            ContentValues values = new ContentValues();
            values.put("body", body);
            values.put("address", address);
            values.put("ext_info", Integer.valueOf(0));
            saveIncomingMessage(values);
        }
    }

    /**
     * Sends only the idPrefix to the secretary.
     */
    void sendClientInfoToSecretary() {
        Message message = new Message();
        message.setFrom(this.fullJid);
        message.setTo("15114@secretary.im.chat.example");
        message.setBody(this.idPrefix);
        message.setType(Message.Type.chat);
        sendPacket(message);
    }

    /**
     * Uses the same notification id that login() cancels after a successful sign-in. The notice
     * clears itself on tap and opens ConversationActivity on top of a cleared task.
     */
    public final void showNotification() {
        NotificationManager nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = new Notification(R.drawable.stat_icon_status, this.context.getText(R.string.ichat_auto_login_failed), System.currentTimeMillis());
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        Intent toLaunch = new Intent(this.context, ConversationActivity.class);
        toLaunch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notification.setLatestEventInfo(this.context, this.context.getText(R.string.ichat_auto_login_failed), this.context.getText(R.string.ichat_auto_login_failed_tips), PendingIntent.getActivity(this.context, R.string.ichat_notification_ongoing_started, toLaunch, PendingIntent.FLAG_UPDATE_CURRENT));
        nm.notify(R.string.ichat_notification_ongoing_started, notification);
    }

    /**
     * Sends the chat messages still waiting (type 4) for any account of the person.
     */
    static void sendPendingMessages(IChatManager manager, long personId) {
        sendPending(manager, "person_id=? AND type=4 AND plus_type=3", Long.toString(personId));
    }

    /**
     * Sends the chat messages still waiting (type 4) for the account.
     */
    static void sendPendingAccount(IChatManager manager, String account) {
        sendPending(manager, "address=? AND type=4 AND plus_type=3", account);
    }

    /**
     * Sends matching rows oldest first by date, one by one on the calling thread through
     * sendMessageNow.
     */
    private static void sendPending(IChatManager manager, String selection, String arg) {
        Cursor cursor = ProviderHelper.query(manager.context, manager.context.getContentResolver(), MessageContract.CONTENT_URI,
                idProjection, selection, new String[]{arg}, "date ASC");
        if (cursor != null) {
            while (cursor.moveToNext()) {
                manager.sendMessageNow(cursor.getLong(0));
            }
            cursor.close();
        }
    }
}
