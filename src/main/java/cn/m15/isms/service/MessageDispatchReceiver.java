/*
 * Routes each broadcast by its action. Message receipt, message status, SMS-id, resend, pop-start
 * and package-removed events are handed to task objects on new threads. Network, airplane-mode and
 * iChat send, read and game actions call the shared IChatManager directly. saveSystemSms copies
 * one system SMS row into the plus message table, then may show a popup, reconnect iChat and mark
 * a pending verification as passed. onReceive stores the latest context and intent in fields that
 * the static helpers and showPopup read afterwards.
 */
package cn.m15.isms.service;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.account.VerificationPoller;
import cn.m15.isms.activity.PopActivity;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.MessageColumns;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.util.StringUtil;
import cn.m15.isms.xmpp.IChatManager;

final class MessageDispatchReceiver extends BroadcastReceiver {

	IsmsService ismsService;
	private Intent lastIntent;
	private boolean notificationSwitch;
	private boolean popupSwitch;
	private String tag = "MessageDispatch";
	/**
	 * Set on every onReceive call; the static helpers and showPopup take the content resolver and
	 * preferences from it.
	 */
	Context context;

	MessageDispatchReceiver(IsmsService service) {
		this.ismsService = service;
	}

	/**
	 * 根据Intent不同action执行相应操作
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		this.context = context;
		this.lastIntent = intent;
		String action = intent.getAction();
		ContentResolver cr = this.context.getContentResolver();
		// This action is consumed here with no further work, before any other branch is checked.
		if (action.equals("cn.m15.isms.received_send_MMS_get_mid")) {
			return;
		}

		if (action.equals("cn.m15.plus.receive_message")) {
			new Thread(new ShowPopupTask(this, intent)).start();
			
		} else if (action.equals("cn.m15.plus.receive_message_status")) {
			new Thread(new PeekExtrasTask(this, intent)).start();
			
		} else if (action.equals("cn.m15.isms.received_send_SMS_get_smsid")) {
			new Thread(new SmsIdsTask(this, intent)).start();
			
		} else if (action.equals("android.net.wifi.STATE_CHANGE")) {
			// Reconnects only when iChat sending is enabled, the manager is flagged connected, a
			// user is logged in and the Wi-Fi networkInfo extra reports connected.
			if (IChatManager.sendIchat && IChatManager.connected
					&& SessionManager.getInstance().isLoggedIn()
					&& ((NetworkInfo) intent.getParcelableExtra("networkInfo"))
							.isConnected()) {
				IChatManager.getInstance().connect(null, false);
			}
			
		} else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			if (IChatManager.sendIchat && IChatManager.connected
					&& SessionManager.getInstance().isLoggedIn()) {
				NetworkInfo networkInfo = (NetworkInfo) intent
						.getParcelableExtra("networkInfo");
				// Reconnects on a connectivity change only when the affected network is Wi-Fi and
				// it is no longer connected.
				if ((networkInfo.getType() == ConnectivityManager.TYPE_WIFI)
						&& (!networkInfo.isConnected()))
					IChatManager.getInstance().connect(null, false);
			}
			
		} else if (action.equals("cn.m15.isms.ICHAT_SEND")) {
			long id = intent.getExtras().getLong("messageId");
			IChatManager.getInstance().sendStoredMessage(id);
			
		} else if (action.equals("cn.m15.isms.ICHAT_READ")) {
			long id = intent.getExtras().getLong("messageId");
			IChatManager.getInstance().acknowledgeRead(id);
			
		} else if (action.equals("cn.m15.isms.ICHAT_RECEIVE")) {
			new Thread(new ReceiveTask(this, intent, cr)).start();
			
		} else if (action.equals("cn.m15.isms.ICHAT_SEND_GAME")) {
			String body = intent.getStringExtra("body");
			String toPhoneNumber = intent.getStringExtra("to");
			String feat = intent.getStringExtra("feat");
			String error = intent.getStringExtra("error");
			IChatManager.getInstance().sendGameMessage(toPhoneNumber, body,
					feat, error);
			
		} else if (action.equals("cn.m15.plus.receive_pop_start")) {
			new Thread(new ReceiveLogTask(this, intent, cr)).start();
			
		}else if (action.equals("cn.m15.isms.ICHAT_RECEIVE")) {
			new Thread(new ReceiveTask(this, intent, cr)).start();

		} else if (action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
			new Thread(new PackageRemovedTask(this, intent)).start();
			
		}else if (action.equals("cn.m15.isms.ICHAT_MESSAGE_RESEND")) {
			new Thread(new SmsSentTask(this,intent, context, cr)).start();
			
		} else if (action.equals("cn.m15.isms.notifycation_check_failed_message")) {
			MessagingNotification.notifySendFailed(this.context,true);
			
		} else if (action.equals("android.intent.action.AIRPLANE_MODE")) {
			Bundle extras = intent.getExtras();
			// Only entering airplane mode (state true) disconnects iChat and shows the
			// notification; leaving it does nothing here.
			if ((extras != null)
					&& extras.getBoolean("state")) {
				IChatManager manager = IChatManager.getInstance();
				manager.disconnect();
				manager.showNotification();
				return;
			}
		}

	}

	/**
	 * 将系统短信复制到plus消息表，并处理弹窗、iChat连接和用户验证
	 */
	static void saveSystemSms(MessageDispatchReceiver receiver, Intent intent, long smsId) {
		// With no matching SMS row, address stays empty, so everything after the lookup is
		// skipped.
		long date = -1L;
		ContentResolver cr = receiver.context.getContentResolver();
		ContentValues values = new ContentValues();
		String body = "";
		Cursor cursor = ProviderHelper.query(receiver.context, cr, MessageColumns.CONTENT_URI,
				IsmsService.PROJECTION_FULL_MESSAGE, "_id=?",
				new String[] { Long.toString(smsId) }, null);
		int type;
		String address;
		if (cursor != null) {
			if (cursor.moveToNext()) {
				// Column indexes follow the order of IsmsService.PROJECTION_FULL_MESSAGE: 0 is the
				// SMS id, 1 the system thread id, 2 the address, 4 the date, 5 read, 6 status, 7
				// type and 9 the body.
				address = cursor.getString(2);
				body = cursor.getString(9);
				date = cursor.getLong(4);
				type = cursor.getInt(7);
				values.put("sms_id", Long.valueOf(cursor.getLong(0)));
				values.put("sys_threadid", Long.valueOf(cursor.getLong(1)));
				values.put("address", address);
				values.put("date", Long.valueOf(date));
				values.put("read", Integer.valueOf(cursor.getInt(5)));
				values.put("status", Integer.valueOf(cursor.getInt(6)));
				values.put("type", Integer.valueOf(type));
				values.put("body", body);
				values.put("plus_type", Integer.valueOf(1));
				values.put("attachment_id", Integer.valueOf(0));
				values.put("send_ontime", Integer.valueOf(0));
			} else {
				date = -1L;
				type = 0;
				body = "";
				address = "";
			}
			cursor.close();
		} else {
			address = "";
			type = 0;
		}
		if (!TextUtils.isEmpty(address)) {
			Cursor existing = ProviderHelper.query(receiver.context, cr, MessageContract.CONTENT_URI,
					new String[] { "_id" }, "date=?",
					new String[] { Long.toString(date) }, null);
			if (existing != null) {
				// A plus row with the same date counts as a duplicate only for types 2, 4 and 6. A
				// type 1 message is copied even when the dates match.
				if (existing.getCount() > 0 && (type == 2 || type == 4 || type == 6)) {
					existing.close();
					return;
				}
				existing.close();
			}
			// Types 4 and 6 are stored as type 2; for example, a system row of type 6 lands in the
			// plus table as type 2.
			if (type == 4 || type == 6) {
				values.put("type", Integer.valueOf(2));
			}
			Uri uri;
			// A state of 1 returns without writing. A state of 2 deletes the row with this sms_id
			// and then inserts. A state of 3 only inserts. Any other state leaves uri null, which
			// gives a messageId of -1.
			switch (IsmsService.findSmsIdState(receiver.ismsService, smsId, date)) {
			case 1:
				return;
			case 2:
				ProviderHelper.delete(receiver.context, cr, MessageContract.CONTENT_URI, "sms_id=?",
						new String[] { Long.toString(smsId) });
				// fall through: re-insert after deleting the old row
			case 3:
				uri = ProviderHelper.insert(receiver.context, cr, MessageContract.CONTENT_URI, values);
				break;
			default:
				uri = null;
				break;
			}
			String lastPathSegment = uri != null ? uri.getLastPathSegment() : null;
			long messageId;
			// The new row id is the last path segment of the insert URI, so a URI ending in "/42"
			// gives messageId 42.
			if (!TextUtils.isEmpty(lastPathSegment)) {
				messageId = Long.parseLong(lastPathSegment);
			} else {
				messageId = -1L;
			}
			Cursor inserted = ProviderHelper.query(receiver.context, cr, MessageContract.CONTENT_URI,
					IsmsService.PROJECTION_THREAD_PLUS, "_id=?",
					new String[] { Long.toString(messageId) }, null);
			if (inserted != null) {
				if (inserted.moveToNext()) {
					inserted.getLong(0);
				}
				inserted.close();
			}
			// Uses the stored type, after any remapping, so only type 1 rows can lead to a popup.
			if (values.getAsInteger("type").intValue() == 1) {
				receiver.showPopup(messageId, intent);
			}
			IChatManager manager = IChatManager.getInstance();
			// Connects only when iChat sending and intelligent connect are both on and the sender
			// address is a known buddy.
			if (IChatManager.sendIchat && IChatManager.intelligentConnect
					&& manager.hasBuddy(address)) {
				manager.connect(null, true);
			}
			// messageId is recorded for any type 1 message with a body that arrives while checking
			// and not yet verified, even if the address or body later fails to match.
			if (VerificationPoller.checking && type == 1 && !TextUtils.isEmpty(body)
					&& !VerificationPoller.verified) {
				VerificationPoller.messageId = messageId;
				// 号码长短不一时按后缀匹配
				if (address.length() >= VerificationPoller.phoneNumber.length()
						? address.endsWith(VerificationPoller.phoneNumber)
						: VerificationPoller.phoneNumber.endsWith(address)) {
					// Both bodies go through the same normalization before comparison, so
					// verification is set only when the normalized forms are equal.
					String received = StringUtil.normalize(body);
					String expected = StringUtil.normalize(VerificationPoller.verifyBody);
					if (TextUtils.equals(received, expected)) {
						VerificationPoller.verified = true;
					}
				}
			}
		}
	}

