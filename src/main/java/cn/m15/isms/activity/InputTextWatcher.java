package cn.m15.isms.activity;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

/**
 * Searches the contacts for what is typed after the input box's leading space; with nothing typed
 * the result list is hidden.
 */
final class InputTextWatcher implements TextWatcher {
	private NewMessageActivity activity;

	InputTextWatcher(NewMessageActivity activity) {
		this.activity = activity;
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	public void afterTextChanged(Editable s) {
		if (s.toString().trim().length() == 0)
			activity.resultList.setVisibility(View.GONE);
		else
			activity.searchContacts(s.toString());
	}
}
