/*
 * Holds the recipients of a message being composed as a row of item views followed by a free-text
 * input field. items keeps them in order, and itemsByNumber indexes the same items by phone
 * number, so each number is added at most once. Each change goes through rebuildItems, which
 * re-adds the views and calls activity.syncRecipients. Typed text becomes an item when the field
 * loses focus, contacts picked in other screens arrive through addContacts, and removeMarkedItems
 * drops marked items. The view must be inflated inside a ComposeMessageActivity whose messageInput
 * already exists, since the constructor casts the context and sets a key listener on that field.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import cn.m15.isms.R;
import cn.obvira.data.Contact;
import cn.obvira.data.ContactList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class RecipientsEditor extends RelativeLayout implements
		View.OnClickListener, View.OnFocusChangeListener {

	/**
	 * Maps each phone number to its item; it must change together with items, as removeMarkedItems
	 * and both add paths do.
	 */
	HashMap itemsByNumber = new HashMap();

	private Handler handler;

	public RecipientsEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		handler = new RecipientsHandler(this);
		// The cast throws ClassCastException for any other context.
		activity = (ComposeMessageActivity) context;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.recipients_editor, this, true);
		addContactButton = ((ImageButton) findViewById(R.id.add_contact_button));
		searchContactButton = ((ImageButton) findViewById(R.id.search_contact_button));
		inputField = ((EditText) findViewById(R.id.input_field));
		headerContainer = ((ViewGroup) findViewById(R.id.header_container));
		itemContainer = ((ViewGroup) findViewById(R.id.item_container));
		addContactButton.setOnClickListener(this);
		searchContactButton.setOnClickListener(this);
		inputField.setOnFocusChangeListener(this);
		inputField.requestFocus();
		items = new ArrayList();

		inputField.setOnKeyListener(new RecipientsKeyListener(this));
		inputField.addTextChangedListener(new RecipientsTextWatcher(this));
		activity.messageInput.setOnKeyListener(new RecipientsDeleteKeyListener(
				this));
	}

	private ComposeMessageActivity activity;

	private ImageButton addContactButton;

	private ImageButton searchContactButton;

	EditText inputField;

	private ViewGroup headerContainer;

	private ViewGroup itemContainer;

	ArrayList items;

	private LayoutInflater inflater;

	public static String pendingNumber;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.add_contact_button:
			Intent addIntent = new Intent(activity, NewMessageAddContactsActivity.class);
			// Both buttons use request code 20, so their results come back under the same code.
			activity.startActivityForResult(addIntent, 20);
			break;
		case R.id.search_contact_button:
			Intent searchIntent = new Intent(activity, SearchContactsActivity.class);
			activity.startActivityForResult(searchIntent, 20);
			break;
		default:
			return;
		}
	}

	public final void addContacts(ContactList contacts) {
		if (contacts == null)
			return;
		// A null or empty list returns without a rebuild.
		if (contacts.size() <= 0)
			return;
		int count = contacts.size();
		for (int j = 0;; ++j) {
			if (j >= count) {
				// The views are rebuilt once after the whole list, not once per contact.
				rebuildItems();
				return;
			}
			Contact contact = (Contact) contacts
					.get(j);
			String number = contact.getNumber();
			String name = contact.getName();
			NewMessageWidgetItem existing = (NewMessageWidgetItem) itemsByNumber
					.get(number);
			// A number already present only gets its label updated with the contact name; no
			// second item is made.
			if (existing != null) {
				existing.setNumber(name);
				continue;
			}
			NewMessageWidgetItem item = new NewMessageWidgetItem(
					activity, handler, 0);
			item.setNumber(name);
			item.phoneNumber = number;
			itemsByNumber.put(number, item);
			items.add(item);
		}

	}

	public final ContactList getContacts() {
		List numbers = getNumbers();
		ContactList contacts = new ContactList();
		Iterator iterator = numbers.iterator();
		for (;;) {
			if (!iterator.hasNext())
				return contacts;
			String number = (String) iterator.next();

			// Each number becomes a Contact from Contact.get with false, and its number is then
			// set back on it.
			Contact contact = Contact.get(number, false);
			contact.setNumber(number);
			contacts.add(contact);
		}
	}

	public final List getNumbers() {
		ArrayList numbers = new ArrayList();
		int count = this.items.size();
		for (int j = 0; j < count; ++j) {
			numbers
					.add(((NewMessageWidgetItem) this.items.get(j)).phoneNumber);
		}
		return numbers;
	}

	public final int getCount() {
		return items.size();
	}

	static void removeMarkedItems(RecipientsEditor editor) {
		// Marked items are collected first and removed in a second pass, so the index loop never
		// runs over a list that shrinks under it.
		ArrayList markedItems = new ArrayList();
		int count = editor.items.size();
		for (int j = 0; j < count; ++j) {
			NewMessageWidgetItem item = (NewMessageWidgetItem) editor.items.get(j);
			if (item.isMarked()) {
				markedItems.add(item);
			}
		}
		int markedCount = markedItems.size();
		for (int j = 0; j < markedCount; ++j) {
			editor.items.remove(markedItems.get(j));
			editor.itemsByNumber.remove(((NewMessageWidgetItem) markedItems.get(j)).phoneNumber);
		}
		editor.rebuildItems();
	}

	final void rebuildItems() {
		// Clears the typed text, then re-adds each item in order, with the input field last so it
		// follows them.
		inputField.getText().clear();
		itemContainer.removeAllViews();

		int count = this.items.size();
		for (int j = 0; j < count; ++j) {
			NewMessageWidgetItem item = (NewMessageWidgetItem) this.items
					.get(j);

			itemContainer.addView(item);
		}
		itemContainer.addView(inputField);

		// Every rebuild tells the activity to sync its recipients.
		activity.syncRecipients();
	}

	public final boolean hasSelectedItem() {
		int count = this.items.size();
		boolean selected = false;
		for (int j = 0; j < count; ++j) {
			if (((NewMessageWidgetItem) this.items.get(j)).isMarked()) {
				selected = true;
				break;
			}
		}

		return selected;
	}

	// Sends a delete key press to the input field.
	static void sendDeleteKey(RecipientsEditor editor) {
		// The field handles this made-up delete key press as if the user had pressed delete.
		KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL);
		editor.inputField.onKeyDown(KeyEvent.KEYCODE_DEL, event);
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		switch (v.getId()) {
		case R.id.input_field:
			// Losing focus commits the typed text as a recipient.
			if (hasFocus) {
				inputField.requestFocus();
				inputField.setCursorVisible(true);
			} else
				commitInput();
		}
	}

	public final void commitInput() {
		String number = inputField.getText().toString();
		if (TextUtils.isEmpty(number)) {
			return;
		}
		// A number already present is not added again, but the typed text is still cleared.
		if (!itemsByNumber.containsKey(number)) {
			// The label is the name that Contact.get returns for the typed number.
			Contact contact = Contact.get(number, true);

			NewMessageWidgetItem item = new NewMessageWidgetItem(
					activity, handler, 0);
			item.setNumber(contact.getName());
			item.phoneNumber = number;
			itemsByNumber.put(number, item);
			items.add(item);
		}
		inputField.getText().clear();

		rebuildItems();
	}
}
