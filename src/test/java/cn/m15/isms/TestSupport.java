package cn.m15.isms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import cn.m15.isms.provider.MessageContract;

import com.android.providers.contacts.CallLogProvider;
import com.android.providers.contacts.ContactsProvider2;
import com.android.providers.telephony.SmsProvider;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/** Shared test setup: the host stand-ins and input put in through them. */
public final class TestSupport {
	public static final Uri SMS = Uri.parse("content://sms");
	public static final Uri CONTACT_DATA = Uri.parse("content://com.android.contacts/data");

	private TestSupport() {
	}

	/**
	 * Registers the phone's SMS store, contacts provider and call log stand-ins. First it lets an
	 * earlier test's background work end and empties the process-wide conversation cache, as a new
	 * process has it: tests share one JVM, and a thread id of this test's store may be cached with an
	 * earlier test's recipients.
	 */
	public static void registerHostProviders() {
		try {
			awaitBackgroundWork();
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
		ReflectionHelpers.callStaticMethod(ReflectionHelpers.loadClass(TestSupport.class.getClassLoader(),
				"cn.obvira.data.ConversationCache"), "retainThreadIds",
				ReflectionHelpers.ClassParameter.from(java.util.Set.class, java.util.Collections.emptySet()));
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		Robolectric.setupContentProvider(ContactsProvider2.class, "com.android.contacts");
		Robolectric.setupContentProvider(CallLogProvider.class, "call_log");
	}

	/** Puts a message into the phone's SMS store (type 1 inbox, 2 sent); returns its uri. */
	public static Uri putPhoneSms(Context context, String address, String body, long date, int type, int read) {
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("body", body);
		values.put("date", date);
		values.put("type", type);
		values.put("read", read);
		return context.getContentResolver().insert(SMS, values);
	}

	/** A received SMS in the phone's store and its copy in the app store, as the dispatch receiver makes it; returns the copy's id. */
	public static long putMirroredSms(Context context, String address, String body, long date) {
		Uri sms = putPhoneSms(context, address, body, date, 1, 0);
		ContentValues v = new ContentValues();
		v.put("address", address);
		v.put("body", body);
		v.put("date", date);
		v.put("read", 0);
		v.put("type", 1);
		v.put("plus_type", 1);
		v.put("sms_id", Long.parseLong(sms.getLastPathSegment()));
		v.put("sys_threadid", value(context, SMS, "thread_id", "_id=" + sms.getLastPathSegment()));
		return Long.parseLong(context.getContentResolver().insert(MessageContract.CONTENT_URI, v).getLastPathSegment());
	}

	/** The column of the first row that where selects, as a long; -1 when none. */
	public static long value(Context context, Uri uri, String column, String where) {
		try (Cursor c = context.getContentResolver().query(uri, new String[] { column }, where, null, null)) {
			return c.moveToFirst() ? c.getLong(0) : -1;
		}
	}

	/** Puts a contact with one phone number into the contacts store. */
	public static void putContact(Context context, long contactId, String name, String number) {
		ContentValues values = new ContentValues();
		values.put("contact_id", contactId);
		values.put("mimetype", "vnd.android.cursor.item/phone_v2");
		values.put("data1", number);
		values.put("data2", 2);
		values.put("display_name", name);
		context.getContentResolver().insert(CONTACT_DATA, values);
	}

	/**
	 * Waits (at most 5 s) until no thread is running in the app's code, so that a test ends with the
	 * background work it started done (a thread left querying would meet the next test's providers).
	 */
	public static void awaitBackgroundWork() throws InterruptedException {
		for (int i = 0; i < 500; i++) {
			boolean busy = false;
			for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
				Thread.State state = e.getKey().getState();
				if (e.getKey() == Thread.currentThread() || state == Thread.State.WAITING
						|| state == Thread.State.TIMED_WAITING) {
					continue;
				}
				for (StackTraceElement frame : e.getValue()) {
					busy |= frame.getClassName().startsWith("cn.m15.") || frame.getClassName().startsWith("cn.obvira.");
				}
			}
			if (!busy) {
				return;
			}
			Thread.sleep(10);
		}
	}

	/**
	 * Starts the chat server stand-in (stubs/xmpp/start.sh: prosody) on a free loopback port with the
	 * accounts ("name:password") and points the app at it (isms.chat.host, isms.chat.port); the answer
	 * stops it, deletes its data and clears those two properties.
	 */
	public static Runnable startChatServer(String... accounts) throws Exception {
		int port;
		try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
			port = s.getLocalPort();
		}
		final java.nio.file.Path data = java.nio.file.Files.createTempDirectory("isms-xmpp");
		java.util.List<String> command = new java.util.ArrayList<>(java.util.List.of("stubs/xmpp/start.sh",
				data.toString(), String.valueOf(port)));
		command.addAll(java.util.Arrays.asList(accounts));
		Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
		String out = new java.io.BufferedReader(new java.io.InputStreamReader(p.getInputStream())).readLine();
		if (p.waitFor() != 0) {
			throw new IllegalStateException("prosody did not start: " + out);
		}
		final long pid = Long.parseLong(out.trim());
		System.setProperty("isms.chat.host", "127.0.0.1");
		System.setProperty("isms.chat.port", String.valueOf(port));
		return () -> {
			ProcessHandle.of(pid).ifPresent(h -> {
				h.destroy();
				h.onExit().join();
			});
			try (java.util.stream.Stream<java.nio.file.Path> files = java.nio.file.Files.walk(data)) {
				files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
			} catch (java.io.IOException e) {
				// a leftover temporary folder
			}
			System.clearProperty("isms.chat.host");
			System.clearProperty("isms.chat.port");
		};
	}
}
