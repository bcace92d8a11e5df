package cn.m15.isms.activity;

import android.view.View;

/**
 * On focus the cursor goes to the end of the input box, after its leading space, so that a delete
 * on an empty box reaches the space.
 */
final class InputFocusListener implements View.OnFocusChangeListener {
	private NewMessageActivity activity;

	InputFocusListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (hasFocus)
			activity.inputEdit.setSelection(activity.inputEdit.getText().length());
	}
}
