package cn.m15.isms.activity;

import android.view.KeyEvent;
import android.view.View;

/**
 * Enter adds the typed text as a recipient that is not in the contacts; delete on a box holding
 * only its space removes the last chip.
 */
final class InputKeyListener implements View.OnKeyListener {
	private NewMessageActivity activity;

	InputKeyListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN)
			return false;
		String text = activity.inputEdit.getText().toString().trim();
		if (keyCode == KeyEvent.KEYCODE_ENTER && text.length() > 0) {
			activity.addRecipientChip(text);
			activity.addRecipient(text);
			return true;
		}
		int chips = activity.recipientsLayout.getChildCount() - 1;
		if (keyCode == KeyEvent.KEYCODE_DEL && text.length() == 0 && chips > 0) {
			activity.recipientsLayout.removeViewAt(chips - 1);
			activity.selected.remove(chips - 1);
			return true;
		}
		return false;
	}
}
