/*
 * Holds the message being composed in ComposeMessageActivity (text, subject, one attachment,
 * pending recipients and a draft Uri) and turns a send request into SMS sends or plus-type message
 * rows. send applies pending recipients to the conversation, copies the text and starts a
 * SendMessageTask thread that calls sendToRecipients. That method picks a channel per recipient by
 * plusType: 1 and 2 go out as SMS and 3 and 4 as plus messages, with IChatManager presence
 * deciding among channels. Plus messages are inserted into MessageContract, after an attachment
 * part row when there is one, and are then broadcast with the action from PlusManager. Status goes
 * back through MessageStatusListener, which is the activity itself, and setComposeHandler must be
 * called before a send reaches isRegisteredUser or an attachment upload.
 */
package cn.obvira.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.IsmsLog;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.attachment.Attachment;
import cn.m15.isms.attachment.ImageAttachment;
import cn.m15.isms.attachment.MediaAttachment;
import cn.m15.isms.attachment.MiscAttachment;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.PartUris;
import cn.m15.isms.provider.PlusContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.SettingsContract;
import cn.m15.isms.util.PlusManager;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.xmpp.MessageResender;
import cn.m15.isms.transaction.MessageSender;
import cn.m15.isms.transaction.SmsMessageSender;
import cn.m15.util.MimeTypes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class WorkingMessage {
	public static final String ACTION_SENDING_SMS = "android.intent.action.SENDING_SMS";
	public static final String EXTRA_SMS_MESSAGE = "android.mms.extra.MESSAGE";
	public static final String EXTRA_SMS_RECIPIENTS = "android.mms.extra.RECIPIENTS";
	public static final String EXTRA_SMS_THREAD_ID = "android.mms.extra.THREAD_ID";

	public static final int OK = 0;
	public static final int UNKNOWN_ERROR = -1;
	public static final int MESSAGE_SIZE_EXCEEDED = -2;
	public static final int UNSUPPORTED_TYPE = -3;
	public static final int IMAGE_TOO_LARGE = -4;

	/**
	 * Attachment type codes stored in mAttachmentType; hasAttachment treats any value above TEXT
	 * as an attachment.
	 */
	public static final int TEXT = 0;
	public static final int IMAGE = 1;
	public static final int VIDEO = 2;
	public static final int AUDIO = 3;
	public static final int FILE = 4;

	/**
	 * Uri of the draft row, set by load or by readStateFromBundle; discard deletes it on a
	 * background thread.
	 */
	private Uri messageUri;

	private CharSequence mText;
	public Attachment mAttachment;
	public int mAttachmentType;
	/**
	 * Package-private so DeleteAttachmentTask can reach the activity and resolver when it deletes.
	 */
	final Activity mActivity;
	final ContentResolver mContentResolver;
	/**
	 * This is the ComposeMessageActivity passed to the constructor, which implements this
	 * interface.
	 */
	private final MessageStatusListener mStatusListener;

	private CharSequence subject;
	// Conversation
	private Conversation conversation;

	/**
	 * Set by setComposeHandler; isRegisteredUser posts to it and attachment uploads receive it, so
	 * it must be set before a plus send.
	 */
	private Handler composeHandler;

	private Handler mMessageHandler = new ComposeHandler(this);

	/**
	 * Callback interface for communicating important state changes back to
	 * ComposeMessageActivity.
	 */
	public interface MessageStatusListener {
		void onProtocolChanged(boolean convertToMms);

		void onAttachmentError(int error);

		void onPreMessageSent();

		void onMessageSent();

		void onMaxPendingMessagesReached();

		void onAttachmentChanged();
	}

	private long mLastSendTime = 0;
	/**
	 * When true, sendToRecipients chooses channels with selectChannel or from the serialized
	 * recipient text instead of the conversation's default channel.
	 */
	public boolean mIsFromNewMessage = false;
	/**
	 * Copies IChatManager.sendIchat once, at construction; later changes to that static value are
	 * not seen here.
	 */
	private boolean mSkipSync = IChatManager.sendIchat;
	/**
	 * Numbers entered but not yet applied; syncWorkingRecipients resolves them into the
	 * conversation and then clears this list.
	 */
	private List workingRecipients;

	public void setIsFromNewMessage(boolean isFromNewMessage) {
		mIsFromNewMessage = isFromNewMessage;
	}

	/**
	 * Starts with empty text and no attachment; mAttachmentType stays TEXT (0), so hasAttachment
	 * is false until setAttachment runs.
	 */
	private WorkingMessage(ComposeMessageActivity activity) {
		mActivity = activity;
		mContentResolver = mActivity.getContentResolver();
		mStatusListener = activity;

		mText = "";
		mAttachment = null;
	}

	/**
	 * Create a new WorkingMessage object from draft message in database.
	 */
	public static WorkingMessage load(ComposeMessageActivity activity, Uri uri) {
		// Only records the draft Uri; no text is read from the database here.
		WorkingMessage msg = new WorkingMessage(activity);
		msg.messageUri = uri;
		return msg;
	}

	/**
	 * Create an empty WorkingMessage.
	 */
	public static WorkingMessage createEmpty(ComposeMessageActivity activity) {
		return new WorkingMessage(activity);
	}

	/**
	 * Set the text of the message.
	 *
	 * @param text The text to set.
	 */
	public void setText(CharSequence text) {
		mText = text;
	}

	/**
	 * Returns the text of the message.
	 */
	public CharSequence getText() {
		return mText;
	}

	/**
	 * Whitespace-only text counts as empty; for example "  " trims to length 0.
	 */
	public boolean hasText() {
		return mText != null && TextUtils.getTrimmedLength(mText) > 0;
	}

	/**
	 * Add the message attachment to the message.
	 *
	 * @param type The type of the attachment.
	 * @param dataUri Uri containing the attachment data.
	 */
	public void setAttachment(int type, Uri dataUri) {
		// IMAGE and AUDIO are taken as given; any other type is resolved from the data's MIME type
		// and becomes IMAGE, AUDIO or FILE before it is stored.
		if (type == IMAGE) {
			mAttachment = new ImageAttachment(mActivity, dataUri);
		} else if (type == AUDIO) {
			mAttachment = new MediaAttachment(mActivity, dataUri);
		} else {
			String mimeType = null;
			String scheme = dataUri.getScheme();
			// Content Uris get their type from the provider row through getMimeType, which throws
			// unless exactly one row comes back; schemes other than content and file leave the
			// MIME type null.
			if (scheme.equals("content")) {
				mimeType = getMimeType(dataUri);
			} else if (scheme.equals("file")) {
				String path = dataUri.getPath();
				MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
				String extension = MimeTypeMap.getFileExtensionFromUrl(path);
				// When the extension lookup comes back empty, the text after the last dot is used
				// instead, so "/a/b.c" gives "c"; a path with no dot keeps the empty result.
				if (TextUtils.isEmpty(extension)) {
					int lastDot = path.lastIndexOf('.');
					if (lastDot >= 0) {
						extension = path.substring(lastDot + 1);
					}
				}
				mimeType = mimeTypeMap.getMimeTypeFromExtension(extension);
			}
			// Only a type beginning with audio/mp3 counts as AUDIO; anything that matches neither
			// test becomes a MiscAttachment of type FILE.
			if (MimeTypes.isImage(mimeType)) {
				mAttachment = new ImageAttachment(mActivity, dataUri);
				type = IMAGE;
			} else if (mimeType != null && mimeType.startsWith("audio/mp3")) {
				mAttachment = new MediaAttachment(mActivity, dataUri);
				type = AUDIO;
			} else {
				mAttachment = new MiscAttachment(mActivity, dataUri);
				type = FILE;
			}
		}

		mAttachmentType = type;

		// The listener is told only after both the attachment and its type are set, so it sees a
		// matching pair.
		mStatusListener.onAttachmentChanged();
	}

	public boolean isWorthSaving() {
		return false;
	}

	/**
	 * Returns true if this message has an attachment.
	 */
	public boolean hasAttachment() {
		// Depends on the type codes: TEXT is 0 and the attachment types run from 1 to 4.
		return mAttachmentType > TEXT;
	}

	/**
	 * Set the subject of the message.
	 *
	 * @param s The subject to set.
	 * @param notify Not used.
	 */
	public void setSubject(CharSequence s, boolean notify) {
		subject = s;
	}

	/**
	 * Applies the pending numbers once and then clears them, so a second call does nothing; the
	 * conversation must already be set.
	 */
	public void syncWorkingRecipients() {
		if (workingRecipients != null) {
			ContactList recipients = ContactList.getByNumbers(workingRecipients, false);
			conversation.setRecipients(recipients);
			workingRecipients = null;
		}
	}

	/**
	 * Builds a ContactList only to serialize it; the pending list is left in place.
	 */
	public String getWorkingRecipients() {
		return workingRecipients == null ? null : ContactList.getByNumbers(workingRecipients,
		        false).serialize();
	}

	private boolean mDiscarded = false;

	/**
	 * Discard the message, effectively clearing the WorkingMessage so it can be used to compose a
	 * new message. If the message has a Uri, it is deleted from the database in the background.
	 * Discarding an already discarded message has no effect.
	 */
	public synchronized void discard() {
		if (Log.isLoggable("isms", Log.VERBOSE)) {
			IsmsLog.debug("discard");
		}

		// The flag makes a second discard do nothing; unDiscard clears it but does not bring back
		// a row that was already deleted.
		if (!mDiscarded) {
			mDiscarded = true;
			// This message has a real Uri associated with it, and it needs to be
			// deleted from the database. (This must be done on a background
			// thread.)
			if (messageUri != null) {
				asyncDelete(messageUri, null, null);
			}
		}
	}

	public void unDiscard() {
		mDiscarded = false;
	}

	public boolean isDiscarded() {
		return mDiscarded;
	}

	/**
	 * Write the message Uri to the Bundle, or the text if there is no Uri.
	 */
	public void writeStateToBundle(Bundle bundle) {
		// The Uri takes priority: when one is present the text is not saved, so restoring depends
		// on the Uri alone.
		if (messageUri != null) {
			bundle.putParcelable("msg_uri", messageUri);
		} else if (hasText()) {
			bundle.putString("sms_body", mText.toString());
		}
	}

	/**
	 * Reads state from the Bundle to recreate the working message from a bundle. This
	 * does not notify listeners of the changes (since none is registered early enough in the
	 * activity life cycle to matter). It updates the subject and the Uri or the text.
	 */
	public void readStateFromBundle(Bundle bundle) {
		// A null bundle changes nothing; otherwise the subject is always overwritten, and because
		// writeStateToBundle never stores "subject", a bundle it produced resets the subject to
		// null.
		if (bundle != null) {
			// Subject
			setSubject(bundle.getString("subject"), false);

			// Read parameters or previously saved state of this message.
			Uri uri = bundle.getParcelable("msg_uri");
			// With no Uri, the text is replaced even when the bundle has no body, which leaves
			// it empty.
			if (uri != null) {
				messageUri = uri;
			} else {
				mText = bundle.getString("sms_body", "");
			}
		}
	}

	/**
	 * Asynchronously delete the given uri from the database.
	 */
	private void asyncDelete(Uri uri, String selection, String[] selectionArgs) {
		if (Log.isLoggable("isms", Log.VERBOSE)) {
			IsmsLog.debug("asyncDelete %s where %s", uri, selection);
		}
		// Delete a uri in the database.
		Thread deleteThread = new Thread(new DeleteAttachmentTask(this, uri));
		deleteThread.start();
	}

	public void setWorkingRecipients(List recipients) {
		workingRecipients = recipients;
	}

	public void dump() {
		Log.i("WorkingMessage", "WorkingMessage:");
		int count = workingRecipients != null ? workingRecipients.size() : 0;
	}

	public void setConversation(Conversation conversation) {
		this.conversation = conversation;
	}

	public void send(final String recipientsInUI, final String address,
	        final long messageId) {
		// Pending recipients must be applied first so the conversation passed to the thread and to
		// RecipientIdCache holds the final list.
		syncWorkingRecipients();

		final Conversation conv = conversation;
		// The text is copied now, so edits made while the send thread runs do not change what is
		// sent; mText must not be null.
		final String contents = mText.toString();

		Thread t = new Thread(new SendMessageTask(this, conv, contents, recipientsInUI, address,
		        messageId));
		t.start();
		// Runs on the calling thread without waiting for the send thread, which calls
		// ensureThreadId itself.
		RecipientIdCache.updateNumbers(conv.getThreadId(), conv.getRecipients());
		// Marks the message discarded without deleting messageUri, unlike discard().
		mDiscarded = true;
	}

	/**
	 * Sends out a message with all the attachments and recipients that this message has.
	 *
	 * @param recipientsInUI
	 */
	final synchronized void sendToRecipients(Conversation conv, String msgText, String recipientsInUI,
	        String address, final long messageId) {
		// Runs on the SendMessageTask thread while holding this object's lock, so it cannot
		// overlap discard or another send; ensureThreadId runs before any branch, so every SMS and
		// plus row uses one thread id.
		mStatusListener.onPreMessageSent();

		ContactList contactList = conv.getRecipients();
		long newMessagesThreadId = conv.ensureThreadId();

		// A non-null address marks a resend of an existing message: a sip prefix means plusType 4,
		// a dot after the first character means plusType 3, and anything else means SMS; "a.b"
		// gives 3, but ".b" (dot at index 0) is sent as SMS.
		if (address != null) {
			if (address.startsWith("sip")) {
				reSendPlusMessage(messageId, 4, address, msgText);
			} else if (address.indexOf(".") > 0) {
				reSendPlusMessage(messageId, 3, address, msgText);
			} else { // sms
				// delete sms
				ProviderHelper.delete(IsmsApp.getInstance(), IsmsApp.getInstance()
				        .getContentResolver(), MessageContract.CONTENT_URI,
				        "_id=?", new String[] { Long.toString(messageId) });
				// The old row was deleted just above, so an SMS resend sends a fresh message,
				// while plus resends update the existing row in reSendPlusMessage.
				sendSms(msgText, address, newMessagesThreadId);
			}
		} else { // from group, or single chat
			// More than one recipient takes the per-contact loop; otherwise the single-recipient
			// path reads contactList.get(0).
			int numbers = contactList.size();

			if (numbers > 1 && conv != null) {
				for (int i = 0; i < numbers; i++) {

					ArrayList channels = contactList.get(i).getChannels();
					// recipientsInUI is split on semicolons for each contact; a channel whose
					// address equals one of the entries becomes the preferred channel.
					String[] recipients = recipientsInUI.split(";");
					Channel selectedAddress = returnSelectedAddress(channels, recipients);
					Channel channel;
					// For an existing conversation the preferred channel is ignored: the last
					// online plusType 3 channel wins, else the last plusType 4 channel, else the
					// first channel. Online means the presence map holds a positive Integer for
					// the address, so channels [1, 3 with presence 0, 4] pick the plusType 4 one.
					if (!mIsFromNewMessage) {
						Channel spare = null;
						Channel online = null;
						// return ichat address
						HashMap onlineMap = IChatManager.getInstance().getPresenceMap();

						int size = channels.size();
						for (int j = 0; j < size; j++) {
							Channel temp = (Channel) channels.get(j);
							if (temp.plusType == 4) {
								spare = temp;
								continue;
							} else if (temp.plusType == 3) {
								if (onlineMap != null) {
									Object obj = onlineMap.get(temp.address);
									if (obj != null && ((Integer) obj).intValue() > 0) {
										online = temp;
									}
								}
							}
						}
						if (online != null) {
							channel = online;
						} else {
							if (spare != null) {
								channel = spare;
							} else {
								channel = (Channel) channels.get(0);
							}
						}
					} else {
						channel = selectChannel(channels, selectedAddress);
					}

					if (channel == null) {
						channel = null;
					}
					// plusType 1 and 2 both go out as SMS, and sendSms reports onMessageSent
					// itself; plus types report it here, once per recipient. plusType 4 is skipped
					// when isRegisteredUser returns true, and any other plusType sends nothing.
					switch (channel.plusType) {
						case 1:
							sendSms(msgText, channel.address, newMessagesThreadId);
							break;
						case 2:
							sendSms(msgText, channel.address, newMessagesThreadId);
							break;
						case 3:
							sendPlusMessage(channel.address, msgText, channel.plusType, contactList.get(i),
							        newMessagesThreadId);
							mStatusListener.onMessageSent();
							break;
						case 4:
							boolean isMySelf = isRegisteredUser(channel.address);
							if (!isMySelf) {
								sendPlusMessage(channel.address, msgText, channel.plusType, contactList.get(i),
								        newMessagesThreadId);
								mStatusListener.onMessageSent();
							}
							break;
					}

				}
			} else {
				int plusType = 1;
				String sendAddress = null;
				if (mIsFromNewMessage) {
					// For a new message the serialized recipient text decides: a sip prefix gives
					// 4 and a dot after position 0 gives 3; otherwise the first contact's channels
					// go through selectChannel.
					String serialized = contactList.serialize();
					if (serialized.startsWith("sip")) {
						plusType = 4;
					} else if (serialized.indexOf(".") > 0) {
						plusType = 3;
					} else {
						plusType = 1;
					}

					if (plusType == 1) {
						ArrayList channels = contactList.get(0).getChannels();
						Channel channel = selectChannel(channels, null);

						// Without a selected channel, a fresh plusType 1 channel addressed to the
						// serialized text is used.
						if (channel == null) {
							channel = new Channel();
							channel.plusType = 1;
							channel.address = serialized;
						}
						sendAddress = channel.address;
						plusType = channel.plusType;
					} else {
						sendAddress = serialized;
					}

				} else {
					// Only a missing presence entry, or no presence map yet, causes the switch; an
					// entry of zero keeps the default channel. The replacement is the last plusType 4
					// channel, else the last plusType 1 channel; with neither, the default stays.
					Channel tempChannel = conversation.getDefaultChannel();
					plusType = tempChannel.plusType;
					Channel channel = null;
					// For example, a plusType 3 default with no presence entry and channels [1, 4]
					// switches to the plusType 4 channel.
					if (plusType == 3
					        && IChatManager.resendMessages) {
						// 只resend到有可能发的
						ArrayList channels = contactList.get(0).getChannels();

						HashMap onlineMap = IChatManager.getInstance().getPresenceMap();

						Object obj = onlineMap == null ? null : onlineMap.get(tempChannel.address);
						if (obj == null) {
							Channel spare = null;
							int size = channels.size();
							for (int i = 0; i < size; i++) {
								Channel temp = (Channel) channels.get(i);
								if (temp.plusType == 4) {
									spare = temp;
								} else if (temp.plusType == 1) {
									channel = temp;
								}
							}

							if (spare != null) {
								tempChannel = spare;
							} else {
								if (channel != null) {
									tempChannel = channel;
								}
							}
						}
					}

					if (tempChannel != null) {
						sendAddress = tempChannel.address;
						plusType = tempChannel.plusType;
					}

				}

				// Same dispatch as in the loop above, applied once and with the first contact.
				switch (plusType) {
					case 1:
						sendSms(msgText, sendAddress, newMessagesThreadId);
						break;
					case 2:
						sendSms(msgText, sendAddress, newMessagesThreadId);
						break;
					case 3:
						sendPlusMessage(sendAddress, msgText, 3,
						        contactList.get(0),
						        newMessagesThreadId);
						mStatusListener.onMessageSent();
						break;
					case 4:
						boolean isMySelf = isRegisteredUser(sendAddress);
						if (!isMySelf) {
							sendPlusMessage(sendAddress, msgText, 4,
							        contactList.get(0),
							        newMessagesThreadId);
							mStatusListener.onMessageSent();
						}
						break;
				}
			}
		}
	}

	public void setComposeHandler(Handler handler) {
		composeHandler = handler;
	}

	/**
	 * Returns true, and posts to composeHandler, unless some plus row for userName has a
	 * my_user_id equal to the one in settings; a null settings cursor, a null plus cursor, or zero
	 * or no matching rows all give true.
	 */
	private boolean isRegisteredUser(String userName) {
		boolean mySelf;
		String myUserId = "";

		Cursor settingCursor = mContentResolver.query(
		        SettingsContract.CONTENT_URI,
		        new String[] { "my_user_id" },
		        null, null, null);
		if (null != settingCursor) {
			if (settingCursor.moveToFirst())
				myUserId = settingCursor.getString(0);
			settingCursor.close();
			mySelf = false;
		} else {
			mySelf = true;
		}

		if (!mySelf) {
			Cursor cursor = mContentResolver.query(
			        PlusContract.CONTENT_URI,
			        new String[] { "my_user_id" },
			        "user_name=?",
			        new String[] { userName }, null);
			if (null != cursor) {
				mySelf = true;
				while (cursor.moveToNext()) {
					String tmp = cursor.getString(0);
					if (tmp.equals(myUserId)) {
						mySelf = false;
					}
				}

				cursor.close();
			} else {
				mySelf = true;
			}
		}

		// composeHandler must have been set through setComposeHandler, or posting here throws a
		// NullPointerException.
		if (mySelf) {
			Message ichatErrMsg = new Message();
			ichatErrMsg.what = 26;
			composeHandler.sendMessage(ichatErrMsg);
		}

		return mySelf;
	}

	private void sendSms(String msgText, String address, long newMessagesThreadId) {
		MessageSender sender = null;
		// The address may hold several numbers separated by semicolons; "123;456" gives two
		// destinations in one SmsMessageSender.
		String[] dest = TextUtils.split(address, ";");
		sender = new SmsMessageSender(mActivity, dest, msgText, newMessagesThreadId);

		// A send failure is only logged, and onMessageSent is reported either way.
		try {
			sender.sendMessage(newMessagesThreadId);
		} catch (Exception e) {
			Log.e("WorkingMessage",
			        "Failed to send SMS message, threadId="
			                + newMessagesThreadId, e);
		}
		mStatusListener.onMessageSent();
	}

	/**
	 * First finds the last plusType 4 channel (spare) and the last plusType 3 channel with
	 * positive presence (online). If a spare exists and selected is null or of plusType 1 or 4, it
	 * returns selected when that is plusType 4, else the spare. Otherwise it prefers online,
	 * switching to selected only when selected is plusType 3 and online itself; with no online
	 * channel it returns selected, or the first channel when selected is null.
	 */
	private static Channel selectChannel(ArrayList channels, Channel selected) {
		Channel spare = null;
		Channel online = null;
		// return ichat address
		HashMap onlineMap = IChatManager.getInstance().getPresenceMap();

		int size = channels.size();
		for (int j = 0; j < size; j++) {
			Channel temp = (Channel) channels.get(j);
			if (temp.plusType == 4) {
				spare = temp;
				continue;
			}
			if (temp.plusType == 3) {
				if (onlineMap != null) {
					Object obj = onlineMap.get(temp.address);
					if (obj != null && ((Integer) obj).intValue() > 0) {
						online = temp;
						continue;
					}
				}
			}
		}

		// For example, a selected plusType 1 channel with a plusType 4 channel present yields the
		// plusType 4 one, while an offline selected plusType 3 with no online channel is returned
		// even if a spare exists.
		if (((selected != null && (selected.plusType == 4 || selected.plusType == 1))
		        || (selected == null)) && spare != null) {
			if (selected != null && selected.plusType == 4) {
				online = selected;
			} else {
				online = spare;
			}
		} else {
			if (online != null) {
				if (selected != null && selected.plusType == 3 && onlineMap != null) {
					Object obj = onlineMap.get(selected.address);
					if (obj != null && ((Integer) obj).intValue() > 0) {
						online = selected;
					}
				}
			} else {
				if (selected == null) {
					online = (Channel) channels.get(0);
				} else {
					online = selected;
				}
			}
		}
		return online;
	}

	/**
	 * Scans channels in order and returns the first whose address equals any entry, so channel
	 * order, not recipient order, decides ties; returns null when nothing matches.
	 */
	public Channel returnSelectedAddress(ArrayList channels, String[] recipients) {
		for (int i = 0; i < channels.size(); i++) {
			String temp = ((Channel) channels.get(i)).address;
			for (int j = 0; j < recipients.length; j++) {
				if (temp.equals(recipients[j])) {
					return (Channel) channels.get(i);
				}
			}
		}
		return null;
	}

	/**
	 * Updates an existing message row for resending rather than inserting one: date becomes now,
	 * read becomes 1, and type becomes 8, 4 or 6 by plusType; plusType 3 also registers the
	 * message with MessageResender before the update.
	 */
	public void reSendPlusMessage(long messageId, int plusType, String userName, String textOnly) {
		boolean isSpecialNumber = false;
		// With the one fixed user name compared here, plusType 3 uses type 8 and returns before
		// writing anything when IChatManager is offline.
		if (TextUtils.equals(userName, "15114")) {
			isSpecialNumber = true;
		}

		ContentValues values = new ContentValues();
		long time = System.currentTimeMillis();
		values.put("date",
		        Long.valueOf(time));
		if (plusType == 3) {
			if (isSpecialNumber) {
				values.put("type",
				        Integer.valueOf(8));
				if (!IChatManager.getInstance().isOnline()) {
					return;
				}
			} else {
				values.put("type",
				        Integer.valueOf(4));
			}
		} else {
			values.put("type",
			        Integer.valueOf(6));
		}
		values.put("read",
		        Integer.valueOf(1));

		if (plusType == 3) {
			MessageResender.getInstance().addPending(messageId, userName, textOnly, time);
		}

		ProviderHelper.update(mActivity, mActivity.getContentResolver(), MessageContract.CONTENT_URI,
		        values,
		        "_id=?",
		        new String[] { Long.toString(messageId) });
		Intent svcIntent = new Intent();
		// The broadcast is sent only when PlusManager has an action for this plusType, and it
		// carries only the message id.
		String action = PlusManager.getInstance().getSendAction(plusType);
		if (!TextUtils.isEmpty(action)) {
			svcIntent.setAction(action);
			svcIntent.putExtra("messageId", messageId);
			IsmsApp.getInstance().sendBroadcast(svcIntent);
		}
	}

	/**
	 * Inserts a new message row and hands it on: a plusType 3 message with an attachment, unless
	 * sent to the fixed name, goes to UploadAttachmentManager and returns early; otherwise
	 * plusType 3 registers with MessageResender, and any type is broadcast through the PlusManager
	 * action.
	 */
	public void sendPlusMessage(String userName, String textOnly, int plusType, Contact c,
	        long ichatThreadId) {
		boolean sendGroup = false;
		boolean isSpecialNumber = false;
		if (TextUtils.equals(userName, "15114")) {
			isSpecialNumber = true;
		}
		ContentValues values = new ContentValues();
		long time = System.currentTimeMillis();
		values.put("date",
		        Long.valueOf(time));
		values.put("read",
		        Integer.valueOf(1));
		values.put("address",
		        userName);

		values.put("body", textOnly);

		values.put("thread_id",
		        Long.valueOf(ichatThreadId));
		if (plusType == 3) {
			if (isSpecialNumber) {
				values.put("type",
				        Integer.valueOf(8));
				if (!IChatManager.getInstance().isOnline()) {
					return;
				}

			} else {
				values.put("type",
				        Integer.valueOf(4));
			}
		} else {
			values.put("type",
			        Integer.valueOf(6));
		}
		values.put("plus_type",
		        Integer.valueOf(plusType));
		ArrayList channelsAll = c.getChannels();
		int size = channelsAll.size();

		// set the buddy_id
		long buddyId = 0;
		// buddy_id comes from the last channel of the contact whose address equals userName, and
		// stays 0 when none matches.
		for (int i = 0; i < size; i++) {
			Channel temp = (Channel) channelsAll.get(i);
			if (((Channel) channelsAll.get(i)).address.equals(userName)) {
				buddyId = temp.buddyId;
			}
		}

		long id = 0;
		// Attachment parts are written only for plusType 3; a plusType 4 message carries text
		// alone even when an attachment is set.
		if ((plusType == 3) && (hasAttachment())) {
			// Images are saved to the image directory before the part row is built from the
			// attachment's fields.
			if (mAttachmentType == AUDIO || mAttachmentType == IMAGE) {
				if (mAttachmentType == IMAGE) {
					((ImageAttachment) mAttachment).saveToImageDir();
				}
			}
			// insert attachment
			ContentValues tempValues = new ContentValues();
			tempValues.put("mime_type",
			        mAttachment.mimeType);
			tempValues.put("filename",
			        mAttachment.fileName);
			tempValues.put("local_path",
			        mAttachment.filePath);
			tempValues.put("resource_id", "");
			switch (mAttachmentType) {
				case IMAGE:
					tempValues.put("thumbnail", ((ImageAttachment) mAttachment).saveThumbnail());
					break;
				case AUDIO:
					int length = ((MediaAttachment) mAttachment).length;
					tempValues.put("duration", Integer.valueOf(length));
					break;
				default:
					break;
			}

			// The part row id is parsed from the last path segment of the returned Uri and linked
			// through attachment_id, so the message row is inserted only after the part exists.
			Uri part = mContentResolver.insert(PartUris.CONTENT_URI,
			        tempValues);
			String indexString = part.getLastPathSegment();
			id = Long.parseLong(indexString);
			values.put("attachment_id", Long.valueOf(id));
		}

		values.put("buddy_id",
		        Long.valueOf(buddyId));
		values.put("person_id",
		        Long.valueOf(c.mPersonId));
		Uri msg = mActivity.getContentResolver().insert(MessageContract.CONTENT_URI,
		        values);
		// The new message id is also taken from the last path segment; it is what the upload
		// manager, MessageResender and the broadcast receive.
		String indexString = msg.getLastPathSegment();
		long messageId = Long.parseLong(indexString);

		if (plusType == 3) {
			// With an attachment, the upload manager takes over and no send broadcast happens
			// here; for the fixed name the part is still stored, but text-only handling follows.
			if (hasAttachment() && !isSpecialNumber) {
				UploadAttachmentManager.getInstance().doAttachment(mAttachment, messageId, id, sendGroup,
				        composeHandler);
				return;
			} else {
				MessageResender.getInstance().addPending(messageId, userName, textOnly,
				        time);
			}
		}

		Intent svcIntent = new Intent();
		String action = PlusManager.getInstance().getSendAction(plusType);
		if (!TextUtils.isEmpty(action)) {
			svcIntent.setAction(action);
			svcIntent.putExtra("messageId", messageId);
			mActivity.sendBroadcast(svcIntent);
		}
	}

	/**
	 * Requires exactly one provider row with a mime_type column; a null cursor or a row count
	 * other than one throws IllegalArgumentException, and once a cursor exists it is closed on
	 * every path.
	 */
	private String getMimeType(Uri uri) {
		Cursor c = ProviderHelper.query(mActivity, mActivity.getContentResolver(), uri,
		        null, null, null, null);
		if (c == null) {
			throw new IllegalArgumentException("Query on " + uri + " returns null result.");
		}
		try {
			if ((c.getCount() != 1) || !c.moveToFirst()) {
				throw new IllegalArgumentException("Query on " + uri
				        + " returns 0 or multiple rows.");
			}
			return c.getString(c.getColumnIndexOrThrow("mime_type"));
		} finally {
			if (c != null) {
				c.close();
			}
		}
	}
}
