/*
 * Each test inserts a message row and registers it with the MessageResender singleton as sent 61
 * seconds earlier, then polls the provider until the resender's timer acts on it. The static
 * IChatManager.connected picks the branch: false leads to the failed type and a broadcast, true to
 * an SMS recorded by the SmsManager shadow. The singleton is cleared before each test and the flag
 * after it, because both are static and outlive a test.
 */
package cn.m15.isms.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import cn.m15.isms.provider.MessageContract;
import cn.m15.isms.xmpp.IChatManager;
import cn.m15.isms.xmpp.MessageResender;

import com.android.internal.telephony.ISms;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** A chat message without a receipt after a minute: sent again as SMS when online, else marked failed. */
@RunWith(RobolectricTestRunner.class)
public class ChatFallbackTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// a fresh process: the resender singleton of an earlier test holds that test's application
		ReflectionHelpers.setStaticField(MessageResender.class, "instance", null);
	}

	@After
	public void tearDown() {
		IChatManager.connected = false;
	}

	/**
	 * Returns the row id parsed from the insert URI's last segment. The same id keys the pending
	 * entry, so the resender can update that row.
	 */
	private long pendingChatMessage(String body) {
		ContentValues v = new ContentValues();
		v.put("address", ChatSupport.PEER);
		v.put("body", body);
		v.put("type", 4);
		v.put("plus_type", 3);
		v.put("date", System.currentTimeMillis());
		long id = Long.parseLong(context.getContentResolver().insert(MessageContract.CONTENT_URI, v).getLastPathSegment());
		// sent 61 s ago
		MessageResender.getInstance().addPending(id, ChatSupport.PEER, body, System.currentTimeMillis() - 61000);
		return id;
	}

	/** A phone that can send SMS: what it sends is recorded by Robolectric's SmsManager shadow. */
	private void phoneSendsSms() {
		// Declares SMS messaging support on the shadow package manager and puts a no-op ISms proxy
		// into TelephonyManager's static service cache, so the send path finds a service object.
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY_MESSAGING, true);
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sServiceHandleCacheEnabled", true);
		ReflectionHelpers.setStaticField(TelephonyManager.class, "sISms", ReflectionHelpers.createNullProxy(ISms.class));
	}

	/**
	 * Returns the row's type and plus_type, in that order. The row is expected to exist.
	 */
	private int[] typeAndPlusType(long id) {
		Cursor c = context.getContentResolver().query(MessageContract.CONTENT_URI, new String[] { "type", "plus_type" },
				"_id=" + id, null, null);
		c.moveToFirst();
		int[] row = { c.getInt(0), c.getInt(1) };
		c.close();
		return row;
	}

	@Test
	public void offlineTheMessageIsMarkedFailed() throws Exception {
		IChatManager.connected = false;
		final long id = pendingChatMessage("still there?");
		// Five seconds are enough because the pending entry is already past the minute. Type 5 is
		// the value the test treats as the failed mark.
		assertTrue(ChatSupport.waitFor(5, () -> typeAndPlusType(id)[0] == 5));
		assertTrue(ChatSupport.waitFor(5, () -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.map(Intent::getAction).anyMatch("cn.m15.isms.notifycation_check_failed_message"::equals)));
	}

	@Test
	public void onlineTheMessageGoesAsSms() throws Exception {
		phoneSendsSms();
		IChatManager.connected = true;
		final long id = pendingChatMessage("call me");
		assertTrue(ChatSupport.waitFor(5, () -> typeAndPlusType(id)[1] == 1));
		assertEquals("queued as an SMS", 6, typeAndPlusType(id)[0]);
		// The address is the peer account without its prefix: "86.13800000002" goes out as
		// "13800000002".
		assertEquals("13800000002", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
		assertEquals("call me", shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getText());
	}

	@Test
	public void twoFallbacksKeepTheirOwnSentResult() throws Exception {
		phoneSendsSms();
		IChatManager.connected = true;
		final long first = pendingChatMessage("first");
		assertTrue(ChatSupport.waitFor(5, () -> typeAndPlusType(first)[1] == 1));
		// The sent PendingIntent is taken now, before the second send replaces the shadow's "last
		// sent" parameters.
		PendingIntent sent = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams().getSentIntent();
		// a fresh resender, whose timer takes the second message at once
		ReflectionHelpers.setStaticField(MessageResender.class, "instance", null);
		final long second = pendingChatMessage("second");
		assertTrue(ChatSupport.waitFor(5, () -> typeAndPlusType(second)[1] == 1));
		// The first PendingIntent still carries the first row id after the second send, so the two
		// fallbacks did not share one intent's extras.
		assertEquals(first, shadowOf(sent).getSavedIntent().getLongExtra("messageId", -1));
	}
}
