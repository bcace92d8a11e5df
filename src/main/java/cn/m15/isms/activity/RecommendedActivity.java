/*
 * Tunes the Dalvik heap when created, then on start opens ConversationActivity and finishes
 * itself.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import dalvik.system.VMRuntime;

public class RecommendedActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		VMRuntime.getRuntime().setTargetHeapUtilization(0.75F);
		// The minimum heap size is given in bytes.
		VMRuntime.getRuntime().setMinimumHeapSize(10485760L);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startActivity(new Intent(this, ConversationActivity.class));
		finish();
	}
}
