/*
 * The activity swaps in the row list with setContacts and the marked text with setKeyword, and
 * each call redraws the list at once. getView reuses the row view it is given or inflates one,
 * then fills it from the ContactItem at that position.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.util.NumberUtils;

import java.util.ArrayList;

/**
 * The result rows of the recipient chooser: name and number of each matching contact, with the
 * typed digits marked in the number.
 */
final class RecipientAdapter extends BaseAdapter {
	private Activity activity;
	private ArrayList contacts;
	/**
	 * Starts empty, so no number is marked before setKeyword is called.
	 */
	private String keyword = "";

	RecipientAdapter(Activity activity, ArrayList contacts) {
		this.activity = activity;
		this.contacts = contacts;
	}

	final void setContacts(ArrayList list) {
		contacts = list;
		notifyDataSetChanged();
	}

	final void setKeyword(String keyword) {
		this.keyword = keyword;
		notifyDataSetChanged();
	}

	public int getCount() {
		return contacts.size();
	}

	public Object getItem(int position) {
		return contacts.get(position);
	}

	public long getItemId(int position) {
		// Row ids are just positions, so they change whenever the list is swapped.
		return position;
	}

	public View getView(int position, View view, ViewGroup parent) {
		if (view == null)
			view = activity.getLayoutInflater().inflate(R.layout.new_message_search_contact_list_item, parent, false);
		ContactItem contact = (ContactItem) contacts.get(position);
		String number = NumberUtils.stripSipUri(contact.getNumber());
		SpannableString text = new SpannableString(number);
		// Only the first occurrence is marked: keyword 12 in number 3121 colours indexes 1 to 3,
		// while no match or an empty keyword leaves the number plain.
		int start = keyword.length() > 0 ? number.indexOf(keyword) : -1;
		if (start != -1)
			text.setSpan(new ForegroundColorSpan(0xFFFF6600), start, start + keyword.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		((TextView) view.findViewById(R.id.ConversationListItem_From)).setText(contact.displayName);
		((TextView) view.findViewById(R.id.ConversationListItem_Subject)).setText(text);
		return view;
	}
}
