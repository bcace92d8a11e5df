package cn.m15.isms.activity;

import android.view.View;
import android.widget.AdapterView;

import cn.m15.isms.contact.ContactItem;

/**
 * A tapped result becomes a recipient: its chip is added and the result list closes.
 */
final class ResultItemClickListener implements AdapterView.OnItemClickListener {
	private NewMessageActivity activity;

	ResultItemClickListener(NewMessageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		ContactItem contact = (ContactItem) activity.filtered.get(position);
		activity.addRecipientChip(contact.displayName);
		activity.selected.add(contact);
		activity.resultList.setVisibility(View.GONE);
	}
}
