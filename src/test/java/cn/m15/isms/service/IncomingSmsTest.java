/*
 * Drives IsmsService under Robolectric by writing rows into the phone's SMS store through
 * TestSupport.putPhoneSms. waitMain then polls the main looper until the service's reaction shows.
 * The results checked are a started pop-up activity, the copied row in the app's message table
 * (read through appRow), the new-message notification, and VerificationPoller's flags and handler
 * message. setUp registers the host providers and lists a launcher task before creating the
 * service, so onCreate already finds both.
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

import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import cn.m15.isms.TestSupport;
import cn.m15.isms.account.VerificationPoller;
import cn.m15.isms.activity.PopActivity;
import cn.m15.isms.transaction.MessagingNotification;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The service follows the phone's SMS store and the broadcasts of the radio. */
@RunWith(RobolectricTestRunner.class)
public class IncomingSmsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
		// another app is in front
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		// A task whose top activity belongs to another package; with it on top the tests expect
		// the pop-up to be started.
		task.topActivity = new ComponentName("com.android.launcher", "com.android.launcher.Launcher");
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
		// create() runs only onCreate; no start command is delivered to the service.
		Robolectric.buildService(IsmsService.class).create();
	}

	@Test
	public void newSmsIsCopiedAndPopsUp() throws Exception {
		// The last segment of the phone-store Uri is that store's row id. The app row is later
		// looked up by it through sms_id.
		long phoneId = Long.parseLong(TestSupport.putPhoneSms(app, "13700000001", "see you at six", 1000L, 1, 0)
				.getLastPathSegment());
		final Intent[] popup = new Intent[1];
		// getNextStartedActivity consumes the intent it returns, so the lambda keeps it in a
		// one-element array on the poll that found it.
		waitMain(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull("the pop-up opened", popup[0]);
		assertEquals(PopActivity.class.getName(), popup[0].getComponent().getClassName());
		assertEquals("cn.m15.plus.pop_start", popup[0].getAction());
		// appRow columns are 0 _id, 1 sms_id, 2 type, 3 plus_type, 4 read, 5 body. The pop-up's
		// messageId extra must be the app row's _id, not the phone id.
		Cursor c = appRow("sms_id=?", String.valueOf(phoneId));
		assertTrue(c.moveToFirst());
		assertEquals(c.getLong(0), popup[0].getLongExtra("messageId", -1));
		assertEquals(1, c.getInt(2));
		assertEquals(1, c.getInt(3));
		assertEquals(0, c.getInt(4));
		assertEquals("see you at six", c.getString(5));
		c.close();
		assertNotNull("the new-message notification", notifications().getNotification(MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID));
	}

	@Test
	public void newSmsPopsUpWhenNoTaskIsListed() throws Exception {
		// newer platforms list no task of another app
		shadowOf((ActivityManager) app.getSystemService(Application.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		// The same flow as above, but with setTasks given an empty list; the pop-up must start
		// anyway.
		TestSupport.putPhoneSms(app, "13700000007", "app closed", 1700L, 1, 0);
		final Intent[] popup = new Intent[1];
		waitMain(() -> (popup[0] = shadowOf(app).getNextStartedActivity()) != null);
		assertNotNull("the pop-up opened", popup[0]);
		assertEquals(PopActivity.class.getName(), popup[0].getComponent().getClassName());
	}

	@Test
	public void popupSwitchOffOnlyNotifies() throws Exception {
		// commit writes synchronously, so the switch is already off when the service handles the
		// SMS inserted next.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("smspopup_switch", false).commit();
		TestSupport.putPhoneSms(app, "13700000006", "no pop-up", 1500L, 1, 0);
		waitMain(() -> notifications().getNotification(MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID) != null);
		assertEquals(1, count("body=?", "no pop-up"));
		assertNotNull(notifications().getNotification(MessagingNotification.NEW_MESSAGE_NOTIFICATION_ID));
		// Waiting for background work first means that a pop-up started late would still be caught
		// by the null check.
		TestSupport.awaitBackgroundWork();
		assertEquals(null, shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void verificationSmsFromTheOwnNumberCompletesTheCheck() throws Exception {
		final Boolean[] validity = new Boolean[1];
		// The result comes back as a Message on the main looper, so it is delivered only while
		// waitMain idles that looper.
		final Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				validity[0] = msg.getData().getBoolean("validity");
			}
		};
		// waitForVerification is run on its own thread, and waitMain waits for the checking flag.
		// Both SMS therefore arrive after the check has begun.
		new Thread(() -> VerificationPoller.waitForVerification(handler, "13700000002", "iSMS code: 1000042")).start();
		waitMain(() -> VerificationPoller.checking);
		// another text from that number does not count
		TestSupport.putPhoneSms(app, "+8613700000002", "hello", 2000L, 1, 0);
		// A text from the same number with a different body is copied, and verified must stay
		// false.
		waitMain(() -> count("body=?", "hello") > 0);
		assertFalse(VerificationPoller.verified);
		TestSupport.putPhoneSms(app, "+8613700000002", "iSMS code: 1000042", 3000L, 1, 0);
		// The matching body from the +86 form of the number completes the check. Validity is
		// reported true and the checking flag is cleared.
		waitMain(() -> validity[0] != null);
		assertEquals(Boolean.TRUE, validity[0]);
		assertFalse(VerificationPoller.checking);
	}

	private org.robolectric.shadows.ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE));
	}
}
