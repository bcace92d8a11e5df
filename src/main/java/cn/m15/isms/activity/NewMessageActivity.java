/*
 * Builds the recipient list for a new message on a screen where each recipient shows as a chip
 * view placed before one text input box, which is kept as the last child of the flow layout.
 * onCreate wires the views, starts in chooser mode and asks ContactManager to load contacts with a
 * handler. While the contacts list is null, searchContacts does nothing and numbers picked in
 * onActivityResult become number-only recipients. Typed text is matched against each contact's
 * pinyin spellings, initials and phone numbers, and the matches go to the result list through one
 * reused adapter.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.R;
import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.contact.ContactManager;
import cn.m15.isms.contact.ContactNumber;
import cn.m15.isms.contact.PinyinConverter;
import cn.obvira.data.WorkingMessage;

import java.util.ArrayList;

public class NewMessageActivity extends Activity implements
		WorkingMessage.MessageStatusListener {
	public ListView resultList = null;
	/**
	 * contacts is only read in this class; filtered is allocated on the first search, then cleared
	 * and refilled on each later one.
	 */
	ArrayList contacts, filtered;
	/**
	 * Holds one ContactItem per recipient, added in chip order by onActivityResult; numbers with
	 * no matching contact get a synthetic item from addRecipient.
	 */
	ArrayList selected = new ArrayList();
	RecipientAdapter adapter;
	View chooserPanel, inputPanel;

	FlowLayout recipientsLayout;
	EditText inputEdit;
	EditText searchEdit;

	TextView titleView;
	TextView hintView;
	private ImageButton addButton;

	ContactManager loader = null;

	PinyinConverter pinyinConverter = new PinyinConverter();
	private final Handler handler = new ContactsLoadedHandler(this);

	boolean firstRun = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.newmsg);

		inputPanel = findViewById(R.id.input_panel);
		chooserPanel = findViewById(R.id.chooser_panel);
		recipientsLayout = (FlowLayout) findViewById(R.id.recipients_layout);
		titleView = (TextView) findViewById(R.id.new_message_title);
		hintView = (TextView) findViewById(R.id.hint_txt);
		hintView.setVisibility(View.GONE);
		chooserPanel.setOnClickListener(new BackClickListener(this));

		addButton = (ImageButton) findViewById(R.id.add_btn);
		addButton.setOnClickListener(new AddButtonClickListener(this));
		resultList = (ListView) findViewById(R.id.result_list);
		resultList.setOnItemClickListener(new ResultItemClickListener(this));
		searchEdit = (EditText) findViewById(R.id.search_edit);

		// new recipient input box
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The input box is inflated on its own so it can be appended as the final child of the
		// flow layout; addRecipientChip and onActivityResult both rely on that position.
		inputEdit = (EditText) inflater.inflate(R.layout.recipient_input, null);
		inputEdit.setText(" ");
		recipientsLayout.addView(inputEdit, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		inputEdit.addTextChangedListener(new InputTextWatcher(this));
		inputEdit.setOnFocusChangeListener(new InputFocusListener(this));
		inputEdit.setOnKeyListener(new InputKeyListener(this));

		// Starts in chooser mode; onActivityResult switches to input mode once a pick returns
		// addresses.
		setMode(1);

		loader = new ContactManager();
		pinyinConverter.init();
		loader.loadContacts(IsmsApp.getInstance(), handler, 0);
	}

	/**
	 * mode==0, input mode: the input panel is shown and the soft keyboard
	 * is opened for the recipient input box.
	 * mode==1, chooser mode: the chooser panel is shown, the input panel and
	 * the result list are hidden.
	 * 
	 * @param mode 0 for input mode, 1 for chooser mode
	 */
	public final void setMode(int mode) {
		if (mode == 0) {
			chooserPanel.setVisibility(View.GONE);
			inputPanel.setVisibility(View.VISIBLE);
			inputEdit.setFocusable(true);
			inputEdit.setFocusableInTouchMode(true);
			inputEdit.setCursorVisible(true);
			inputEdit.requestFocus();
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(inputEdit, InputMethodManager.SHOW_FORCED);

		} else if (mode == 1) {
			chooserPanel.setVisibility(View.VISIBLE);
			inputPanel.setVisibility(View.GONE);
			resultList.setVisibility(View.GONE);
		}
	}

	/***********************************************************************************************
	 * Contacts
	 ***********************************************************************************************/

	// filters the contacts by name (pinyin or its initials) or number and shows the result list
	final void searchContacts(String text) {
		if (contacts == null)
			return;
		// Each converted word carrying '^'-delimited alternative readings is cut down to the text
		// between its first two '^' marks, which is its first reading.
		String[] words = pinyinConverter.toPinyin(text).split("~");
		for (int i = 0; i < words.length; i++) {
			if (words[i].indexOf("^") != -1) {
				int start = words[i].indexOf("^");
				int end = words[i].indexOf("^", start + 1);
				words[i] = words[i].substring(start + 1, end);
			}
		}
		String joined = "";
		for (String word : words) {
			if (joined.equals(""))
				joined = joined + word;
			else
				joined = joined + word + "~";
		}
		// All separators are dropped, so the keyword is one continuous lowercase spelling: the
		// words zhang and san give "zhangsan".
		String keyword = joined.replaceAll("~", "").toLowerCase().trim();
		if (filtered == null)
			filtered = new ArrayList();
		else
			filtered.clear();
		for (int i = 0; i < contacts.size(); i++) {
			ContactItem entry = (ContactItem) contacts.get(i);
			ArrayList patterns = new ArrayList();
			String pinyin = pinyinConverter.toPinyin(entry.displayName).toLowerCase();
			// Names whose pinyin carries '^' alternatives are expanded into every reading
			// combination, and a hit on any one of them is enough.
			if (pinyin.indexOf('^') != -1)
				patterns = expandPatterns(pinyin);
			else
				patterns.add(pinyin);
			boolean matched = false;
			for (int j = 0; j < patterns.size(); j++) {
				if (matchesAbbreviation(keyword, ((String) patterns.get(j)).split("~"))) {
					matched = true;
					break;
				}
			}
			// Number matching is a plain substring test with the same keyword, so typed digits
			// match anywhere inside a stored number.
			if (!matched) {
				for (int j = 0; j < entry.numbers.size(); j++) {
					if (((ContactNumber) entry.numbers.get(j)).number.indexOf(keyword) != -1) {
						matched = true;
						break;
					}
				}
			}
			if (matched)
				filtered.add(entry);
		}
		if (adapter == null) {
			adapter = new RecipientAdapter(this, filtered);
			resultList.setAdapter(adapter);
		} else {
			adapter.setContacts(filtered);
		}
		adapter.setKeyword(keyword);
		resultList.setVisibility(View.VISIBLE);
	}

	/**
	 * Recursively splits at the first '~', turns the head into its alternatives and prefixes each
	 * one to every expansion of the tail. Example: "^chong^zhong~qing" gives ["chong~qing",
	 * "zhong~qing"]; a string with no '~' and no '^' comes back as a one-element list.
	 */
	final ArrayList expandPatterns(String pinyin) {
		ArrayList list = new ArrayList();
		int index = pinyin.indexOf("~");
		if (index == -1) {
			String[] alternatives;
			if (pinyin.indexOf('^') == -1)
				alternatives = new String[] { pinyin };
			else
				alternatives = pinyin.substring(1, pinyin.length()).split('\\' + "^");
			for (int i = 0; i < alternatives.length; i++)
				list.add(alternatives[i]);
			return list;
		}
		String head = pinyin.substring(0, index);
		ArrayList remaining = expandPatterns(pinyin.substring(index + 1,
				pinyin.length()));
		String[] alternatives;
		if (head.indexOf('^') == -1)
			alternatives = new String[] { head };
		else
			alternatives = head.substring(1, head.length()).split('\\' + "^");
		for (int i = 0; i < alternatives.length; i++) {
			for (int j = 0; j < remaining.size(); j++)
				list.add(alternatives[i] + "~" + (String) remaining.get(j));
		}
		return list;
	}

	/**
	 * True when the keyword is a prefix of some trailing run of words joined together, or occurs
	 * anywhere in the string of all first letters. With ["zhang","san"], "san" matches on the
	 * first pass and "zs" only through the initials "zs"; an empty keyword matches at once.
	 */
	static boolean matchesAbbreviation(String keyword, String[] words) {
		String initials = "";
		String spelling = "";

		for (int i = words.length - 1; i >= 0; i--) {
			spelling = words[i] + spelling;
			if (spelling.indexOf(keyword) == 0)
				return true;

			String first = words[i].substring(0, 1);
			initials = first + initials;
		}

		return initials.indexOf(keyword) != -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 19:
			// The picker's cancel button or back key returns no "address": the chips stay.
			if (data == null || !data.hasExtra("address"))
				break;
			// remove all recipients, keep the input box
			selected.clear();
			// The input box is the last child, so removing childCount-1 views from index 0 clears
			// exactly the chips.
			recipientsLayout.removeViews(0, recipientsLayout.getChildCount() - 1);

			String recipients = data.getStringExtra("address");
			if (!TextUtils.isEmpty(recipients)) {

				// Recipients arrive separated by ';'. Known contacts show their name, and the
				// others (all, while the contacts load) are added as number-only entries.
				String[] receivers = recipients.split(";");
				for (int i = 0; i < receivers.length; i++) {
					int index = -1;
					// Matching is exact string equality with each contact's getNumber(), so a
					// number written differently is treated as unknown.
					for (int j = 0; contacts != null && j < contacts.size(); j++) {
						if (((ContactItem) contacts.get(j)).getNumber().equals(
								receivers[i])) {
							index = j;
							break;
						}
					}
					if (index != -1) {
						addRecipientChip(((ContactItem) contacts.get(index)).displayName);
						selected.add((ContactItem) contacts.get(index));
					} else {
						addRecipientChip(receivers[i]);
						addRecipient(receivers[i]);
					}
				}
			}

			setMode(0);
			break;
		}
	}

	// add a recipient that is not in the contacts
	public final void addRecipient(String text) {
		ContactItem entry = new ContactItem();
		entry.displayName = text;
		ContactNumber number = new ContactNumber();
		number.number = text;
		entry.numbers.add(number);
		selected.add(entry);
	}

	/**
	 * Blank text adds nothing. The chip is inserted at childCount-1, just before the input box,
	 * and the box is reset to the single space it starts with in onCreate.
	 */
	public final void addRecipientChip(String text) {
		if (text.trim().equals(""))
			return;
		TextView textView = (TextView) ((LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.recipient_chip, null);
		textView.setText(text);
		recipientsLayout.addView(textView, recipientsLayout.getChildCount() - 1);
		textView.setOnClickListener(new ChipClickListener(this, textView));
		inputEdit.setText(" ");
	}

	/**
	 * Every WorkingMessage status callback is a no-op on this screen.
	 */
	@Override
	public void onProtocolChanged(boolean convertToMms) {
	}

	@Override
	public void onAttachmentChanged() {
	}

	@Override
	public void onPreMessageSent() {
	}

	@Override
	public void onMessageSent() {
	}

	@Override
	public void onMaxPendingMessagesReached() {
	}

	@Override
	public void onAttachmentError(int error) {
	}

}
