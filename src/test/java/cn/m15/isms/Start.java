/*
 * Test order matters here. Providers, the running-task list and the SMS rows are all set up before
 * any activity is built, so the first screens already find them. The list activity is built from
 * the intent the launcher started, not from a fresh one, so it gets whatever the launcher put into
 * that intent. Only after the main looper has been pumped until the guide dialog shows are the
 * screen and that dialog drawn and their texts printed.
 */
package cn.m15.isms;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.m15.isms.activity.ConversationActivity;
import cn.m15.isms.activity.RecommendedActivity;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command: Android's start of the app under Robolectric. IsmsApp comes from the manifest,
 * the phone's stores are the stand-ins (with three SMS in them), the launcher forwards to the
 * conversation list, which imports the SMS on this first run and shows its guide. The screen is
 * written to target/start.png and its visible texts are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// This must come first. It waits for background threads left by earlier tests and resets
		// the conversation cache before the providers are registered, so the inserts below land in
		// this test's stores.
		TestSupport.registerHostProviders();
		// The running-task list gets one task whose top activity is ConversationActivity, so any
		// query of the top activity answers with the conversation list.
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(app, ConversationActivity.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(java.util.Arrays.asList(task));
		// Three inbox rows (type 1) with rising dates 1000, 2000 and 3000. Only the first is
		// marked read, and the first two share one address.
		TestSupport.putPhoneSms(app, "13800000001", "See you at the station at six.", 1000, 1, 1);
		TestSupport.putPhoneSms(app, "13800000001", "On my way!", 2000, 1, 0);
		TestSupport.putPhoneSms(app, "10086", "Your balance is 23.50.", 3000, 1, 0);

		Activity launcher = Robolectric.buildActivity(RecommendedActivity.class).setup().get();
		Intent next = shadowOf(launcher).getNextStartedActivity();
		Activity list = Robolectric.buildActivity(ConversationActivity.class, next).setup().get();
		// This loop runs at most 300 rounds. Each round advances the looper clock 20 ms and then
		// sleeps 10 ms of real time, so work that background threads post to the main thread gets
		// run. It stops as soon as guideShowing() is true.
		for (int i = 0; i < 300 && !guideShowing(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(10);
		}
		// Another 500 ms of looper time lets posted layout and animations settle, whether or not
		// the guide appeared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

		View screen = list.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(shot);
		screen.draw(canvas);
		Dialog guide = ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		collect(screen, texts);
		if (guide != null && guide.isShowing()) {
			View dialog = guide.getWindow().getDecorView();
			// The dialog has its own window, so its decor view is drawn onto the same canvas,
			// shifted to the centre. For example, a 480×800 screen and a 400×300 dialog give an
			// offset of (40, 250).
			canvas.translate((screen.getWidth() - dialog.getWidth()) / 2f, (screen.getHeight() - dialog.getHeight()) / 2f);
			dialog.draw(canvas);
			texts.append("-- dialog --\n");
			collect(dialog, texts);
		}
		// The path is relative to the working directory. If there is no target folder, the open
		// throws and the test fails.
		try (FileOutputStream out = new FileOutputStream("target/start.png")) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + list.getClass().getSimpleName() + " (target/start.png)\n" + texts);
	}

	/**
	 * Only the latest dialog counts. An earlier dialog, or one without the guide_title view, gives
	 * false.
	 */
	private static boolean guideShowing() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() && d.findViewById(R.id.guide_title) != null;
	}

	/**
	 * This is a depth-first walk. Returning before the children are visited skips a non-visible
	 * view together with its whole subtree. Each visible TextView with text adds one line.
	 */
	private static void collect(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
