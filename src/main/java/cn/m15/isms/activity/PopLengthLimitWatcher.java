/*
 * Watches the popup reply field, tracking whether it holds non-blank input and cutting the text to
 * 420 characters.
 */
package cn.m15.isms.activity;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.widget.Toast;

import cn.m15.isms.R;

final class PopLengthLimitWatcher implements TextWatcher {
	private PopActivity activity;
	PopLengthLimitWatcher(PopActivity activity) {
		this.activity = activity;
	}

	public final void beforeTextChanged(CharSequence s, int start,
			int count, int after) {
	}

	public final void onTextChanged(CharSequence s, int start,
			int before, int count) {
		// hasInput follows the text: on while it has non-blank text, off once it is cleared.
		activity.hasInput = s != null && TextUtils.getTrimmedLength(s) > 0;
	}

	public final void afterTextChanged(Editable s) {
		// Deletes everything from index 420 onward and shows a toast, so pasting 500 characters
		// keeps the first 420. The delete triggers this watcher again, but by then the text is
		// within the limit.
		if (s.length() > 420) {
			s.delete(420, s.length());
			Toast.makeText(activity, R.string.word_number_tanto, Toast.LENGTH_SHORT).show();
		}
	}
}