	static void showPopupForMessage(MessageDispatchReceiver receiver, Intent intent) {
		// getLong returns 0 when the extra is absent, so the lookup and popup then target id 0.
		long messageId = intent.getExtras().getLong("messageId");
		Cursor cursor = ProviderHelper.query(receiver.context,
				receiver.context.getContentResolver(), MessageContract.CONTENT_URI,
				IsmsService.PROJECTION_THREAD_PLUS, "_id=?",
				new String[] { Long.toString(messageId) }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				cursor.getLong(0);
				cursor.getInt(1);
			}
			cursor.close();
		}
		receiver.showPopup(messageId, intent);
	}

	/**
	 * 若IsmsApp状态不在前台且PopActivity开关打开则弹出PopActivity
	 * 
	 * @param messageId
	 * @param intent
	 */
	public final void showPopup(long messageId, Intent intent) {
		// Only these four actions go further. Any other intent returns without reading preferences
		// or touching the indicator.
		if (intent.getAction().equals("cn.m15.plus.receive_message")
				|| intent.getAction().equals("cn.m15.isms.received_send_SMS_get_smsid")
				|| intent.getAction().equals("cn.m15.plus.receive_pop_start")
				|| intent.getAction().equals("cn.m15.isms.ICHAT_RECEIVE")) {
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(context);
			// Both switches are re-read on each call and default to true when their keys are
			// absent.
			if (preferences != null) {
				this.notificationSwitch = preferences.getBoolean(
						"notification_switch", true);
				this.popupSwitch = preferences.getBoolean(
						"smspopup_switch", true);
			}

			// The indicator is refreshed before the foreground check, so it updates even when no
			// popup follows.
			MessagingNotification.blockingUpdateNewMessageIndicator(
					this.ismsService, true, false);
			boolean shouldPop = (!IsmsApp.getInstance()
					.isMessagingActivityForeground())
					&& (this.popupSwitch);
			if (shouldPop) {
				Cursor cursor;
				System.out.println("start pop");
				ContentResolver cr = this.context
						.getContentResolver();
				// The popup decision rests on the plus row's read flag and address; a missing row
				// produces no popup.
				cursor = ProviderHelper.query(this.context, cr, MessageContract.CONTENT_URI,
						new String[] {"read", "address" },
						"_id=?",
						new String[] { Long.toString(messageId) },
						null);

				if (cursor != null) {
					if (cursor.moveToNext()) {
						String address = cursor.getString(1);
						if (TextUtils
								.equals(address, "15114")) {
							cursor.close();
							return;
						}
						int read = cursor.getInt(0);
						if (read == 0) {
							Intent popIntent = new Intent();
							popIntent
									.setAction("cn.m15.plus.pop_start");
							popIntent.putExtra("messageId",
									messageId);
							// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started
							// from a receiver context, not from an activity.
							popIntent
									.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							popIntent.setClass(this.context,
									PopActivity.class);
							this.context.startActivity(popIntent);
						}
					}
					cursor.close();

				}

			}

		}

	}

}
