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
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.database.Cursor;
import android.os.Looper;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.preference.SendFailedRingSelectPreference;
import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.transaction.MessagingNotification;
import cn.m15.isms.xmpp.IChatManager;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The service answers the system's broadcasts: airplane mode, network changes, sent SMS and the failed-message check. */
@RunWith(RobolectricTestRunner.class)
public class RadioBroadcastsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		Robolectric.buildService(IsmsService.class).create();
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	}

	@Test
	public void airplaneModeClosesChatAndTellsTheUser() throws Exception {
		IChatManager.connected = true;
		app.sendBroadcast(new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", true));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(IChatManager.connected);
		assertNotNull(notifications().getNotification(R.string.ichat_notification_ongoing_started));
	}

	private static NetworkInfo network(int type, boolean up) {
		return ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				type, 0, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
	}

	@Test
	public void wifiChangesReconnectTheChat() throws Exception {
		// a signed-in chat account whose link is down
		app.getSharedPreferences("session", 0).edit().putString("phone", "8613700000005").putString("password", "secret")
				.putBoolean("logged_in", true).commit();
		SessionManager.getInstance().resume(app);
		IChatManager.connected = true;
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
				network(ConnectivityManager.TYPE_MOBILE, false)));
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse("mobile data: nothing to do", IChatManager.running);
		// Wi-Fi lost: log in again over the other network
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra("networkInfo",
				network(ConnectivityManager.TYPE_WIFI, false)));
		waitMain(() -> IChatManager.running);
		assertTrue(IChatManager.running);
		// Wi-Fi back: log in again over it
		IChatManager.running = false;
		IChatManager.connected = true;
		app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
				network(ConnectivityManager.TYPE_WIFI, true)));
		waitMain(() -> IChatManager.running);
		assertTrue(IChatManager.running);
		IChatManager.running = false;
	}

	@Test
	public void failedMessageCheckRingsTheRingChosenInTheSettings() throws Exception {
		SendFailedRingSelectPreference rings = Robolectric.buildActivity(SendFailedRingSelectPreference.class).setup().get();
		// a tap on its row in the screen's list
		android.widget.ListAdapter rows = rings.getPreferenceScreen().getRootAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItem(i) == rings.findPreference("system_failed_ring"))
				rings.getListView().performItemClick(null, i, i);
		Intent picker = shadowOf(rings).getNextStartedActivity();
		assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
		Uri ring = Uri.parse("content://media/internal/audio/media/7");
		shadowOf(rings).receiveResult(picker, Activity.RESULT_OK,
				new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ring));
		ContentValues v = new ContentValues();
		v.put("address", "13700000004");
		v.put("body", "lost");
		v.put("type", 5);
		v.put("plus_type", 1);
		app.getContentResolver().insert(MessageContract.CONTENT_URI, v);
		app.sendBroadcast(new Intent("cn.m15.isms.notifycation_check_failed_message"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(ring, notifications().getNotification(MessagingNotification.MESSAGE_FAILED_NOTIFICATION_ID).sound);
	}

	@Test
	public void resentSmsIsRecordedWithTheRadiosResult() throws Exception {
		ContentValues v = new ContentValues();
		v.put("address", "13700000003");
		v.put("body", "are you there?");
		v.put("type", 6);
		v.put("plus_type", 1);
		v.put("date", 4000L);
		long id = Long.parseLong(app.getContentResolver().insert(MessageContract.CONTENT_URI, v).getLastPathSegment());
		Intent sent = new Intent("cn.m15.isms.ICHAT_MESSAGE_RESEND").putExtra("messageId", id)
				.putExtra("address", "13700000003").putExtra("body", "are you there?").putExtra("date", 4000L);
		app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
		waitMain(() -> count("_id=? AND sms_id>0", String.valueOf(id)) > 0);
		Cursor c = appRow("_id=?", String.valueOf(id));
		assertTrue(c.moveToFirst());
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
