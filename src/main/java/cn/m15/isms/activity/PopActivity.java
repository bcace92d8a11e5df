/*
 * Shows incoming messages one at a time in a popup and lets the user page through them, reply,
 * dismiss, delete or open the thread. onCreate and onNewIntent start a query through
 * PopQueryHandler for the messageId extra. The list pendingMessages holds PopItem entries, and
 * currentIndex picks the one shown; paging wraps around, and removing the last entry closes the
 * popup. onChannelSelected fills each item's channels and the header, and a long press on send
 * opens those channels in a dialog. Replies and read marking run on new threads. markRead must run
 * before markThreadRead, because markRead sets the contentResolver and readValues fields that
 * markThreadRead reads.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.m15.isms.R;
import cn.obvira.data.Channel;
import cn.obvira.data.Contact;
import cn.obvira.data.ContactList;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.util.NumberUtils;
import cn.m15.isms.util.MessageDeleter;
import cn.m15.isms.util.SmileyParser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PopActivity extends Activity implements View.OnClickListener,
		View.OnLongClickListener, View.OnTouchListener, Contact.UpdateListener {
	/**
	 * Column 1, sys_threadid, is the value markThreadRead collects from each row.
	 */
	private static final String[] threadProjection = { "_id", "sys_threadid" };

	private static final String[] unreadProjection = { "_id", "read" };

	private static String[] contactProjection = { "nick_name", "avatar" };

	private static String[] phoneContactProjection = { "display_name", "photo_id" };

	static final String[] MIME_TYPE_PROJECTION = { "mime_type" };

	private Button sendButton;

	private Button deleteButton;

	private Button openButton;

	private EditText messageInput;

	private Button dismissButton;

	private ImageButton closeButton;

	private ImageView typeIcon;

	/**
	 * Index into pendingMessages of the shown item; getCurrentMessage clamps it into range before
	 * use.
	 */
	int currentIndex = 0;

	/**
	 * Must be true for the send button to send; it is reset to false after a reply moves on to the
	 * next message.
	 */
	boolean hasInput = false;

	ImageButton previousButton;

	ImageButton nextButton;

	TextView pageCounter;

	QuickContactBadge contactBadge;

	TextView attachmentText;

	TextView nameText;

	TextView addressText;

	TextView timeText;

	ViewFlipper viewFlipper;

	LayoutInflater inflater;

	SmileyParser smileyParser;

	private GestureDetector gestureDetector = new GestureDetector(new PopGestureListener(this));

	private PopQueryHandler queryHandler;

	private long messageId;

	private ScrollView scrollView;

	final private TextWatcher textWatcher = new PopLengthLimitWatcher(this);

	/**
	 * These animations are static, so all instances share them; their listeners are set again on
	 * each creation or call so they point at the current activity.
	 */
	private static Animation swipeInAnimation;

	private static Animation slideOutLeft;

	static Animation slideInFromRight;

	static Animation slideInFromLeft;

	private static Animation slideOutRight;

	/**
	 * Pending PopItem entries in paging order; emptied by the back key and by removing entries.
	 */
	ArrayList pendingMessages = new ArrayList();

	IChatPhotoLoader avatarLoader;

	/**
	 * Set when a channel is picked in onChannelSelected and kept until the next pick.
	 */
	Channel selectedChannel;

	private ListView channelList;

	/**
	 * Kept so that a long press does not open a second picker while one is showing.
	 */
	AlertDialog dialog;

	ContentResolver contentResolver;

	/**
	 * Shared values that set read to 1, built on the first markRead call.
	 */
	static ContentValues readValues;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView, or the window call fails.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pop_layout);
		inflater = LayoutInflater.from(PopActivity.this);

		viewFlipper = (ViewFlipper) findViewById(R.id.vf);
		pageCounter = (TextView) findViewById(R.id.count_text);
		contactBadge = ((QuickContactBadge) findViewById(R.id.contact_photo));
		attachmentText = (TextView) findViewById(R.id.attachment);
		nameText = (TextView) findViewById(R.id.contact_name);
		addressText = (TextView) findViewById(R.id.contact_address);
		timeText = (TextView) findViewById(R.id.time);
		messageInput = (EditText) findViewById(R.id.message_input);
		messageInput.addTextChangedListener(textWatcher);
		typeIcon = ((ImageView) findViewById(R.id.pop_type_icon));
		scrollView = ((ScrollView) findViewById(R.id.scroll_view));

		// Both the flipper and the scroll view send touches to onTouch, so a swipe also works over
		// the message text.
		viewFlipper.setOnTouchListener(this);
		scrollView.setOnTouchListener(this);

		closeButton = (ImageButton) findViewById(R.id.close_button);
		closeButton.setOnClickListener(this);

		dismissButton = (Button) findViewById(R.id.dismiss_button);
		dismissButton.setOnClickListener(this);

		openButton = (Button) findViewById(R.id.open_button);
		openButton.setOnClickListener(this);

		sendButton = (Button) findViewById(R.id.send_button);
		sendButton.setOnClickListener(this);
		sendButton.setOnLongClickListener(this);

		deleteButton = (Button) findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(this);

		previousButton = (ImageButton) findViewById(R.id.previous_button);
		nextButton = (ImageButton) findViewById(R.id.next_button);
		previousButton.setOnClickListener(this);
		nextButton.setOnClickListener(this);

		smileyParser = SmileyParser.getInstance();
		queryHandler = new PopQueryHandler(this, getContentResolver());

		avatarLoader = new IChatPhotoLoader(this);
		// A sender's contact may load after its message is shown (see onUpdate).
		Contact.addListener(this);

		if (pendingMessages.isEmpty() != true)
			pendingMessages.clear();

		Intent intent = getIntent();
		// A missing extra gives 0, and no query starts for an id of 0 or less.
		messageId = intent.getLongExtra("messageId", 0);
		if (messageId > 0L) {
			queryHandler.startQuery(1701, null,
					MessageContract.CONTENT_URI, null,
					"_id=?", new String[] { Long.toString(messageId) }, null);
		}

		// The animation is created only while the static field is null, but its duration and
		// listener are set on every creation.
		if (swipeInAnimation == null)
			swipeInAnimation = new TranslateAnimation(480F, 0F, 0F, 0F);
		swipeInAnimation.setDuration(500L);
		swipeInAnimation.setAnimationListener(new
				PopSwitchAnimationListener(this));
	}

	/**
	 * Picks the dialog title by channel type: plusType 1 with an address starting 12520 gets its
	 * own label, plusType 4 and 3 get theirs, and anything else, including plusType 1 with any
	 * other address, gets the SMS label.
	 */
	static String getChannelLabel(PopActivity activity, String address, int plusType) {
		if (plusType == 1 && address.startsWith("12520")) {
			return activity.getResources().getString(R.string.compose_title_dialog_fetion12520);
		}
		if (plusType == 4) {
			return activity.getResources().getString(R.string.compose_title_dialog_fetion);
		}
		if (plusType == 3) {
			return activity.getResources().getString(R.string.compose_title_dialog_ichat);
		}
		return activity.getResources().getString(R.string.compose_title_dialog_sms);
	}

	// A position of -1 builds the channel list of the message; any other
	// position switches the message to the chosen channel.
	static void onChannelSelected(PopActivity activity, int position, PopItem item) {
		if (position == -1) {
			ContactList recipients = item.conversation.getRecipients();
			// Items with several recipients get no channels here.
			if (recipients.size() == 1) {
				// The adapter is created once per item and reused on later calls.
				if (item.channelAdapter == null) {
					item.channelAdapter = new PopChannelAdapter(activity, activity, item);
				}
				Contact contact = (Contact) recipients.get(0);
				item.photoId = contact.mPhotoId;
				// Channels are rebuilt only when the list is empty, which is why onUpdate clears
				// it before calling here.
				if (item.channels == null || item.channels.size() == 0) {
					String name = contact.getName();
					// The contact's name replaces item.name only when it differs from the number,
					// that is, when a real name is known.
					if (!name.equals(contact.getNumber())) {
						item.name = name;
					}
					item.contactChannels = contact.getChannels();
					item.channels.clear();
					IChatManager statusManager = IChatManager.getInstance();
					int size = item.contactChannels.size();
					for (int k = 0; k < size; k++) {
						Channel channel = (Channel) item.contactChannels.get(k);
						if (channel.plusType != 3) {
							item.channels.add(channel);
						}
						// A channel of plusType 3 enters the list only when
						// IChatManager.connected is set and its address has presence 1.
						if (channel.plusType == 3 && IChatManager.connected
								&& statusManager.getPresence(channel.address) == 1) {
							item.channels.add(channel);
						}
					}
					// The first channel whose address equals the message's address supplies its
					// name, if that name is not empty, over the contact name.
					int channelCount = item.channels.size();
					for (int k = 0; k < channelCount; k++) {
						Channel channel = (Channel) item.channels.get(k);
						if (channel.address.equals(item.address)) {
							if (!TextUtils.isEmpty(channel.name)) {
								item.name = channel.name;
							}
							break;
						}
					}
					int count = activity.pendingMessages.size();
					activity.pageCounter.setText((activity.currentIndex + 1) + "/" + count);
					// The header is filled here only when exactly one message is pending; with
					// more, this call leaves the header as it is.
					if (count == 1) {
						activity.avatarLoader.loadPhoto(activity.contactBadge, item.photoId);
						activity.nameText.setText(item.name);
						activity.addressText.setText(NumberUtils.stripSipUri(item.address));
						if (TextUtils.isEmpty(item.body)) {
							activity.attachmentText.setText("");
						} else {
							activity.attachmentText.setText(activity.smileyParser.addSmileys(item.body));
						}
						activity.timeText.setText(item.date);
						activity.updateTypeIcons(item);
					}
					// Copies item.channels into the adapter that the picker dialog shows.
					refreshChannelAdapter(item);
				}
			}
		} else {
			// Any other position picks the channel at that index when it is in range; a position
			// at or past the end, as onUpdate passes, keeps the current address and only refreshes
			// the header.
			ContactList recipients = item.conversation.getRecipients();
			if (recipients.size() == 1) {
				String name = ((Contact) recipients.get(0)).getName();
				activity.avatarLoader.loadPhoto(activity.contactBadge, item.photoId);
				if (position < item.channels.size()) {
					activity.selectedChannel = (Channel) item.channels.get(position);
					item.address = activity.selectedChannel.address;
					item.plusType = activity.selectedChannel.plusType;
					item.name = activity.selectedChannel.name;
				}
				activity.addressText.setText(NumberUtils.stripSipUri(item.address));
				// The name falls back in order: the item's name, then the contact name unless it
				// equals the address, then the no-name string.
				if (!TextUtils.isEmpty(item.name)) {
					activity.nameText.setText(item.name);
				} else if (!TextUtils.isEmpty(name) && !name.equals(item.address)) {
					activity.nameText.setText(name);
				} else {
					activity.nameText.setText(activity.getResources().getText(R.string.contact_no_name));
				}
				activity.updateTypeIcons(item);
			} else {
				// With several recipients, photo id 0 is passed and the raw address is shown.
				activity.avatarLoader.loadPhoto(activity.contactBadge, 0L);
				activity.addressText.setText(item.address);
				activity.nameText.setText(item.name);
			}
		}
	}

	/**
	 * Refills the item's adapter from item.channels in order; it expects the adapter to exist, as
	 * onChannelSelected creates it first.
	 */
	static void refreshChannelAdapter(PopItem item) {
		if (item.channelAdapter != null) {
			item.channelAdapter.clear();
		}
		int size = item.channels.size();
		for (int k = 0; k < size; k++) {
			Channel channel = (Channel) item.channels.get(k);
			item.channelAdapter.add(channel);
		}
	}

	@Override
	public boolean onLongClick(View view) {
		switch (view.getId()) {
		case R.id.send_button:
			// With nothing pending, returning false leaves the long press unconsumed.
			if (pendingMessages.size() <= 0)
				return false;

			PopItem message = getCurrentMessage();
			// A second long press while the picker is showing does nothing.
			if ((dialog == null || !this.dialog.isShowing())) {
				View dialogView = inflater.inflate(R.layout.compose_edit_plugins_list, null);

				channelList = ((ListView) dialogView
						.findViewById(R.id.channel));
				channelList
						.setOnItemClickListener(new
								PopItemClickListener(this, message));
				channelList.setAdapter(message.channelAdapter);

				dialog = new AlertDialog.Builder(this).setView(dialogView)
						.setTitle(R.string.forward)
						.show();
			}
			break;
		default:
			break;
		}

		// Returning true consumes the long press, so the send click does not fire as well.
		return true;
	}

	@Override
	public void onClick(View view) {
		// Every button, close included, does nothing when no message is pending.
		int count = pendingMessages.size();
		if (count <= 0) {
			return;
		}

		PopItem message = getCurrentMessage();
		switch (view.getId()) {
		case R.id.close_button:
			finish();
			return;
		case R.id.send_button:
			// The text is read here, but whether to send depends on hasInput, not on whether this
			// text is empty.
			String reply = messageInput.getText().toString();
			if (!hasInput) {
				Toast.makeText(this, getResources().getString(R.string.no_input),
						Toast.LENGTH_LONG).show();
				return;
			}
			// Messages of plusType 3 also broadcast a read notice before the local read mark.
			if (message.plusType == 3) {
				sendReadBroadcast(message);
			}

			markRead(message);
			// The reply goes out on its own thread, with the message and text captured now.
			Thread thread = new Thread(new PopReplyTask(this,
					message, reply));
			thread.start();

			// count is taken before the removal. With more than one message the next is shown; with
			// the last one the popup closes.
			if (count > 1) {
				removeMessageAt(currentIndex);
				messageInput.setText("");
				hasInput = false;
			} else {
				finish();
			}
			return;
		case R.id.delete_button:
			// The count and index are handed to the confirm listener as they were at the time of
			// the click.
			new AlertDialog.Builder(this)
					.setTitle(R.string.dismiss)
					.setIcon(R.drawable.isms)
					.setMessage(R.string.dismiss_alert)
					.setPositiveButton(R.string.yes,
							new PopConfirmListener(this, message, count, currentIndex))
					.setNegativeButton(R.string.no,
							new PopCancelListener(this)).show();
			return;
		case R.id.dismiss_button:
			if (message.plusType == 3) {
				sendReadBroadcast(message);
			}

			markRead(message);
			if (count > 1) {
				removeMessageAt(currentIndex);
			} else {
				finish();
			}
			return;
		case R.id.next_button:
			// the same paging as a left swipe (PopGestureListener), wrapping at the end
			currentIndex = currentIndex >= count - 1 ? 0 : currentIndex + 1;
			viewFlipper.startAnimation(getSlideOutLeftAnimation());
			viewFlipper.showNext();
			return;
		case R.id.previous_button:
			// With 3 messages, next moves index 2 to 0, and previous moves index 0 to 2.
			currentIndex = currentIndex > 0 ? currentIndex - 1 : count - 1;
			viewFlipper.startAnimation(getSlideOutRightAnimation());
			viewFlipper.showPrevious();
			return;
		case R.id.open_button:
			// Opens the message's thread in the compose screen and closes the popup.
			startActivity(ComposeMessageActivity.createComposeIntent(this,
					message.threadId));
			finish();
			return;
		default:
			return;
		}
	}

	/**
	 * Keeps the same index, which now holds the following item, or wraps to 0 when the removed
	 * item was last: with 3 items, removing index 2 shows index 0, and removing index 1 shows the
	 * former index 2 at 1.
	 */
	void removeMessageAt(int index) {
		int next = 0;
		pendingMessages.remove(index);
		int count = pendingMessages.size();
		if (index >= count || index < 0) {
			next = 0;
		} else {
			next = index;
		}
		// An empty list finishes the activity; otherwise the swipe-in animation marks the change.
		if (count <= 0) {
			finish();
		} else {
			currentIndex = next;
			viewFlipper.startAnimation(swipeInAnimation);
		}
	}

	public final void markRead(PopItem message) {
		if (readValues == null) {
			readValues = new ContentValues(1);
			readValues.put("read", Integer.valueOf(1));
		}
		// Stored for markThreadRead, which queries and updates through this field.
		contentResolver = getContentResolver();

		Thread thread = new Thread(new PopMarkReadTask(this,
				message));
		thread.start();
	}

	/**
	 * Collects the sys_threadid of rows with this thread_id and plus_type 1 or 2, then marks read
	 * each of those conversations that still has unread rows.
	 */
	public final void markThreadRead(long threadId) {
		ArrayList threadIds = new ArrayList();
		Cursor cursor = ProviderHelper.query(this,
				contentResolver, MessageContract.CONTENT_URI,
				threadProjection,
				"thread_id=? and (plus_type='1' or plus_type='2')) GROUP BY (sys_threadid",
				new String[] { Long.toString(threadId) }, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Index 1 is sys_threadid in threadProjection.
				threadIds.add(Long.valueOf(cursor.getLong(1)));
			}
			cursor.close();
		}
		int count = threadIds.size();
		// The loop ends by returning once j reaches count; with no ids, nothing is updated.
		if (count > 0)
			for (int j = 0;; ++j) {
				if (j >= count) {
					return;
				}
				long sysThreadId = ((Long) threadIds.get(j)).longValue();
				Uri uri = ContentUris.withAppendedId(
						MessageColumns.CONVERSATIONS_URI, sysThreadId);
				cursor = ProviderHelper.query(this,
						contentResolver, uri,
						unreadProjection, "read=0", null, null);

				// A null cursor counts as no unread rows, so that conversation is skipped.
				boolean hasUnread = false;
				if (cursor != null) {
					try {
						if (cursor.getCount() > 0)
							hasUnread = true;
					} finally {
						cursor.close();
					}
				}

				if (hasUnread)
					try {
						ProviderHelper.update(this, contentResolver, uri,
								readValues, null, null);
					} catch (Exception e) {
						ProviderHelper.update(this, contentResolver,
								MessageColumns.CONTENT_URI, readValues,
								"thread_id =?", new String[] { Long.toString(sysThreadId) });

					}
			}
	}

	@Override
	protected void onDestroy() {
		// Removes the listener added in onCreate, so Contact stops calling onUpdate on this
		// activity.
		Contact.removeListener(this);
		super.onDestroy();
	}

	/**
	 * A contact loaded after the items were built: each pending item reads its sender's name and
	 * channels again, and the shown one refreshes the header.
	 */
	public void onUpdate(Contact updated) {
		// runOnUiThread runs the work on the UI thread, where the views may be changed.
		runOnUiThread(new Runnable() {
			public void run() {
				for (int k = 0; k < pendingMessages.size(); k++) {
					PopItem item = (PopItem) pendingMessages.get(k);
					// Clearing channels makes the -1 call rebuild them; the second call passes the
					// channel count as position, which selects nothing and only refreshes the
					// header of the shown item.
					item.channels.clear();
					onChannelSelected(PopActivity.this, -1, item);
					if (k == currentIndex) {
						onChannelSelected(PopActivity.this, item.channels.size(), item);
					}
				}
			}
		});
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returning the detector's result lets the view handle any touch the detector did not
		// consume.
		return gestureDetector.onTouchEvent(event);
	}

	public final void deleteMessage(PopItem message) {
		MessageDeleter.deleteMessage(this, message.messageId);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back empties the list and resets the index before the default key handling runs.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pendingMessages.clear();
			currentIndex = 0;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Also readies slideInFromRight, the matching entry animation; the listener is set again on
	 * each call with this activity.
	 */
	public final Animation getSlideOutLeftAnimation() {
		if (slideOutLeft == null)
			slideOutLeft = new TranslateAnimation(0F, -480F, 0F, 0F);
		slideOutLeft.setDuration(500L);
		if (slideInFromRight == null)
			slideInFromRight = new TranslateAnimation(480F, 0F, 0F, 0F);
		slideInFromRight.setDuration(500L);
		slideOutLeft.setAnimationListener(new PopNextAnimationListener(this));
		return slideOutLeft;
	}

	/**
	 * Mirror of getSlideOutLeftAnimation: slides out to the right and readies slideInFromLeft.
	 */
	public final Animation getSlideOutRightAnimation() {
		if (slideOutRight == null)
			slideOutRight = new TranslateAnimation(0F, 480F, 0F, 0F);
		slideOutRight.setDuration(500L);
		if (slideInFromLeft == null)
			slideInFromLeft = new TranslateAnimation(-480F, 0F, 0F, 0F);
		slideInFromLeft.setDuration(500L);
		slideOutRight.setAnimationListener(new PopPreviousAnimationListener(this));
		return slideOutRight;
	}

	/**
	 * Broadcasts the message id under the ICHAT_READ action; onClick calls it for plusType 3
	 * messages before marking them read.
	 */
	public final void sendReadBroadcast(PopItem message) {
		Intent intent = new Intent();
		intent.setAction("cn.m15.isms.ICHAT_READ");
		intent.putExtra("messageId", message.messageId);
		sendBroadcast(intent);
	}

	public final void updateTypeIcons(PopItem message) {
		// Only plusType 1, 3 and 4 change the icons; any other type keeps the backgrounds left by
		// the last message shown.
		switch (message.plusType) {
		case 1:
			typeIcon.setBackgroundResource(R.drawable.title5);
			sendButton.setBackgroundResource(R.drawable.shape7);
			break;
		case 3:
			typeIcon.setBackgroundResource(R.drawable.title);
			sendButton.setBackgroundResource(R.drawable.shape5);
			break;
		case 4:
			typeIcon.setBackgroundResource(R.drawable.title6);
			sendButton.setBackgroundResource(R.drawable.shape8);
			break;
		default:
			break;
		}
	}

	/**
	 * Formats as 24-hour hours and minutes in the default time zone; for example, 1:05 PM gives
	 * 13:05.
	 */
	public static String formatTime(long time) {
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		Date date = new Date(time);
		return format.format(date);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// setIntent makes later getIntent calls return this intent; the pending list is not
		// cleared here.
		setIntent(intent);
		messageId = intent.getLongExtra("messageId", 0L);
		if (messageId > 0L) {
			queryHandler.startQuery(1701,
					null, MessageContract.CONTENT_URI, null, "_id=?",
					new String[] { Long.toString(messageId) }, null);
		}
	}

	/**
	 * Clamps currentIndex into the list first, so index 3 with 2 items becomes 1; on an empty list
	 * the index becomes -1, get throws, the activity finishes and null is returned.
	 */
	final PopItem getCurrentMessage() {
		PopItem message;
		try {
			int count = pendingMessages.size();
			if (currentIndex >= count) {
				currentIndex = count - 1;
			} else if (currentIndex < 0) {
				currentIndex = 0;
			}
			message = (PopItem) pendingMessages.get(currentIndex);
		} catch (Exception e) {
			message = null;
			finish();
		}
		return message;
	}

	// Labels the message with the kind of attachment it carries.
	static void loadAttachmentType(PopActivity activity, PopItem item) {
		// Only the first part row with this attachment id is read.
		Cursor cursor = activity.getContentResolver().query(PartUris.CONTENT_URI,
				MIME_TYPE_PROJECTION, "_aid=?",
				new String[] { Long.toString(item.attachmentId) }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				String mimeType = cursor.getString(0);
				// Mime types starting with image, misc or audio put the matching label in
				// item.body; any other type leaves body as it was.
				if (mimeType.startsWith("image")) {
					item.body = activity.getResources().getString(R.string.pop_receive_attachment_image);
				} else if (mimeType.startsWith("misc")) {
					item.body = activity.getResources().getString(R.string.pop_receive_attachment_file);
				} else if (mimeType.startsWith("audio")) {
					item.body = activity.getResources().getString(R.string.pop_receive_attachment_sound);
				}
			}
			cursor.close();
		}
	}
}
