/*
 * Creates IsmsService under Robolectric, sends it system and app broadcasts, and inspects the chat
 * manager, the notification manager and the app's and phone's message stores. network builds the
 * NetworkInfo extra for connectivity and Wi-Fi intents. The chat test starts a chat server through
 * TestSupport and signs in by writing the session prefs before resuming the session. It calls the
 * server's Runnable in finally, so that teardown also runs when an assertion fails. The other
 * tests insert rows with type 5 or 6 and check the notice, or the sent copy that the service
 * records after the broadcast.
 */
package cn.m15.isms.service;

import static cn.m15.isms.service.ServiceSupport.appRow;
import static cn.m15.isms.service.ServiceSupport.count;
import static cn.m15.isms.service.ServiceSupport.waitMain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.database.Cursor;
import android.os.Looper;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.xmpp.IChatManager;

import org.jivesoftware.smack.XMPPConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

/**
 * The service answers the system's broadcasts: network changes and airplane mode (the chat on the chat
 * server stand-in), sent SMS and the failed-message check.
 */
@RunWith(RobolectricTestRunner.class)
public class RadioBroadcastsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		// The host providers are registered first so that the service's onCreate can already reach
		// them.
		Robolectric.buildService(IsmsService.class).create();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	}

	/**
	 * Both the detailed and the coarse state follow up, with subtype 0 and isAvailable true. Only
	 * the network type and the up or down state vary between calls.
	 */
	private static NetworkInfo network(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void networkChangesSignTheChatInAgainAndAirplaneModeClosesIt() throws Exception {
		Runnable server = TestSupport.startChatServer("8613700000005:secret");
		try {
			// a signed-in chat account, online through the app's own login
			app.getSharedPreferences("session", 0).edit().putString("phone", "8613700000005").putString("password", "secret")
					.putBoolean("logged_in", true).commit();
			// The prefs are committed before resume reads them. ApiConfig.init and
			// IChatManager.init follow, in that order, before getInstance is called.
			SessionManager.getInstance().resume(app);
			ApiConfig.init();
			IChatManager.init(app);
			final IChatManager chat = IChatManager.getInstance();
			// waitMain returns as soon as the chat is online, or after its time runs out. The
			// assertTrue after each wait turns a timeout into a failure.
			waitMain(chat::isOnline);
			assertTrue(chat.isOnline());
			// The private field connection is read by reflection so that the test can drop the
			// link directly, before telling the service the network changed.
			XMPPConnection link = ReflectionHelpers.getField(chat, "connection");

			// the link ends as the network goes
			link.disconnect();
			// Loss of mobile data is sent while the link is down.
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
					network(ConnectivityManager.TYPE_MOBILE, false)));
			// No state change is awaited here, so the test sleeps for a fixed time and drains the
			// looper. The chat manager must not have started running.
			Thread.sleep(300);
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse("mobile data: nothing to do", IChatManager.running);
			// Wi-Fi lost: the chat signs in again over the other network
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
					network(ConnectivityManager.TYPE_WIFI, false)));
			// The Wi-Fi-down broadcast, sent with the link still dropped, is expected to bring the
			// chat back online.
			waitMain(chat::isOnline);
			assertTrue(chat.isOnline());
			// Wi-Fi back: the chat signs in again over it
			link.disconnect();
			// disconnect is called on the same connection object captured before; the Wi-Fi-up
			// broadcast must sign the chat in again.
			app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
					network(ConnectivityManager.TYPE_WIFI, true)));
			waitMain(chat::isOnline);
			assertTrue(chat.isOnline());

			// airplane mode closes the chat and tells the user
			app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
			// A single idle is enough here: the test expects the airplane-mode broadcast to take
			// the chat offline without any wait.
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(chat.isOnline());
			// The notification is looked up by a string resource id. Its ticker must read the
			// auto-login-failed text.
			assertEquals(app.getString(R.string.ichat_auto_login_failed),
					notifications().getNotification(R.string.ichat_notification_ongoing_started).tickerText.toString());
		} finally {
			// Runs whether the try block passed or threw.
			server.run();
		}
	}

	@Test
	public void failedMessageCheckShowsTheFailedNotice() throws Exception {
		ContentValues v = new ContentValues();
		v.put("address", "13700000004");
		v.put("body", "lost");
		// A type 5 row with only address and body; the broadcast that follows must post the
		// failed-message notification.
		v.put("type", 5);
		app.getContentResolver().insert(MessageContract.CONTENT_URI, v);
		app.sendBroadcast(new Intent("cn.m15.isms.notifycation_check_failed_message"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(notifications().getNotification(MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID));
	}

	@Test
	public void resentSmsIsRecordedWithTheRadiosResult() throws Exception {
		ContentValues v = new ContentValues();
		v.put("address", "13700000003");
		v.put("body", "are you there?");
		// A type 6 row with plus_type 1, which the resend broadcast refers to by its messageId.
		v.put("type", 6);
		v.put("plus_type", 1);
		v.put("date", 4000L);
		long id = Long.parseLong(app.getContentResolver().insert(MessageContract.CONTENT_URI, v).getLastPathSegment());
		Intent sent = new Intent("cn.m15.isms.ICHAT_MESSAGE_RESEND").putExtra("messageId", id)
				.putExtra("address", "13700000003").putExtra("body", "are you there?").putExtra("date", 4000L);
		// An ordered broadcast with RESULT_OK as its initial result, so that the receivers see a
		// successful send.
		app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		// The wait ends once the app row has a positive sms_id, that is, once a copy exists in the
		// phone's store.
		waitMain(() -> count("_id=? AND sms_id>0", String.valueOf(id)) > 0);
		Cursor c = appRow("_id=?", String.valueOf(id));
		assertTrue(c.moveToFirst());
		// The app row must now be type 2, and column 1 gives the phone row, which must also be
		// type 2 with the same body.
		assertEquals("moved to sent", 2, c.getInt(2));
		long smsId = c.getLong(1);
		c.close();
		Cursor phone = app.getContentResolver().query(TestSupport.SMS, new String[] { "type", "body" }, "_id=?",
				new String[] { String.valueOf(smsId) }, null);
		assertTrue("copied into the phone's store", phone.moveToFirst());
		assertEquals(2, phone.getInt(0));
		assertEquals("are you there?", phone.getString(1));
		phone.close();
	}
}
