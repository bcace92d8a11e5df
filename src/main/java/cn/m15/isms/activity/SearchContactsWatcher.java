/*
 * Refilters the contacts after each edit of the search text and switches the icon: the pound
 * drawable when the field is empty, the check drawable otherwise.
 */
package cn.m15.isms.activity;

import android.text.Editable;
import android.text.TextWatcher;

import cn.m15.isms.R;

final class SearchContactsWatcher implements TextWatcher {

	private SearchContactsActivity activity;
	
	SearchContactsWatcher(SearchContactsActivity activity) {
		this.activity = activity;
	}
	
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// ignored
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		// ignored
	}

	public void afterTextChanged(Editable s) {
		String search = s.toString();
		// An empty field still filters, using the empty string.
		if (search != null) {
			activity.filterContacts(search);
			if (s.length() == 0) {
				activity.setIconResource(R.drawable.dial_num_pound);
			} else {
				activity.setIconResource(R.drawable.dial_num_check);
			}
		}
	}
}
