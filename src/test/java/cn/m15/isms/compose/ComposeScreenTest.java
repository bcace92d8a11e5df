/*
 * Opens the compose screen over messages inserted with ComposeSupport.message and checks what it
 * shows and how it reacts to input. The bubble test maps message types to row text: type 1 is a
 * received left bubble with its smiley turned into an image span, and types 2, 5, 4 and 8 show
 * Sent, Failed, Sending… and Draft. Gaining window focus marks the received message read. Other
 * tests check the address and prefilled body taken from the opening intent, the part counter and
 * its cap, the smiley grid, and the title's contact photo, name and channel picker. Where the
 * screen loads in the background, the test waits or idles before checking.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.message;
import static cn.m15.isms.compose.ComposeSupport.open;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.m15.isms.provider.MessageContract;
import cn.obvira.data.Conversation;

import java.io.ByteArrayOutputStream;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The compose screen: a thread's bubbles and status texts, opening with a recipient or shared text,
 * the part counter and length cap, the smiley grid, the title.
 */
@RunWith(RobolectricTestRunner.class)
public class ComposeScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
	}

	@Test
	public void openThreadShowsBubblesAndMarksRead() throws Exception {
		// This message is inserted unread (its read column is checked as 0 below), while the
		// others pass 1.
		long in = message("13800000001", "hi :)", 1, 0);
		long thread = column("thread_id", in);
		long sent = message("13800000001", "sent one", 2, 1);
		ContentValues noReport = new ContentValues();
		noReport.put("status", -1); // sent, no delivery report (status 0 reads "Delivered")
		// Updating by _id keeps the change to this single row.
		context.getContentResolver().update(MessageContract.CONTENT_URI, noReport, "_id=" + sent, null);
		message("13800000001", "lost one", 5, 1);
		message("13800000001", "on its way", 4, 1);
		message("13800000001", "kept", 8, 1);
		ActivityController<ComposeMessageActivity> controller = Robolectric
				.buildActivity(ComposeMessageActivity.class, ComposeMessageActivity.createComposeIntent(context, thread))
				.setup();
		ComposeMessageActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.conversation_message_list);
		// Five rows are expected: the received text, then sent, failed, sending and draft, in
		// insertion order.
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 5);

		ListAdapter adapter = list.getAdapter();
		View first = adapter.getView(0, null, list);
		TextView left = (TextView) first.findViewById(R.id.msg_leftbody_text_view);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals("hi :)", left.getText().toString());
		// The span check covers characters 0 to 5, the whole "hi :)", and expects one image span
		// for the smiley.
		assertEquals(1, ((Spanned) left.getText()).getSpans(0, 5, ImageSpan.class).length);
		View failed = adapter.getView(2, null, list);
		assertEquals("lost one", ((TextView) failed.findViewById(R.id.isms_body_text_view)).getText().toString());
		// A failed outgoing message uses the isms_body view and hides the left bubble.
		assertEquals(View.GONE, ((TextView) failed.findViewById(R.id.msg_leftbody_text_view)).getVisibility());
		String[] status = { "Sent", "Failed", "Sending\u2026", "Draft" };
		// Rows 1 to 4 are checked against status[i - 1], so row 2, the type 5 message, must read
		// Failed.
		for (int i = 1; i < 5; i++) {
			assertEquals(status[i - 1], ((TextView) adapter.getView(i, null, list).findViewById(R.id.status_text)).getText());
		}

		assertEquals(0, column("read", in));
		// Window focus is what marks the thread read, and the update lands asynchronously.
		controller.windowFocusChanged(true);
		waitFor(() -> column("read", in) == 1);
	}

	@Test
	public void aChatTextBeingSentReadsSending() throws Exception {
		long id = message("13800000001", "over chat", 4, 1);
		ContentValues chat = new ContentValues();
		// plus_type 3 makes this a chat message, and with type 4 it still reads Sending….
		chat.put("plus_type", 3);
		context.getContentResolver().update(MessageContract.CONTENT_URI, chat, "_id=" + id, null);
		final ListView list = (ListView) open(column("thread_id", id)).findViewById(R.id.conversation_message_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Sending\u2026", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.status_text)).getText());
	}

	@Test
	public void opensWithARecipientOrSharedText() {
		Intent[] opens = { new Intent().putExtra("address", "13800000005"),
				new Intent(Intent.ACTION_VIEW, Uri.parse("sms:13800000006")).putExtra("sms_body", "call me"),
				new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:13800000007")) };
		// the first opens the screen, the others reach it as it stays on top (singleTop)
		ActivityController<ComposeMessageActivity> screen = Robolectric
				.buildActivity(ComposeMessageActivity.class, opens[0]).setup();
		// Each intent must show the title with the address 1380000000 followed by 5 + i. Only the
		// sms: intent with sms_body, i == 1, fills the input.
		for (int i = 0; i < opens.length; i++) {
			if (i > 0) {
				screen.newIntent(opens[i]);
			}
			// The title is filled after a delay, so the main looper is run ahead 200 ms on each
			// round.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			assertEquals(View.VISIBLE, screen.get().findViewById(R.id.title).getVisibility());
			assertEquals("1380000000" + (5 + i), ((TextView) screen.get().findViewById(R.id.address_composetitle)).getText());
			assertEquals(i == 1 ? "call me" : "", input(screen.get()));
		}

		ComposeMessageActivity shared = Robolectric.buildActivity(ComposeMessageActivity.class,
				new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this")).setup().get();
		assertEquals("look at this", input(shared));
		// Shared text comes with no recipient, so the recipients editor is shown to pick one.
		assertTrue(shared.findViewById(R.id.recipients_editor).isShown());
	}

	private static String input(ComposeMessageActivity activity) {
		return ((EditText) activity.findViewById(R.id.conversation_input)).getText().toString();
	}

	@Test
	public void typingCountsPartsAndCapsAt420() {
		long thread = column("thread_id", message("13800000001", "hi", 1, 1));
		ComposeMessageActivity activity = open(thread);
		EditText input = (EditText) activity.findViewById(R.id.conversation_input);
		TextView counter = (TextView) activity.findViewById(R.id.sms_counter);
		input.setText("hello");
		// The counter reads characters left and then parts: five characters leave 155 of 160 in
		// one part.
		assertEquals("155/1", counter.getText().toString());
		assertTrue(activity.findViewById(R.id.conversation_send).isEnabled());

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 430; i++) {
			longText.append('a');
		}
		// Setting 430 characters is cut to 420 with a toast. The counter's 39/3 fits three parts
		// of 153 characters: 459 - 420 = 39.
		input.setText(longText);
		assertEquals(420, input.getText().length());
		assertEquals("The message is too long", ShadowToast.getTextOfLatestToast());
		assertEquals("39/3", counter.getText().toString());
	}

	@Test
	public void smileyGridInsertsItsText() {
		long thread = column("thread_id", message("13800000001", "hi", 1, 1));
		ComposeMessageActivity activity = open(thread);
		EditText input = (EditText) activity.findViewById(R.id.conversation_input);
		GridView grid = (GridView) activity.findViewById(R.id.conversation_insert);
		input.setText("ok ");
		activity.findViewById(R.id.conversation_insert_button).performClick();
		assertEquals(View.VISIBLE, grid.getVisibility());
		// Item 1 of the smiley grid inserts ";)" after "ok ", and choosing it hides the grid
		// again.
		grid.performItemClick(null, 1, 1);
		assertEquals("ok ;)", input.getText().toString());
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void titleShowsTheContactPhotoChannelAndPicksAChannel() throws Exception {
		TestSupport.putContact(context, 7, "Anna Li", "13800000001");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 37-pixel square PNG gives a width the badge check can recognise once decoded.
		Bitmap.createBitmap(37, 37, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, png);
		ContentValues photo = new ContentValues();
		photo.put("contact_id", 7);
		photo.put("mimetype", "vnd.android.cursor.item/photo");
		photo.put("data15", png.toByteArray());
		// The photo is inserted as a data row first. Its id is then written as photo_id on all of
		// contact 7's data rows.
		String photoId = context.getContentResolver().insert(TestSupport.CONTACT_DATA, photo).getLastPathSegment();
		photo.clear();
		photo.put("photo_id", Long.parseLong(photoId));
		context.getContentResolver().update(TestSupport.CONTACT_DATA, photo, "contact_id=7", null);
		long thread = column("thread_id", message("13800000001", "hi", 1, 1));
		ComposeMessageActivity activity = open(thread);
		ImageView badge = (ImageView) activity.findViewById(R.id.avatar_composetitle);
		// The badge is loaded in the background, so the wait checks for a decoded bitmap 37 pixels
		// wide.
		waitFor(() -> badge.getDrawable() instanceof BitmapDrawable
				&& ((BitmapDrawable) badge.getDrawable()).getBitmap().getWidth() == 37);
		// For this thread, the channel button's background is the to-SMS one.
		assertEquals(R.drawable.compose_title_select_send_way_tosms_background,
				shadowOf(activity.findViewById(R.id.p2p_composetitle).getBackground()).getCreatedFromResId());
		assertEquals("Anna Li", ((TextView) activity.findViewById(R.id.name_composetitle)).getText().toString());
		assertEquals("13800000001", ((TextView) activity.findViewById(R.id.address_composetitle)).getText().toString());

		activity.findViewById(R.id.p2p_composetitle).performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView channels = (ListView) picker.findViewById(R.id.list_view);
		// Only one channel, SMS, is listed.
		assertEquals(1, channels.getAdapter().getCount());
		View row = channels.getAdapter().getView(0, null, channels);
		assertEquals("SMS", ((TextView) row.findViewById(R.id.compose_edit_plugins_descript)).getText().toString());
		channels.performItemClick(row, 0, 0);
		// Picking it stores the address in Conversation.defaultChannelMap under the thread id, and
		// the picker closes.
		assertEquals("13800000001", Conversation.defaultChannelMap.get(thread));
		assertTrue(!picker.isShowing());
	}
}
