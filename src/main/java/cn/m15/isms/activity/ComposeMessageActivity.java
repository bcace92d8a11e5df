/*
 * Drives one conversation screen: it shows the thread's saved messages and composes, attaches and
 * sends a new one. initFromIntent picks the Conversation from, in order, saved state, a thread id,
 * the intent's data URI, an "address" extra, or a new empty conversation. It pairs that
 * Conversation with a WorkingMessage holding the draft text, subject, recipients and attachment.
 * The message list is filled by an asynchronous query through queryHandler into
 * MessageListAdapter. Many small helper classes receive the activity and reach its package-private
 * fields through the static helpers here. The recipients editor is shown only while the
 * conversation has no thread id, and getRecipientList then returns the shared static draft list
 * instead of the conversation's recipients.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.SmsMessage;
import android.text.ClipboardManager;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.isms.IsmsLog;
import cn.m15.isms.R;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.ScrapSpaceContract;
import cn.m15.isms.provider.SingleThreadUris;
import cn.m15.isms.util.TextHelper;
import cn.m15.isms.xmpp.Callback;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.xmpp.AudioPlayer;
import cn.obvira.data.Channel;
import cn.obvira.data.Contact;
import cn.obvira.data.ContactList;
import cn.obvira.data.Conversation;
import cn.obvira.data.MessageUtils;
import cn.obvira.data.WorkingMessage;
import cn.m15.isms.transaction.MessagingNotification;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ComposeMessageActivity extends Activity implements View.OnClickListener, View.OnTouchListener,
		TextView.OnEditorActionListener, Callback, Contact.UpdateListener, WorkingMessage.MessageStatusListener {

	/**
	 * Bundle key used by onSaveInstanceState to store the serialized recipient list, and by
	 * initFromIntent to rebuild the conversation from it.
	 */
	private static final String RECIPIENTS_EXTRA = "recipients";

	/**
	 * startMessageQuery passes this same token to cancelOperation and startQuery, so a new query
	 * cancels any earlier one still pending under it.
	 */
	static final int MESSAGE_LIST_QUERY_TOKEN = 9527;

	// 附件大小上限
	private static final long MAX_ATTACHMENT_SIZE = 5242680L;

	/**
	 * Static, so it is shared by every instance of this activity. syncRecipients fills it, and
	 * getRecipientList creates it empty on first need and returns it while the recipients editor
	 * is visible.
	 */
	private static ContactList draftRecipients;

	/**
	 * Recomputed on every showPlusDialog call by scanning installed packages. Case 9 of
	 * onInsertItemSelected reads it to choose between firing an action intent and opening
	 * PlusStoreListActivity.
	 */
	public static boolean moragameInstalled = false;

	/**
	 * Dialog id recognized by onCreateDialog, which builds a non-cancelable spinner dialog for it.
	 */
	private static final int DIALOG_CANCELLING = 1;

	/**
	 * Four icons that pair index by index with the four labels onMenuOpened sets when the only
	 * recipient exists in the contacts database.
	 */
	private static final int[] contactMenuIcons = { R.drawable.compose_submenu, R.drawable.menu_contact_avatar,
			R.drawable.menu_compose_vol, R.drawable.attach_delete };

	/**
	 * Default four icons, matched index by index with the labels set in initFromIntent and in the
	 * add-to-contact branch of onMenuOpened.
	 */
	private static final int[] defaultMenuIcons = { R.drawable.compose_submenu, R.drawable.menu_compose_insertpic,
			R.drawable.menu_compose_vol, R.drawable.attach_delete };

	/**
	 * Static and shared across instances. They are reset to the default set by every
	 * initFromIntent call and may be switched by onMenuOpened. They must stay the same length so
	 * icons and labels keep lining up.
	 */
	static int[] menuIcons;
	static String[] menuLabels;

	private boolean draftPending = false;

	/**
	 * 视图和交互
	 */
	ComposeTitle titleBar;
	public EditText messageInput;
	private ListView messageList;
	MessageListAdapter messageAdapter;
	private ViewGroup bottomPanel;
	RecipientsEditor recipientsEditor;
	TextView counterView;
	GridView insertGrid;
	private Button sendButton;
	private ImageButton attachButton;
	PopupWindow attachPopup;
	GridView attachMenuGrid;
	AttachmentMenu plusMenuAdapter;

	/**
	 * Given to the title bar and, before each send, to the working message. Runnables are posted
	 * to it from onResume, onUpdate and onComplete.
	 */
	Handler uiHandler = new ComposeMessageHandler(this);
	/**
	 * Set by onRecipientsChanged and passed as the recipient string to workingMessage.send. It
	 * stays null until that helper has run once.
	 */
	String serializedRecipients;
	/**
	 * Its measured height is subtracted when showRecordDialog computes the recorder dialog's
	 * vertical offset.
	 */
	View anchorView;

	/**
	 * These listener objects are created at construction, so they already exist when onCreate and
	 * initFromIntent attach them to views.
	 */
	private final View.OnCreateContextMenuListener contextMenuListener = new MessageContextMenuListener(this);
	private Runnable resetRunnable = new ComposeResetTask(this);
	/**
	 * Kept in a field because resetComposer must remove and later re-add this exact instance
	 * around clearing the input.
	 */
	final TextWatcher textWatcher = new ComposeTextWatcher(this);
	private final ComposeEventListener cursorListener = new ComposeEventListener(this);

	/**
	 * 数据
	 */
	Conversation conversation;
	/**
	 * Replaced in initFromIntent, again on the forwarded-message path, and in resetComposer. Read
	 * it through the field each time instead of keeping a reference.
	 */
	WorkingMessage workingMessage;
	/**
	 * Created in onCreate before initFromIntent runs; startMessageQuery issues every list query
	 * through it.
	 */
	ComposeQueryHandler queryHandler;

	ProgressDialog progressDialog;
	Dialog recordingDialog;
	/**
	 * A fresh instance is assigned each time showRecordDialog runs.
	 */
	com.uraroji.garage.android.lame.s voiceRecorder;
	ViewGroup recordingPanel;

	/**
	 * 系统重要变量
	 */
	private boolean exitOnSent;
	/**
	 * True when the configuration reports the hardware keyboard as not hidden. setInputFocusable
	 * uses it to decide whether the input fields take focus.
	 */
	private boolean keyboardOpen;
	ContentResolver contentResolver;
	InputMethodManager inputMethodManager;
	/**
	 * Mirrors whether insertGrid is shown. onClick, onBackPressed, onInsertItemSelected and
	 * clearInsertGridVisible must keep it in step with the view's visibility.
	 */
	boolean insertGridVisible;
	/**
	 * Set through setReadPending and consumed by markReadIfFocused, which marks the conversation
	 * read once and clears it.
	 */
	boolean readPending;
	boolean needsReload;
	/**
	 * Built by onMenuOpened for an unsaved recipient. When request 18 returns, onActivityResult
	 * reads its "email" or "phone" extra to reload that contact.
	 */
	Intent pendingContactIntent;
	/**
	 * Set to true by sendMessage and cleared by onNewIntent.
	 */
	boolean sendPending;
	/**
	 * Guards sendMessage against a second send. It is true from sendMessage until resetComposer
	 * finishes.
	 */
	boolean sending;

	/**
	 * Tracked from the configuration; resetComposer hides the soft keyboard after a send only
	 * while this is true.
	 */
	boolean landscape;

	/**
	 * The static helpers below let other classes in the package change or query this activity's
	 * private state without direct field access.
	 */
	static void clearInsertGridVisible(ComposeMessageActivity activity) {
		activity.insertGridVisible = false;
	}

	static void setReadPending(ComposeMessageActivity activity) {
		activity.readPending = true;
	}

	static void setNeedsReload(ComposeMessageActivity activity) {
		activity.needsReload = true;
	}

	/**
	 * Looks the item up by message id in whatever cursor the adapter holds at the moment.
	 */
	static MessageItem getMessageItem(ComposeMessageActivity activity, long msgId) {
		return activity.messageAdapter.getMessageItem(msgId, activity.messageAdapter.getCursor());
	}

	/**
	 * True only when the adapter's cursor is open and sits on a row. A freshly returned cursor at
	 * position -1 counts as before first and yields false.
	 */
	static boolean isCursorValid(ComposeMessageActivity activity) {
		Cursor cursor = activity.messageAdapter.getCursor();
		return !cursor.isClosed() && !cursor.isBeforeFirst() && !cursor.isAfterLast();
	}

	/**
	 * 更新短信计数器
	 */
	static void updateCounter(ComposeMessageActivity activity, CharSequence text) {
		// SmsMessage.calculateLength returns the message count at index 0 and the code units left
		// in the current part at index 2. For example, ten 7-bit characters give count 1 with 150
		// remaining, so the counter shows "150/1".
		final int[] params = SmsMessage.calculateLength(text, false);
		int msgCount = params[0];
		int remaining = params[2];
		activity.resetSendButtonText();
		String counter = msgCount > 0 ? remaining + "/" + msgCount : String.valueOf(remaining);
		activity.counterView.setText(counter);
		activity.counterView.setVisibility(View.VISIBLE);
	}

	/**
	 * Any touch or key event gives a pending read-mark a chance to apply, but markReadIfFocused
	 * acts only while the window has focus.
	 */
	@Override
	public void onUserInteraction() {
		markReadIfFocused();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			markReadIfFocused();
		}
	}

	/**
	 * Views are looked up before initFromIntent because it configures messageList, titleBar,
	 * sendButton and messageInput. contentResolver and queryHandler are also set first.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.compose_message_activity);

		// Starts with the soft keyboard hidden; initFromIntent switches to a visible keyboard when
		// the conversation has no thread id yet.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		messageList = (ListView) findViewById(R.id.conversation_message_list);
		messageList.setOnTouchListener(this);
		// This listener is replaced by contextMenuListener when initFromIntent creates the
		// adapter.
		messageList.setOnCreateContextMenuListener(this);

		messageInput = (EditText) findViewById(R.id.conversation_input);
		messageInput.setOnClickListener(this);
		messageInput.setOnEditorActionListener(this);
		messageInput.addTextChangedListener(textWatcher);

		counterView = (TextView) findViewById(R.id.sms_counter);
		counterView.setOnClickListener(this);

		sendButton = (Button) findViewById(R.id.conversation_send);
		sendButton.setOnClickListener(this);

		bottomPanel = (ViewGroup) findViewById(R.id.conversation_bottom_panel);
		insertGrid = (GridView) findViewById(R.id.conversation_insert);
		titleBar = (ComposeTitle) findViewById(R.id.title);

		titleBar.setHandler(uiHandler);
		titleBar.setOnClickListener(this);
		anchorView = findViewById(R.id.conversation_anchor);
		attachButton = (ImageButton) findViewById(R.id.conversation_insert_button);
		attachButton.setOnClickListener(this);
		contentResolver = getContentResolver();
		queryHandler = new ComposeQueryHandler(this, contentResolver);
		inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		initFromIntent(savedInstanceState);
	}

	/**
	 * Also re-run from onNewIntent with a null bundle, so everything it sets must tolerate a
	 * second call on the same instance. It builds the conversation and working message first, then
	 * the adapter, recipients editor state, focus rules and attach popup.
	 */
	private void initFromIntent(Bundle savedInstanceState) {
		Intent intent = getIntent();

		// Create a new empty working message.
		workingMessage = WorkingMessage.createEmpty(this);

		// Read parameters or previously saved state of this activity.
		if (savedInstanceState != null) {
			// Saved state rebuilds the conversation from the serialized recipients alone, so any
			// thread id comes from Conversation.get matching those numbers.
			conversation = Conversation.get(this,
					ContactList.getByNumbers(savedInstanceState.getString(RECIPIENTS_EXTRA), false, true), false);
			Contact.addListener(this);

			exitOnSent = savedInstanceState.getBoolean("exit_on_sent", false);

			// Restores the draft saved by writeStateToBundle into the empty working message
			// created just above.
			workingMessage.readStateFromBundle(savedInstanceState);
		} else {
			// If we have been passed a thread_id, use that to find our
			// conversation.

			// Otherwise, figure out if we have a single recipient from the
			// intent.
			Uri intentData = intent.getData();

			// With no data URI the authority defaults to this app's provider, so the thread id is
			// taken from the "thread_Id" extra, or 0 when that extra is absent.
			long threadId = 0;
			String authority = (intentData == null) ? "cn.m15.isms.provider" : intentData.getAuthority();
			if (authority != null) {
				if (authority.equals("cn.m15.isms.provider")) {
					threadId = intent.getLongExtra("thread_Id", 0);
				} else {
					// For a foreign authority the last path segment is parsed as a row id. A URI
					// ending in "/42" gives 42, which blockQueryGetThreadId maps to a thread id,
					// while a non-numeric segment leaves 0.
					String intentDataLastPath = intent.getData().getLastPathSegment();

					long longThreadValue = 0;
					try {
						longThreadValue = Long.parseLong(intentDataLastPath);
					} catch (Exception e) {
					}

					if (longThreadValue > 0) {
						threadId = Conversation.blockQueryGetThreadId(this, longThreadValue);
					}
				}
			}

			// Priority is a positive thread id, then the data URI, then the "address" extra, then
			// a new empty conversation. An opaque URI such as "smsto:123" has a null authority,
			// keeps threadId at 0 and lands in the data-URI branch.
			if (threadId > 0) {
				// The intent references an existing thread.
				conversation = Conversation.get(this, threadId, false);
			} else if (intentData != null) {
				conversation = Conversation.get(this, intentData, false);
			} else {
				// Previous conversation not found. Let's try address
				// extra.
				String address = intent.getStringExtra("address");
				if (!TextUtils.isEmpty(address)) {
					conversation = Conversation.get(this, ContactList.getByNumbers(address, false, true), false);
				} else {
					// Start an empty compose view.
					conversation = Conversation.createNew(this);
				}
			}
			Contact.addListener(this);

			// Remember if we should exit back to home when done.
			exitOnSent = intent.getBooleanExtra("exit_on_sent", false);

			// Body and subject come from plain extras here; the ACTION_SEND text below can still
			// override the body.
			String body = intent.getStringExtra("sms_body");
			workingMessage.setText(body);
			workingMessage.setSubject(intent.getStringExtra("subject"), false);
		}
		// Cancel the failed-delivery notification.
		if (MessagingNotification.isFailedToDeliver(getIntent())) {
			MessagingNotification.cancelNotification(this, 789);
		}

		// Created only once, so repeated calls from onNewIntent reuse the same adapter and list
		// wiring.
		if (messageAdapter == null) {
			messageAdapter = new MessageListAdapter(this);
			messageAdapter.setCursorListener(cursorListener);
			messageList.setAdapter(messageAdapter);
			messageList.setOnCreateContextMenuListener(contextMenuListener);
			messageList.setRecyclerListener(messageAdapter);
		}

		Bundle extras = intent.getExtras();
		boolean action = false;
		if (extras != null) {
			// Shared text from ACTION_SEND replaces the body. Setting action also makes the
			// forwarded-message path below be skipped.
			if (Intent.ACTION_SEND.equals(intent.getAction())) {
				if (extras.containsKey(Intent.EXTRA_TEXT)) {
					workingMessage.setText(extras.getString(Intent.EXTRA_TEXT));
					action = true;
				}
			}
		}
		boolean forwarded = !action && intent.getBooleanExtra("forwarded_message", false);
		if (forwarded) {
			// With a message URI the stored message is loaded as a new working message, replacing
			// the one built above. Without it, the "sms_body" extra becomes the draft.
			Uri uri = (Uri) intent.getParcelableExtra("msg_uri");
			if (uri != null) {
				workingMessage = WorkingMessage.load(this, uri);
				workingMessage.setSubject(intent.getStringExtra("subject"), false);
			} else {
				// If the message isn't in the database, take any text
				// extra and adopt it as the draft.
				workingMessage.setText(intent.getStringExtra("sms_body"));
			}

			// Empties the list so no earlier thread's messages show behind the forwarded draft.
			messageAdapter.changeCursor(null);
		}
		// Runs after every possible replacement of workingMessage, so whichever instance survives
		// is tied to the chosen conversation.
		workingMessage.setConversation(conversation);

		// A thread id of zero or less means nothing has been saved yet. showRecipientsEditor
		// returns early when the editor is already visible, so hiding it first makes it refill the
		// editor from getRecipientList.
		if (conversation.getThreadId() <= 0) {
			hideRecipientsEditor();
			showRecipientsEditor();

			titleBar.setVisibility(View.GONE);
			getWindow().setSoftInputMode(
					WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE
							| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		} else {
			titleBar.setVisibility(View.VISIBLE);
			hideRecipientsEditor();
		}
		// Must follow the editor visibility change, because hasSendableContent counts recipients
		// differently depending on whether the editor is shown.
		updateSendEnabled();
		Configuration config = getResources().getConfiguration();
		keyboardOpen = config.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;
		landscape = config.orientation == Configuration.ORIENTATION_LANDSCAPE;
		setInputFocusable(keyboardOpen);

		// A forwarded message needs recipients chosen first, so focus goes to the recipients
		// editor when it is visible.
		if (forwarded && isRecipientsEditorVisible()) {
			recipientsEditor.requestFocus();
		}

		// attach menu
		attachMenuGrid = new GridView(this);
		attachMenuGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		attachMenuGrid.setNumColumns(3);
		attachMenuGrid.setGravity(Gravity.CENTER);
		attachMenuGrid.setSelector(R.drawable.transparent);
		attachMenuGrid.setBackgroundDrawable(getResources().getDrawable(R.drawable.attach_menu_background));
		attachPopup = new PopupWindow(attachMenuGrid, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		attachPopup.setAnimationStyle(R.style.attach_popup_animation);
		attachPopup.setOutsideTouchable(true);
		attachPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.popup_background));
		attachPopup.setFocusable(true);
		attachPopup.update();
		// Resets the shared menu arrays to the default set; onMenuOpened may switch them later.
		menuIcons = defaultMenuIcons;
		menuLabels = new String[] { getString(R.string.flash), getString(R.string.insert_picture),
				getString(R.string.insert_audio), getString(R.string.menu_delete_thread) };
		attachMenuGrid.setAdapter(new AttachmentMenuAdapter(this, this));
		attachMenuGrid.setOnKeyListener(new ComposeKeyListener(this));
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// setIntent makes the getIntent calls inside initFromIntent see the new intent instead of
		// the original one.
		setIntent(intent);

		sendPending = false;

		this.conversation.getThreadId();
		Conversation conversation = null;
		// A positive "thread_Id" extra loads that thread directly. Otherwise, when the current
		// conversation is still unsaved, the working recipients are synced and compared with the
		// intent URI, and a conversation is loaded by URI only when they differ.
		long newThreadId = intent.getLongExtra("thread_Id", 0);
		Uri intentUri = intent.getData();
		boolean sameRecipient = false;
		if (newThreadId > 0) {
			conversation = Conversation.get(ComposeMessageActivity.this, newThreadId, false);
		} else {
			if (this.conversation.getThreadId() == 0) {
				workingMessage.syncWorkingRecipients();
				sameRecipient = this.conversation.sameRecipient(intentUri);
			}
			if (!sameRecipient) {
				conversation = Conversation.get(this, intentUri, false);
			}
		}
		// No reason to do anything, we're already on this conversation
		if (conversation != null) {
			// The loaded conversation is marked read even when it turns out to be the current one.
			// It counts as the same only if the thread ids match and equals agrees; for example,
			// current thread 5 and intent thread 7 reinitialize the screen.
			conversation.blockMarkAsRead(true);

			sameRecipient = conversation.getThreadId() == this.conversation.getThreadId()
					&& conversation.equals(this.conversation);
		}
		if (sameRecipient) {
			IsmsLog.debug("onNewIntent: same conversation");
		} else {
			initFromIntent(null);
			refreshUi();
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Title refresh failures are caught and ignored, so a restart still goes on to the draft
		// handling below.
		try{
		titleBar.refreshTitle();
		titleBar.refreshPhoto();
		titleBar.loadChannels();
		}catch (Exception e) {}
		// A discarded draft that still has content worth saving is revived.
		if (workingMessage.isDiscarded()) {
			if (workingMessage.isWorthSaving()) {
				workingMessage.unDiscard();
			} else if (draftPending) {
				draftPending = false;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Maybe un-archive the conversation and mark it as read.
		conversation.blockMarkAsRead(true);

		if (keyboardOpen) {
			messageInput.requestFocus();
		}

		// Re-queries the list because onStop released the adapter's cursor.
		refreshUi();
		workingMessage.syncWorkingRecipients();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Copies the dial tone and haptic preferences into static fields of SearchContactsActivity
		// every time this screen starts.
		SearchContactsActivity.toneEnabled = prefs.getBoolean("dial_enable_dial_tone", false);
		SearchContactsActivity.vibrateEnabled = prefs.getBoolean("dial_enable_haptic", false);
	}

	/**
	 * Re-queries messages, updates the failed-message notification and puts the draft text back
	 * into the input, in that order.
	 */
	private void refreshUi() {
		startMessageQuery();
		updateFailedNotification();
		restoreDraftText();
	}

	final void updateFailedNotification() {
		// Conversations without a saved thread are skipped. Others are handled on a separate named
		// thread so the UI thread is not blocked.
		final long threadId = conversation.getThreadId();
		if (threadId <= 0) {
			return;
		}

		// Update the notification for failed messages off the UI thread.
		new Thread(new SendFailedNotificationTask(this, threadId), "updateSendFailedNotification").start();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Serializes the editor's draft recipients while the editor is visible, otherwise the
		// conversation's recipients; initFromIntent reads them back under RECIPIENTS_EXTRA.
		outState.putString(RECIPIENTS_EXTRA, getRecipientList().serialize());

		workingMessage.writeStateToBundle(outState);

		// Written only when true; the restore side reads it with a default of false, so leaving it
		// out means false.
		if (exitOnSent) {
			outState.putBoolean("exit_on_sent", exitOnSent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		com.mobclick.android.c.b(this);
		// The chat listener added here is removed in onStop, while the Contact listener is removed
		// in onPause.
		IChatManager.getInstance().addListener(this);
		Contact.addListener(this);
		// Runs ComposeContactListRunnable on the UI handler 100 ms after resuming.
		uiHandler.postDelayed(new ComposeContactListRunnable(this), 100);
	}

	@Override
	protected void onPause() {
		super.onPause();
		com.mobclick.android.c.a(this);
		Contact.removeListener(this);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Undoes the blocking mark-as-read set in onStart.
		conversation.blockMarkAsRead(false);

		// Releases the adapter's cursor while stopped; onStart re-queries through refreshUi.
		if (messageAdapter != null)
			messageAdapter.changeCursor(null);

		IChatManager.getInstance().removeListener(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The shared player is released only when playingId is not -1.
		if (AudioPlayer.playingId != -1) {
			AudioPlayer.getInstance().release();
		}
		System.gc();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Keyboard and orientation are re-read here because configuration changes reach this
		// method instead of recreating the activity.
		keyboardOpen = newConfig.keyboardHidden == Configuration.KEYBOARDHIDDEN_NO;

		final boolean landscape = newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE;
		if (this.landscape != landscape) {
			this.landscape = landscape;
		}

		setInputFocusable(keyboardOpen);
	}

	/**
	 * On the platform, setFocusableInTouchMode(true) also makes a view focusable, and
	 * setFocusable(false) also clears touch-mode focusability, so each branch flips both states.
	 * The hint tells the user whether typing is possible.
	 */
	private void setInputFocusable(boolean focusable) {
		if (focusable) {
			if (recipientsEditor != null) {
				recipientsEditor.setFocusableInTouchMode(true);
			}
			messageInput.setFocusableInTouchMode(true);
			messageInput.setHint(R.string.type_to_compose_text_enter_to_send);
		} else {
			if (recipientsEditor != null) {
				recipientsEditor.setFocusable(false);
			}
			messageInput.setFocusable(false);
			messageInput.setHint(R.string.open_keyboard_to_compose_message);
		}
	}

	/**
	 * onMenuOpened uses this to avoid offering add-to-contacts for a number or name starting with
	 * '*', '%' or '$'.
	 */
	private static boolean isSpecialChar(char ch) {
		return ch == '*' || ch == '%' || ch == '$';
	}

	/**
	 * 为消息中的邮件地址和电话号码添加菜单项
	 */
	static void addUriMenuItems(ComposeMessageActivity activity, ContextMenu menu, ComposeMenuClickListener listener,
			MessageItem item) {
		StringBuilder builder = new StringBuilder();
		// When item.box is 1 the sender's address is prepended, so it is linkified and offered
		// too.
		if (item.box == 1) {
			builder.append(item.address + ": ");
		}
		builder.append(item.body);
		SpannableString text = new SpannableString(TextHelper.toDisplayText(builder.toString()));
		Linkify.addLinks(text, Linkify.ALL);
		ArrayList<String> uris = MessageUtils.extractUris(text.getSpans(0, text.length(), URLSpan.class));
		// Each pass removes the first URI and then every duplicate of it, so the loop ends when
		// the list is empty and each distinct URI is handled once.
		while (uris.size() > 0) {
			String uriString = uris.remove(0);
			// 去掉重复的链接
			while (uris.contains(uriString)) {
				uris.remove(uriString);
			}
			int sep = uriString.indexOf(":");
			String prefix;
			if (sep >= 0) {
				prefix = uriString.substring(0, sep);
				uriString = uriString.substring(sep + 1);
			} else {
				prefix = null;
			}
			boolean addToContacts;
			if ("mailto".equalsIgnoreCase(prefix)) {
				// The "%s" placeholder in the string resource is replaced with the address that
				// follows the prefix.
				String title = activity.getString(R.string.menu_send_email).replace("%s", uriString);
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:" + uriString));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				menu.add(0, 23, 0, title).setOnMenuItemClickListener(listener).setIntent(intent);
				// The add item is offered for an email address only when no contact matches it
				// with a non-empty display name.
				addToContacts = !activity.hasEmailContact(uriString);
			} else if ("tel".equalsIgnoreCase(prefix)) {
				String title = activity.getString(R.string.menu_call_back).replace("%s", uriString);
				Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + uriString));
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
				menu.add(0, 22, 0, title).setOnMenuItemClickListener(listener).setIntent(intent);
				addToContacts = !Contact.get(uriString, false).existsInDatabase();
			} else {
				addToContacts = false;
			}
			if (addToContacts) {
				Intent intent = ConversationActivity.createInsertContactIntent(uriString);
				menu.add(0, 27, 0, activity.getString(R.string.menu_add_address_to_contacts).replace("%s", uriString))
						.setOnMenuItemClickListener(listener).setIntent(intent);
			}
		}
	}

	/**
	 * Returns true when any row from the contacts email lookup has a non-empty display name. A
	 * null cursor yields false, and the cursor is closed in finally even on an early return.
	 */
	private boolean hasEmailContact(String address) {
		Cursor c = ProviderHelper.query(this, getContentResolver(),
				Uri.withAppendedPath(ContactsContract.CommonDataKinds.Email.CONTENT_LOOKUP_URI, Uri.encode(address)),
				new String[] { ContactsContract.Data.DISPLAY_NAME }, null, null, null);
		if (c != null) {
			try {
				while (c.moveToNext()) {
					String name = c.getString(0);
					if (!TextUtils.isEmpty(name)) {
						return true;
					}
				}
			} finally {
				c.close();
			}
		}
		return false;
	}

	/**
	 * 删除原消息并将其内容放回输入框
	 */
	static void editMessage(ComposeMessageActivity activity, MessageItem item) {
		synchronized (activity.conversation) {
			if (activity.conversation.getMessageCount() <= 1) {
				activity.conversation.clearThreadId();
			}
		}
		Uri uri = ContentUris.withAppendedId(MessageContract.CONTENT_URI, item.id);
		ProviderHelper.delete(activity, activity.contentResolver, uri, null, null);
		activity.workingMessage.setText(item.body);
		// When item.box is 5 and the list holds at most one entry, the recipients editor is shown
		// again so the draft can be addressed.
		if (item.box == 5 && activity.messageAdapter.getCount() <= 1) {
			activity.showRecipientsEditor();
		}
	}

	static void copyToClipboard(ComposeMessageActivity activity, String text) {
		((ClipboardManager) activity.getSystemService(CLIPBOARD_SERVICE)).setText(text);
	}

	/**
	 * Builds a compose intent without a thread, then redirects it to ForwardMessageActivity by
	 * class name. It carries the body, the forwarded flag and exit_on_sent; a start failure is
	 * only logged.
	 */
	static void forwardMessage(ComposeMessageActivity activity, MessageItem item) {
		Intent intent = createComposeIntent(activity, 0L);
		intent.putExtra("exit_on_sent", true);
		intent.putExtra("forwarded_message", true);
		intent.putExtra("sms_body", item.body);
		try {
			intent.setClassName(activity, "cn.m15.isms.activity.ForwardMessageActivity");
			activity.startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Uses the shared static draft list while the editor is visible, creating it empty if needed;
	 * otherwise it uses the conversation's recipients.
	 */
	final ContactList getRecipientList() {
		ContactList recipients = null;
		if (isRecipientsEditorVisible()) {
			if (draftRecipients == null) {
				draftRecipients = new ContactList();
			}
			recipients = draftRecipients;
		} else {
			recipients = conversation.getRecipients();
		}
		return recipients;
	}

	static void onRecipientsChanged(ComposeMessageActivity activity, ContactList list) {
		activity.serializedRecipients = list.serialize();
		activity.titleBar.setConversation(activity.conversation);
	}

	final boolean isRecipientsEditorVisible() {
		return (null != recipientsEditor) && (View.VISIBLE == recipientsEditor.getVisibility());
	}

	/**
	 * The recipient list is read before the editor becomes visible, so getRecipientList still
	 * returns the conversation's recipients and those seed the editor. The ViewStub exists only
	 * until its first inflate; later calls find the inflated editor and make it visible again.
	 */
	final void showRecipientsEditor() {
		if (!isRecipientsEditorVisible()) {
			ContactList list = getRecipientList();
			workingMessage.setIsFromNewMessage(true);
			final ViewStub stub = (ViewStub) findViewById(R.id.recipients_editor_stub);
			if (stub != null) {
				recipientsEditor = (RecipientsEditor) stub.inflate();
			} else {
				recipientsEditor = (RecipientsEditor) findViewById(R.id.recipients_editor);
				recipientsEditor.setVisibility(View.VISIBLE);
			}
			recipientsEditor.addContacts(list);
		}
	}

	/**
	 * 显示录音对话框
	 */
	static void showRecordDialog(ComposeMessageActivity activity) {
		activity.recordingPanel = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.recorder, null);
		activity.recordingDialog = new Dialog(activity, R.style.toumingDialog);
		activity.recordingDialog.setOnCancelListener(new VoiceRecordCancelListener(activity));
		activity.recordingDialog.setContentView(activity.recordingPanel);
		WindowManager.LayoutParams attributes = activity.recordingDialog.getWindow().getAttributes();
		// 根据屏幕高度和锚点视图计算纵向位置
		attributes.y = activity.getWindowManager().getDefaultDisplay().getHeight() / 2
				- activity.anchorView.getMeasuredHeight()
				- (int) (activity.getResources().getDisplayMetrics().density * 64.0F + 0.5F);
		activity.recordingDialog.getWindow().setAttributes(attributes);
		activity.recordingDialog.show();
		if (activity.recordingPanel != null) {
			ImageButton recordButton = (ImageButton) activity.recordingPanel.findViewById(R.id.recorder_button);
			Button confirmButton = (Button) activity.recordingPanel.findViewById(R.id.recorder_send_att);
			Button cancelButton = (Button) activity.recordingPanel.findViewById(R.id.recorder_cancle_att);
			TextView elapsedView = (TextView) activity.recordingPanel.findViewById(R.id.run_time);
			TextView totalView = (TextView) activity.recordingPanel.findViewById(R.id.last_time);
			ProgressBar progressBar = (ProgressBar) activity.recordingPanel.findViewById(R.id.progressbar_time);
			recordButton.setBackgroundResource(R.drawable.recorder_start_bg);
			recordButton.setVisibility(View.VISIBLE);
			// The progress bar has 60 steps and the labels start at 0:00 of 1:00; the confirm
			// button starts hidden.
			progressBar.setProgress(0);
			progressBar.setMax(60);
			elapsedView.setText("0:00");
			totalView.setText("1:00");
			activity.recordingPanel.setVisibility(View.VISIBLE);
			confirmButton.setVisibility(View.GONE);
			activity.voiceRecorder = new com.uraroji.garage.android.lame.s();
			recordButton.setOnClickListener(new VoiceRecordClickListener(activity, recordButton, confirmButton,
					elapsedView, totalView, progressBar));
			confirmButton.setOnClickListener(new VoiceSendClickListener(activity, recordButton));
			cancelButton.setOnClickListener(new VoiceCancelClickListener(activity, recordButton));
		}
	}

	final void hideRecipientsEditor() {
		if (recipientsEditor != null)
			recipientsEditor.setVisibility(View.GONE);
	}

	final void resetSendButtonText() {
		sendButton.setText(R.string.send);
	}

	/**
	 * 发送功能入口
	 */
	private void send() {
		if (isRecipientsEditorVisible()) {
			sendMessage();
		} else {
			sendMessage();
		}
	}

	@Override
	public void onPreMessageSent() {
		runOnUiThread(resetRunnable);
	}

	@Override
	public void onMessageSent() {
		// An empty list starts a query so the first message of a new thread can appear.
		if (messageAdapter.getCount() == 0) {
			startMessageQuery();
		}
	}

	static void callRecipient(ComposeMessageActivity activity) {
		// Calls only the first recipient in the current list.
		String number = activity.getRecipientList().get(0).getNumber();
		try {
			activity.startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static void confirmDeleteThread(ComposeMessageActivity activity, long threadId) {
		new AlertDialog.Builder(activity).setMessage(R.string.confirm_delete_conversation)
				.setNegativeButton(android.R.string.no, new EmptyDialogClickListener(activity))
				.setPositiveButton(android.R.string.ok, new ConversationDeleteListener(activity, threadId)).show();
	}

	/**
	 * 处理插入菜单的选择
	 */
	static void onInsertItemSelected(ComposeMessageActivity activity, int which) {
		switch (which) {
		case 0:
			MessageUtils.selectImage(activity, 10);
			break;
		case 1: {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// Asks the camera to write its image to the ScrapSpaceContract URI; the result is then
			// read from a fixed temporary file under external storage.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, ScrapSpaceContract.CONTENT_URI);
			activity.startActivityForResult(intent, 11);
			break;
		}
		case 7:
			activity.setupInsertGrid();
			activity.insertGrid.setVisibility(View.VISIBLE);
			activity.insertGridVisible = true;
			activity.inputMethodManager.hideSoftInputFromWindow(activity.messageInput.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case 8: {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			activity.startActivityForResult(Intent.createChooser(intent, activity.getString(R.string.pleas_choice_file)), 21);
			break;
		}
		case 9:
			if (moragameInstalled) {
				try {
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					// Passes the account and the default channel's address and name; any failure
					// to start the activity is ignored.
					bundle.putString("jid_Inviteid", IChatManager.account);
					bundle.putString("jid_Receiveid", activity.conversation.getDefaultChannel().address);
					bundle.putString("jid_IRname", activity.conversation.getDefaultChannel().name);
					intent.putExtras(bundle);
					intent.setAction("cn.m15.moragame.myActivity");
					activity.startActivity(intent);
				} catch (Exception e) {
				}
			} else {
				activity.startActivity(new Intent(activity, PlusStoreListActivity.class));
			}
			break;
		default:
			break;
		}
	}

	private void showPlusDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(R.drawable.ic_dialog_menu_generic);
		builder.setTitle(R.string.more_types);
		/*** 手机中安装了moragame则显示 ****/
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		moragameInstalled = false;

		for (int i = 0; i < packs.size(); i++) {
			PackageInfo p = packs.get(i);
			if (p.packageName.equals("cn.m15.moragame")) {
				moragameInstalled = true;
				break;
			}
		}
		plusMenuAdapter = new AttachmentMenu(this);
		builder.setAdapter(plusMenuAdapter, new ComposeOptionsClickListener(this));
		builder.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		// Request 11 is let through with null data because a capture with EXTRA_OUTPUT set can
		// return no data Intent.
		if (requestCode != 11 && data == null) {
			return;
		}
		switch (requestCode) {
		case 10:
			Uri imgUri = data.getData();
			if (null != imgUri) {
				attachFile(imgUri, 1);
			}
			break;
		case 11:
			try {
				// The temporary capture file is renamed to a name built from
				// System.currentTimeMillis(), such as "<millis>.jpg". The photo is attached only
				// if the renamed file exists, and failures are logged without attaching.
				File tmpFile = new File(Environment.getExternalStorageDirectory().getPath() + "/isms/image/" + ".temp.jpg");
				long t = System.currentTimeMillis();
				File aimFile = new File(Environment.getExternalStorageDirectory().getPath() + "/isms/image/" + t + ".jpg");
				tmpFile.renameTo(aimFile);
				if (aimFile.exists()) {
					attachFile(Uri.fromFile(aimFile), 1);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 14:
			// A picked ringtone URI is attached as type 3, the same type attachAudio uses.
			Uri uri = (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
			attachFile(uri, 3);
			break;
		case 18:
			// On return from the add-contact screen, the cached contact for the stored email, or
			// else the stored phone, is reloaded.
			if (pendingContactIntent != null) {
				String contact = pendingContactIntent.getStringExtra("email");
				if (contact == null) {
					contact = pendingContactIntent.getStringExtra("phone");
				}
				if (contact != null) {
					Contact c = Contact.get(contact, false);
					if (c != null) {
						c.reload();
					}
				}
			}
			break;
		case 19:
		case 20:
			// A picked address is added to the editor, the recipients are synced, focus moves to
			// the message input and the soft keyboard is toggled.
			if (null != recipientsEditor && null != data) {
				String number = data.getStringExtra("address");
				if (!TextUtils.isEmpty(number)) {
					ContactList list = ContactList.getByNumbers(number, false, true);
					recipientsEditor.addContacts(list);
				}
				syncRecipients();
				messageInput.requestFocus();

				InputMethodManager imm = (InputMethodManager) messageInput.getContext().getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.toggleSoftInput(0,
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
			break;
		case 21:
			attachFile(data.getData(), 4);
			break;
		}
	}

	/**
	 * Hides the title bar's progress indicator once the chat presence is known.
	 */
	static void clearProgress(ComposeMessageActivity activity) {
		activity.setProgressBarIndeterminateVisibility(false);
	}

	/**
	 * Opens the contact picker; its numbers come back as request 20, like the recipients editor's.
	 */
	static void pickContact(ComposeMessageActivity activity) {
		activity.startActivityForResult(new Intent(activity, NewMessageAddContactsActivity.class), 20);
	}

	/**
	 * Attaches under type 3, the same type onActivityResult uses for ringtone picks.
	 */
	static void attachAudio(ComposeMessageActivity activity, Uri uri) {
		activity.attachFile(uri, 3);
	}

	/**
	 * 检查附件大小后添加附件
	 */
	private void attachFile(Uri uri, int type) {
		boolean oom = false;
		String scheme = uri.getScheme();
		if (scheme.equals("content")) {
			Cursor c = ProviderHelper.query(this, this.getContentResolver(), uri, null, null, null, null);
			if (null != c && c.moveToNext()) {
				long size = c.getLong(c.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.SIZE));
				if (size > MAX_ATTACHMENT_SIZE) {
					oom = true;
				}
			}
		} else if (scheme.equals("file")) {
			String path = uri.getPath();
			File attachFile = new File(path);
			if (attachFile.length() > MAX_ATTACHMENT_SIZE) {
				oom = true;
			}
		}
		if (oom) {
			Toast.makeText(this, "the file is too large", Toast.LENGTH_LONG).show();
		} else {
			workingMessage.setAttachment(type, uri);
			exitOnSent = false;
			// An attachment alone satisfies hasSendableContent, so a successful attach normally
			// sends at once.
			if (hasSendableContent()) {
				sendMessage();
			}
		}
	}

	/**
	 * 恢复草稿文字
	 */
	final void restoreDraftText() {
		// The counter is cleared and hidden until updateCounter next runs.
		counterView.setVisibility(View.GONE);
		counterView.setText("");
		CharSequence cs = workingMessage.getText();
		if (cs != null) {
			// setTextKeepState keeps the input's selection state while replacing the text.
			messageInput.setTextKeepState(cs);
		} else {
			messageInput.setText("");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.conversation_insert_button:
			// When the default channel's plusType is 3, the insert grid is closed and the option
			// dialog is shown instead; otherwise the button toggles the grid.
			Channel channel = conversation.getDefaultChannel();
			if (channel != null && channel.plusType == 3) {
				insertGrid.setVisibility(View.GONE);
				insertGridVisible = false;
				showPlusDialog();
			} else {

				if (!insertGridVisible) {
					setupInsertGrid();
					try {
						insertGrid.setVisibility(View.VISIBLE);
					} catch (Exception e) {
						e.printStackTrace();
					}
					insertGridVisible = true;
					inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
					insertGrid.setVisibility(View.GONE);
					insertGridVisible = false;
				}
			}
			break;
		case R.id.conversation_send:
			// Typed but uncommitted recipient text is committed first, and the editor's numbers
			// are copied into the working message before the content check reads them.
			if (null != recipientsEditor) {
				recipientsEditor.commitInput();
			}
			if (insertGridVisible) {
				insertGrid.setVisibility(View.GONE);
				insertGridVisible = false;
			}
			if (null != recipientsEditor) {
				workingMessage.setWorkingRecipients(recipientsEditor.getNumbers());
			}
			if (hasSendableContent()) {
				send();
			}
			inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			break;
		case R.id.p2p_composetitle:
			titleBar.showChannelPicker();
			break;
		case R.id.conversation_logo:
			final Dialog dialog = new Dialog(this, R.style.version_dialog);
			dialog.setContentView(R.layout.about);
			ImageButton navBtn = (ImageButton) dialog.findViewById(R.id.nav_version);
			ImageButton vrsBtn = (ImageButton) dialog.findViewById(R.id.vrs_version);
			navBtn.setOnClickListener(new ComposeDismissListener(this, dialog));
			vrsBtn.setOnClickListener(new ComposeDismissDialogListener(this, dialog));
			dialog.show();
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		// Called by the platform for DIALOG_CANCELLING; other ids fall through to the default.
		if (id == DIALOG_CANCELLING) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.cancel_message_sending));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * deleteAll selects the locked-message title and text. The negative button has no listener and
	 * only dismisses.
	 */
	static void showConfirmDialog(ComposeMessageActivity activity, DialogInterface.OnClickListener listener,
			boolean deleteAll) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setTitle(deleteAll ? R.string.confirm_dialog_locked_title : R.string.confirm_dialog_title);
		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setCancelable(true);
		builder.setMessage(deleteAll ? R.string.confirm_delete_locked_message : R.string.confirm_delete_message);
		builder.setPositiveButton(R.string.delete, listener);
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * 查询当前会话的消息
	 */
	final void startMessageQuery() {
		// Only saved threads are queried. For thread 42 the selection is "thread_id=42 and
		// type<>3", ordered by ascending _id. Any pending query under the same token is cancelled
		// first.
		long threadId = conversation.getThreadId();
		if (threadId > 0) {
			queryHandler.cancelOperation(MESSAGE_LIST_QUERY_TOKEN);
			try {
				queryHandler.startQuery(MESSAGE_LIST_QUERY_TOKEN, null, MessageContract.CONTENT_URI,
						MessageListAdapter.PROJECTION, new String("thread_id=" + threadId + " and type<>3"),
						null, "_id asc");
			} catch (SQLiteException e) {
				ProviderHelper.handleDbError(this, e);
			}
		}
	}

	/**
	 * 是否有可发送的内容
	 */
	private boolean hasSendableContent() {
		boolean hasRecipient = (isRecipientsEditorVisible() ? recipientsEditor.getCount() : getRecipientList().size()) > 0;
		boolean hasAttachment = workingMessage.mAttachment != null;
		return (hasRecipient && workingMessage.hasText()) || hasAttachment;
	}

	private void sendMessage() {
		// Runs at most once until resetComposer clears sending. The Contact listener is removed
		// while send runs and re-added afterwards.
		if (!sending) {
			Contact.removeListener(this);
			workingMessage.setComposeHandler(uiHandler);
			workingMessage.send(serializedRecipients, null, 0L);
			sending = true;
			sendPending = true;
			Contact.addListener(this);
		}
	}

	/**
	 * 发送后重置输入区
	 */
	static void resetComposer(ComposeMessageActivity activity) {
		activity.titleBar.setVisibility(View.VISIBLE);
		activity.titleBar.setConversation(activity.conversation);
		activity.messageInput.requestFocus();
		activity.messageInput.removeTextChangedListener(activity.textWatcher);
		// TextKeyListener.clear resets any pending meta-key state stored in the editable before
		// the text is cleared.
		TextKeyListener.clear(activity.messageInput.getText());
		activity.messageInput.getText().clear();
		activity.workingMessage = WorkingMessage.createEmpty(activity);
		activity.workingMessage.setConversation(activity.conversation);
		activity.hideRecipientsEditor();
		activity.restoreDraftText();
		activity.updateSendEnabled();
		activity.messageInput.addTextChangedListener(activity.textWatcher);
		if (activity.landscape) {
			((InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE))
					.hideSoftInputFromWindow(activity.messageInput.getWindowToken(), 0);
		}
		activity.sending = false;
	}

	final void updateSendEnabled() {
		// Enabled and focusable follow hasSendableContent, so call this after recipients, text or
		// attachment change.
		boolean hasContent = hasSendableContent();

		resetSendButtonText();
		sendButton.setEnabled(hasContent);
		sendButton.setFocusable(hasContent);
	}

	private void markReadIfFocused() {
		// Marks the conversation read only when a read is pending and the window has focus, then
		// clears the pending flag.
		if (readPending && hasWindowFocus()) {
			conversation.markAsRead();
			readPending = false;
		}
	}

	@Override
	public void onUpdate(Contact updated) {
		// Refreshing is posted to uiHandler instead of being done inside the listener callback.
		uiHandler.post(new ContactListRefresher(this));
	}

	/**
	 * Without a positive thread id the intent carries no data, so initFromIntent falls back to the
	 * "address" extra or a new conversation.
	 */
	public static Intent createComposeIntent(Context context, long threadId) {
		Intent intent = new Intent(context, ComposeMessageActivity.class);
		if (threadId > 0) {
			intent.setData(ContentUris.withAppendedId(SingleThreadUris.CONTENT_URI, threadId));
			intent.putExtra("thread_Id", threadId);
		}
		return intent;
	}

	final void setupInsertGrid() {

		// Sets the grid's adapter and click listener only on the first call; later calls keep
		// them.
		if (insertGrid.getAdapter() == null) {
			final ImageGridAdapter adapter = new ImageGridAdapter(this, this);
			insertGrid.setAdapter(adapter);
			insertGrid.setOnItemClickListener(new ComposeSmileyClickListener(this));
		}
	}

	/**
	 * 根据类型更新发送按钮和标题栏的图标
	 */
	static void updateChannelIcons(ComposeMessageActivity activity, int type) {
		activity.getResources();
		switch (type) {
		case 1:
			activity.setSendBackground(R.drawable.compose_edit_send_button_tosms_background);
			activity.titleBar.setActionBackground(R.drawable.compose_title_select_send_way_tosms_background);
			break;
		case 3:
			activity.setSendBackground(R.drawable.compose_edit_send_button_tokik_background);
			activity.titleBar.setActionBackground(R.drawable.compose_title_select_send_way_tokik_background);
			break;
		case 4:
			activity.setSendBackground(R.drawable.compose_edit_send_button_tofetion_background);
			activity.titleBar.setActionBackground(R.drawable.compose_title_select_send_way_tofetion_background);
			break;
		case 5:
			activity.setSendBackground(R.drawable.compose_edit_send_button_tomix_background);
			break;
		default:
			activity.setSendBackground(R.drawable.compose_edit_send_button_tosms_background);
			activity.titleBar.setActionBackground(R.drawable.compose_title_select_send_way_tosms_background);
			break;
		}
	}

	/**
	 * 动态修改图标
	 * 
	 * @param resId
	 */
	private void setSendBackground(int resId) {
		// A failure to set the background is logged and not rethrown.
		try {
			sendButton.setBackgroundResource(resId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (v.getId()) {
		case R.id.conversation_message_list:
			// Touching the message list commits any half-typed recipient. Returning false lets the
			// list still handle the touch.
			if (recipientsEditor != null) {
				recipientsEditor.commitInput();
			}
			break;
		}
		return false;
	}

	static void dismissAttachPopup(ComposeMessageActivity activity) {
		activity.attachPopup.dismiss();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result = true;

		// Saved threads get one placeholder item, so the menu key reaches onMenuOpened, which
		// shows the attach popup instead.
		if (conversation.getThreadId() <= 0) {
			result = super.onCreateOptionsMenu(menu);
		} else {
			menu.add("menu");
			result = super.onCreateOptionsMenu(menu);
		}

		return result;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Unsaved threads return true and keep normal menu handling. Otherwise the popup is
		// toggled, and false suppresses the system menu.
		if (conversation.getThreadId() <= 0) {
			return true;
		}
		if (attachPopup != null) {
			if (!attachPopup.isShowing()) {
				ContactList dests = getRecipientList();
				// A single recipient found in the contacts database switches to the contact icons
				// and labels. The loop then looks for the first unsaved recipient whose number or
				// name does not start with a special character and is an email, phone or local
				// number. That recipient gets an add-contact intent and the default menu.
				if (dests.size() == 1 && dests.get(0).existsInDatabase()) {
					menuIcons = contactMenuIcons;
					menuLabels = new String[] { getString(R.string.flash), getString(R.string.view_contact),
							getString(R.string.insert_audio), getString(R.string.menu_delete_thread) };
				}
				for (Contact contact : dests) {
					if (!contact.existsInDatabase()) {
						String number = contact.getName();
						boolean showAdd = false;
						if (!TextUtils.isEmpty(contact.getNumber()) && isSpecialChar(contact.getNumber().charAt(0))) {
							showAdd = false;
						} else if (!TextUtils.isEmpty(number) && isSpecialChar(number.charAt(0))) {
							showAdd = false;
						} else if (MessageUtils.isEmailAddress(number) || MessageUtils.isPhoneNumber(number)
								|| MessageUtils.isLocalNumber(contact.getNumber())) {
							showAdd = true;
						}
						if (showAdd) {
							pendingContactIntent = ConversationActivity.createInsertContactIntent(contact.getNumber());
							menuIcons = defaultMenuIcons;
							menuLabels = new String[] { getString(R.string.flash), getString(R.string.insert_picture),
									getString(R.string.insert_audio), getString(R.string.menu_delete_thread) };
							break;
						}
					}
				}

				attachPopup.showAtLocation((View) findViewById(R.id.conversation_bottom_panel), Gravity.BOTTOM, 0, 0);
			} else {
				attachPopup.dismiss();
			}
		}
		return false;
	}

	@Override
	public void onBackPressed() {
		// Back closes the attach popup first, then the insert grid, and only then leaves the
		// screen.
		if (attachPopup.isShowing()) {
			attachPopup.dismiss();
		} else if (insertGridVisible) {
			insertGrid.setVisibility(View.GONE);
			insertGridVisible = false;
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 同步接收人
	 */
	public final void syncRecipients() {
		// Copies the editor's contacts into the shared static draft list, passes its numbers to
		// the title bar and updates the send button.
		List list = recipientsEditor.getNumbers();
		draftRecipients = recipientsEditor.getContacts();
		titleBar.updateChannelTypes(list);
		updateSendEnabled();
	}

	@Override
	public void onProtocolChanged(boolean paidMessage) {
	}

	@Override
	public void onAttachmentChanged() {
		// Marshals the attachment change to the UI thread before ComposeUpdateRunnable touches
		// views.
		runOnUiThread(new ComposeUpdateRunnable(this));
	}

	@Override
	public void onMaxPendingMessagesReached() {
	}

	@Override
	public void onAttachmentError(final int error) {
	}

	@Override
	public final void onComplete() {
		// Posts loading of the title's channels to the UI handler.
		uiHandler.post(new TitleChannelsLoader(this));
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The keyboard's send action sends only when hasSendableContent allows it, and returns
		// true to consume the action. Otherwise it returns false so the default handling runs.
		if (actionId == EditorInfo.IME_ACTION_SEND && hasSendableContent()) {
			send();
			return true;
		}
		return false;
	}
}
