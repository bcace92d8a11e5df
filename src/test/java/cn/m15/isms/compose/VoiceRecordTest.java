/*
 * Drives the compose screen's menu-key popup through to the voice recorder dialog and checks the
 * recorder's button cycle. The test opens a one-message conversation, opens the options menu,
 * takes the latest PopupWindow and clicks the grid's third cell. It then works the recorder
 * Dialog, read back as the latest shown dialog. The steps must come in this order: record, two
 * seconds of looper time, record again, check the send button, cancel.
 */
package cn.m15.isms.compose;

import static cn.m15.isms.compose.ComposeSupport.column;
import static cn.m15.isms.compose.ComposeSupport.message;
import static cn.m15.isms.compose.ComposeSupport.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.TestSupport;
import cn.m15.isms.activity.ComposeMessageActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The menu key's grid opens the voice recorder; a second tap stops the recording, which can then be sent. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRecordTest {
	@Test
	public void secondTapStopsTheRecordingAndCancelCloses() {
		TestSupport.registerHostProviders();
		// registerHostProviders must run first so the screen's queries reach the host providers;
		// the cursor has a single thread_id column holding one message row.
		ComposeMessageActivity activity = open(column("thread_id", message("13800000001", "hi", 1, 1)));
		activity.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, null);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		GridView grid = (GridView) popup.getContentView();
		// Position 2 is the grid's third cell; its label is checked before the click, so a
		// reordered menu fails here instead of opening another item.
		View audio = grid.getAdapter().getView(2, null, grid);
		assertEquals("Insert audio", ((TextView) audio.findViewById(R.id.menu_item_label)).getText().toString());
		grid.performItemClick(audio, 2, 2);
		assertFalse(popup.isShowing());

		Dialog recorder = ShadowDialog.getLatestDialog();
		assertEquals("the recorder's offset is not put on the compose window", 0, activity.getWindow().getAttributes().y);
		View record = recorder.findViewById(R.id.recorder_button);
		View send = recorder.findViewById(R.id.recorder_send_att);
		assertEquals(View.GONE, send.getVisibility());
		record.performClick();
		// idleFor moves the main looper's clock forward two seconds, running whatever the recorder
		// posted during that time before the second tap stops it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		record.performClick();
		assertEquals("stopped: it can be sent", View.VISIBLE, send.getVisibility());

		recorder.findViewById(R.id.recorder_cancle_att).performClick();
		assertFalse(recorder.isShowing());
	}
}
