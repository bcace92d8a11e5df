package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.message;
import static cn.m15.isms.compose.ComposeSupport.open;
import static cn.m15.isms.compose.ComposeSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;
import cn.obvira.data.Conversation;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The compose screen: a thread's bubbles, the part counter and length cap, the smiley grid. */
@RunWith(RobolectricTestRunner.class)
public class ComposeScreenTest {
	private final Context context = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestSupport.registerHostProviders();
	}

	@Test
	public void openThreadShowsBubblesAndMarksRead() throws Exception {
		long in = message("13800000001", "hi :)", 1, 0);
		long thread = column("thread_id", in);
		message("13800000001", "sent one", 2, 1);
		message("13800000001", "lost one", 5, 1);
		org.robolectric.android.controller.ActivityController<ComposeMessageActivity> controller = Robolectric
				.buildActivity(ComposeMessageActivity.class, ComposeMessageActivity.createComposeIntent(context, thread))
				.setup();
		ComposeMessageActivity activity = controller.get();
		final ListView list = (ListView) activity.findViewById(R.id.conversation_message_list);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

		ListAdapter adapter = list.getAdapter();
		View first = adapter.getView(0, null, list);
		TextView left = (TextView) first.findViewById(R.id.msg_leftbody_text_view);
		assertEquals(View.VISIBLE, left.getVisibility());
		assertEquals("hi :)", left.getText().toString());
		assertEquals(1, ((Spanned) left.getText()).getSpans(0, 5, ImageSpan.class).length);
		View failed = adapter.getView(2, null, list);
		assertEquals("lost one", ((TextView) failed.findViewById(R.id.isms_body_text_view)).getText().toString());
		assertEquals("Failed", ((TextView) failed.findViewById(R.id.status_text)).getText().toString());
		assertEquals(View.GONE, ((TextView) failed.findViewById(R.id.msg_leftbody_text_view)).getVisibility());

		assertEquals(0, column("read", in));
		controller.windowFocusChanged(true);
		waitFor(() -> column("read", in) == 1);
	}

	@Test
	public void typingCountsPartsAndCapsAt420() {
		long thread = column("thread_id", message("13800000001", "hi", 1, 1));
		ComposeMessageActivity activity = open(thread);
		EditText input = (EditText) activity.findViewById(R.id.conversation_input);
		TextView counter = (TextView) activity.findViewById(R.id.sms_counter);
		input.setText("hello");
		assertEquals("155/1", counter.getText().toString());
		assertTrue(activity.findViewById(R.id.conversation_send).isEnabled());

		StringBuilder longText = new StringBuilder();
		for (int i = 0; i < 430; i++) {
			longText.append('a');
		}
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
		grid.performItemClick(null, 1, 1);
		assertEquals("ok ;)", input.getText().toString());
		assertEquals(View.GONE, grid.getVisibility());
	}

	@Test
	public void titleShowsTheContactAndPicksAChannel() throws Exception {
		TestSupport.putContact(context, 7, "Anna Li", "13800000001");
		long thread = column("thread_id", message("13800000001", "hi", 1, 1));
		ComposeMessageActivity activity = open(thread);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals("Anna Li", ((TextView) activity.findViewById(R.id.name_composetitle)).getText().toString());
		assertEquals("13800000001", ((TextView) activity.findViewById(R.id.address_composetitle)).getText().toString());

		activity.findViewById(R.id.p2p_composetitle).performClick();
		AlertDialog picker = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		ListView channels = (ListView) picker.findViewById(R.id.list_view);
		assertEquals(1, channels.getAdapter().getCount());
		View row = channels.getAdapter().getView(0, null, channels);
		assertEquals("SMS", ((TextView) row.findViewById(R.id.compose_edit_plugins_descript)).getText().toString());
		channels.performItemClick(row, 0, 0);
		assertEquals("13800000001", Conversation.defaultChannelMap.get(thread));
		assertTrue(!picker.isShowing());
	}
}
