/*
 * Shared setup and helpers for the conversation-list tests. seedHost must run first in each test:
 * it registers the providers, sets a running task with the list on top, and writes the preferences
 * the list reads when it starts. importPhoneSms then copies the seeded SMS into the app's store,
 * and launchList builds the list and waits for its rows. The other helpers rely on waitFor, which
 * advances the main looper between checks so that work finished on other threads can post back.
 */
package cn.m15.isms.activity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.ListView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.provider.SyncHelper;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Setup of the conversation-list tests: the host seeded as a phone, phone SMS imported, the list launched. */
final class ListSupport {
	private ListSupport() {
	}

	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * The phone's stores, a running task on top (Robolectric's list is empty), no update check;
	 * firstInstall 0 on a first run, else 1.
	 */
	static void seedHost(boolean firstRun) {
		TestSupport.registerHostProviders();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(context(), ConversationActivity.class);
		ActivityManager am = (ActivityManager) context().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setTasks(Arrays.asList(task));
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putLong("firstInstall", firstRun ? 0 : 1)
				.putBoolean("pref_key_auto_updata", false).commit();
		// selectionMode is static and so carries over between tests in the same JVM; resetting it
		// here keeps a test from starting in selection mode.
		ConversationActivity.selectionMode = false;
	}

	static void waitFor(BooleanSupplier done) {
		// Polls for up to 40 seconds; each pass runs 10 ms of main-looper time, checks the
		// condition, then sleeps 10 ms of real time so other threads can move on.
		long end = System.currentTimeMillis() + 40000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		// Fails rather than returning, so a caller never carries on after a condition that was not
		// met.
		fail("condition not met in time");
	}

	/** Imports the phone's SMS into the app's store, as the first run does. */
	static void importPhoneSms() {
		// A one-element array lets the anonymous handler set the flag that the lambda below reads.
		final boolean[] end = new boolean[1];
		SyncHelper.startSync(context(), new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The end is a message with what 15 and arg1 equal to arg2, for example 3 and 3
				// but not 2 and 3; the |= keeps the flag set once seen.
				end[0] |= msg.what == 15 && msg.arg1 == msg.arg2;
			}
		});
		waitFor(() -> end[0]);
	}

	static ConversationActivity launchList(final int rows) {
		final ConversationActivity activity = Robolectric.buildActivity(ConversationActivity.class).setup().get();
		// Waits for both the adapter count and the laid-out children, because row() reads children
		// by index.
		waitFor(() -> activity.adapter.getCount() == rows && list(activity).getChildCount() == rows);
		return activity;
	}

	static ListView list(ConversationActivity activity) {
		return (ListView) activity.findViewById(R.id.conversationList);
	}

	static ConversationListItem row(ConversationActivity activity, int position) {
		// Indexes the visible children, so a position counts from the first row shown; getChildAt
		// gives null past the last one.
		return (ConversationListItem) list(activity).getChildAt(position);
	}

	/** Long-presses a row and picks the context-menu item with the id, as a user does. */
	static void contextAction(ConversationActivity activity, int position, int itemId) {
		// The long-press shows the context menu as an AlertDialog whose adapter items are MenuItem
		// objects; items are matched by id, not by position.
		row(activity, position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (((MenuItem) items.getItem(i)).getItemId() == itemId) {
				shadowOf(menu).clickOnItem(i);
				// Idles the looper so the item's action has run before the caller goes on.
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		fail("no context item " + itemId);
	}

	static boolean hasContextItem(ConversationActivity activity, int position, int itemId) {
		row(activity, position).performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		Adapter items = shadowOf(menu).getAdapter();
		boolean found = false;
		for (int i = 0; i < items.getCount(); i++) {
			found |= ((MenuItem) items.getItem(i)).getItemId() == itemId;
		}
		// Dismissed so the dialog opened for this check does not stay open.
		menu.dismiss();
		return found;
	}

	/** Presses the dialog's positive button; its listener runs from the dialog's handler. */
	static void ok(AlertDialog dialog) {
		dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the listener that the dialog posted before this method returns.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
