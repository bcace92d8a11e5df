/*
 * Shows the conversation list screen. It starts the background service, loads all threads through
 * an asynchronous query handler into a list adapter, and uses a bottom popup grid as its options
 * menu. Long-pressing a row opens a context menu whose actions mark threads private or favourite,
 * delete them, call the recipient or add them to contacts, mostly by issuing update tokens through
 * the same query handler. The static selectionMode flag and the selectedThreadIds set are shared
 * with list rows, which read the flag when binding and write the set from their check boxes. The
 * activity registers as a chat listener in onResume and unregisters in onStop, and on first run
 * onStart starts a contact sync behind a progress dialog.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.obvira.data.Contact;
import cn.obvira.data.ContactList;
import cn.obvira.data.Conversation;
import cn.obvira.data.MessageUtils;
import cn.m15.isms.account.NetworkUtils;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.provider.ProviderHelper;
import cn.m15.isms.provider.SyncHelper;
import cn.m15.isms.service.IsmsService;
import cn.m15.isms.xmpp.Callback;
import cn.m15.isms.xmpp.IChatManager;

import com.mobclick.android.MobclickAgent;

import java.util.HashSet;

public class ConversationActivity extends Activity implements android.view.View.OnClickListener, Callback {

	/**
	 * Static and shared with the list rows, which show check boxes while it is set; onStop and the
	 * back key clear it, and showMenu forces the four-item menu while it is true.
	 */
	public static boolean selectionMode;
	
	/**
	 * Six icons, matched by index with the six labels that setMenuType sets for menu type 1.
	 */
	private static final int[] normalMenuIcons = { R.drawable.sm_selector_search_large, R.drawable.sm_selector_select_large, R.drawable.sm_selector_preference_large,
		R.drawable.sm_selector_private_message_large, R.drawable.sm_selector_help_large, R.drawable.sm_selector_exit_large };

	/**
	 * Four icons for menu type 2, used while selectionMode is on, matched with the select-all,
	 * cancel, mark-read and delete labels.
	 */
	private static final int[] privateMenuIcons = { R.drawable.menu_batch_all, R.drawable.menu_batch_cancel, R.drawable.menu_all_read, R.drawable.menu_batch_delete };

	/**
	 * Menu type 3, shown when logged in; it matches the normal set except the last slot, which is
	 * about instead of exit.
	 */
	private static final int[] altMenuIcons = { R.drawable.sm_selector_search_large, R.drawable.sm_selector_select_large, R.drawable.sm_selector_preference_large,
		R.drawable.sm_selector_private_message_large, R.drawable.sm_selector_help_large, R.drawable.sm_selector_about_large };

	Dialog guideDialog;

	private GridView menuGrid;

	/**
	 * Thread ids ticked in selection mode; rows add and remove their Long tags here from
	 * onCheckedChanged and read it when binding.
	 */
	HashSet selectedThreadIds = new HashSet();

	/**
	 * Handed to the sync and connect calls and used for delayed animation starts and load
	 * completion, so their work runs on the UI thread that built the activity.
	 */
	Handler handler = new ConversationProgressHandler(this);
	
	private ViewGroup rootLayout;

	ProgressDialog progressDialog;

	ConversationListAdapter adapter;

	private final DataChangeListener adapterListener = new ConversationRefreshCallback(this);

	private final AdapterView.OnItemClickListener itemClickListener = new ConversationItemClickListener(this);

	int guideStep;

	private ListView conversationList;

	ImageButton syncButton;

	PopupWindow menuPopup;

	private ConversationMenuAdapter menuAdapter;

	private ImageButton newMessageButton;

	AnimationDrawable animation;

	UpdateNotifier updater;

	ConversationQueryHandler queryHandler;

	boolean started;

	String[] menuLabels;
	
	String privatePassword;

	/**
	 * Static, so it holds the icon set of the last menu type chosen by any instance.
	 */
	static int[] menuIcons;

	private ContactPhotoCache photoLoader;

	/**
	 * Builds the screen once. The query handler, photo cache and update notifier come first,
	 * because the adapter and later callbacks use them. Then the list is wired, with the adapter
	 * also taking recycled rows and scroll events, and the popup grid menu is built starting as
	 * type 1.
	 */
	@Override
	public void onCreate(Bundle state) {
		super.onCreate(state);
		MobclickAgent.c(this);
		setContentView(R.layout.sm_conversation_list_screen);

		queryHandler = new ConversationQueryHandler(this, this);
		photoLoader = new ContactPhotoCache(this);
		updater = new UpdateNotifier(getApplicationContext(), null);

		// Runs on every create; starting a service that is already running only delivers another
		// start request to it.
		Intent service = new Intent(this, IsmsService.class);
		startService(service);

		newMessageButton = (ImageButton) findViewById(R.id.new_message_button);
		rootLayout = (ViewGroup) findViewById(R.id.root_layout);
		syncButton = (ImageButton) findViewById(R.id.sync_button);

		newMessageButton.setOnClickListener(this);
		syncButton.setOnClickListener(this);

		rootLayout.setPersistentDrawingCache(ViewGroup.PERSISTENT_ANIMATION_CACHE);

		adapter = new ConversationListAdapter(this);
		adapter.setContentListener(adapterListener);
		adapter.setPhotoLoader(photoLoader);

		conversationList = (ListView) findViewById(R.id.conversationList);
		conversationList.setAdapter(adapter);
		conversationList.setRecyclerListener(adapter);
		conversationList.setOnItemClickListener(itemClickListener);	
		conversationList.setOnScrollListener(adapter);
		registerForContextMenu(conversationList);

		menuGrid = new GridView(this);
		menuGrid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		menuGrid.setGravity(Gravity.CENTER);
		menuGrid.setSelector(R.drawable.sm_menu_item_alt);
		menuGrid.setBackgroundDrawable(getResources().getDrawable(R.drawable.sm_menu_bg_top_alt));

		// The popup is focusable and has a background drawable, so touches outside it and the back
		// key can dismiss it.
		menuPopup = new PopupWindow(menuGrid, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopup.setAnimationStyle(R.style.AnimationPopup);
		menuPopup.setOutsideTouchable(true);
		menuPopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.sm_transparency));
		menuPopup.setFocusable(true);
		menuPopup.update();

		menuIcons = normalMenuIcons;
		menuLabels = new String[] { getString(R.string.menu_search), getString(R.string.menu_select), getString(R.string.menu_settings), getString(R.string.menu_private2),
			getString(R.string.menu_help), getString(R.string.menu_exit) };
		menuAdapter = new ConversationMenuAdapter(this, this);
		menuGrid.setAdapter(menuAdapter);
		menuGrid.setOnKeyListener(new ConversationKeyListener(this));
		menuGrid.setOnItemClickListener(new ConversationMenuClickListener(this));

		MobclickAgent.a(new FeedbackToastListener(this));

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Auto-update defaults to on. onStart treats a firstInstall of 0 as the first run, and
		// only a stored value of exactly 1 triggers the update check here.
		if (prefs.getBoolean("pref_key_auto_updata", true)) {
			final long registerMark = prefs.getLong("firstInstall", 0L);
			if (registerMark == 1) {
				updater.checkUpdate(true);
			}
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * While the chat manager's running flag is set, the login animation starts after 50 ms;
	 * otherwise any running animation is stopped. The button shows the online or offline
	 * background only when chat sending is on and a logged-in session has a phone number, and the
	 * background is cleared in every other case.
	 */
	final void updateSyncButton() {
		if (IChatManager.running)
			handler.postDelayed(new LoginAnimationStarter(this), 50L);
		else if (animation != null && animation.isRunning()) {
			animation.stop();
		}
		if ((IChatManager.sendIchat) && (SessionManager.getInstance().isLoggedIn()) && (SessionManager.getInstance().getPhone() != null)) {
			if (IChatManager.getInstance().isOnline())
				syncButton.setBackgroundResource(R.drawable.balls);
			else
				syncButton.setBackgroundResource(R.drawable.sm_selector_offline);
		}
		else {
			syncButton.setBackgroundDrawable(null);
		}
	}

	/**
	 * Reloads the list when the activity is brought back with a new intent; getIntent() still
	 * returns the earlier intent.
	 */
	protected void onNewIntent(Intent intent) {
		reloadConversations();
	}

	/**
	 * Each start rereads the photo switch into the static flag that every row checks on bind, then
	 * reloads the list. Unless threads are still loading, it also drops cached contacts so names
	 * and photos are looked up again.
	 */
	protected void onStart() {
		super.onStart();
		this.started = true;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		ConversationListItem.showContactPhoto = sharedPrefs.getBoolean("contact_photo_switch", true);
		// A firstInstall of 0 also results when the key is absent. In that case contact sync
		// starts, reporting to the handler, and dialog 1, the horizontal progress bar, is shown.
		boolean isFirst = sharedPrefs.getLong("firstInstall", 0L) == 0L;
		if (isFirst) {
			SyncHelper.startSync(this, handler);
			showDialog(1);
		}
		reloadConversations();
		if (!Conversation.loadingThreads())
			Contact.invalidateCache();
	}

	/**
	 * Leaves selection mode, releases the list cursor and stops chat callbacks; onStart reloads
	 * the cursor and onResume registers the listener again.
	 */
	protected void onStop() {
		super.onStop();
		selectionMode = false;
		adapter.changeCursor(null);
		IChatManager.getInstance().removeListener(this);
	}

	protected void onResume() {
		super.onResume();
		MobclickAgent.b(this);
		// 注册回调
		IChatManager.getInstance().addListener(this);

		// Photo loading resumes here and is only stopped in onDestroy.
		photoLoader.resume();
		// With chat sending off, the sync button has no background at all.
		if (IChatManager.sendIchat)
			updateSyncButton();
		else {
			syncButton.setBackgroundDrawable(null);
		}
	}
	
	protected void onPause() {
		super.onPause();
		MobclickAgent.a(this);
		// Closes the popup so it is not left open while the screen is paused.
		menuPopup.dismiss();
	}

	public void onDestroy() {
		super.onDestroy();
		photoLoader.stop();
		System.gc();
	}

	/**
	 * Cancels any pending query with token 1701 before starting a new one, so only the latest load
	 * reaches the query handler. An SQLite error is logged, and the adapter keeps whatever cursor
	 * it already had.
	 */
	final void reloadConversations() {
		try {
			queryHandler.cancelOperation(1701);
			Conversation.startQueryForAll(queryHandler, 1701);
		} catch (SQLiteException ex) {
			ProviderHelper.logError(this, ex);
		}
	}

	/**
	 * Opens the compose screen on the thread.
	 */
	final void openConversation(long threadId) {
		startActivity(ComposeMessageActivity.createComposeIntent(this, threadId));
	}

	/**
	 * After each list load the sync button follows the chat state again.
	 */
	static void refreshConversationState(ConversationActivity activity) {
		if (IChatManager.sendIchat)
			activity.updateSyncButton();
	}

	/**
	 * Opens the system search with no initial query and returns true to mark the request handled.
	 */
	public boolean onSearchRequested() {
		startSearch(null, false, null, false);
		return true;
	}

	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.new_message_button:
				// Thread id 0 is passed instead of an existing thread's id.
				long threadId = 0L;
				startActivity(ComposeMessageActivity.createComposeIntent(this, threadId));
				break;
			case R.id.sync_button:
				// Without a network only a toast is shown. If a connection attempt is already
				// running, the user just gets the connecting toast. Only an offline client starts
				// a connection, reporting to the handler, and starts the sync animation after 50
				// ms; an online client gets no action at all.
				if (!NetworkUtils.isNetworkAvailable(this)) {
					Toast.makeText(this, R.string.no_network_msg, Toast.LENGTH_SHORT).show();
				}
				else {
					IChatManager chatManager = IChatManager.getInstance();
					if (IChatManager.running) {
						Toast.makeText(this, R.string.connect2server, Toast.LENGTH_SHORT).show();
					}
					else {
						if (!chatManager.isOnline()) {
							chatManager.connect(handler, true);
							handler.postDelayed(new SyncAnimationStarter(this), 50L);
							Toast.makeText(this, R.string.connect2server, Toast.LENGTH_SHORT).show();
						}
					}
				}
		}
	}

	/**
	 * Static so other screens can build it. The number fills the contacts app's insert-or-edit
	 * form, as its e-mail address when it is one.
	 */
	public static Intent createInsertContactIntent(String number) {
		Intent i = new Intent("android.intent.action.INSERT_OR_EDIT");
		i.setType("vnd.android.cursor.item/contact");
		i.putExtra(MessageUtils.isEmailAddress(number) ? "email" : "phone", number);
		// Mobile is given as the phone type even when the value goes in as an e-mail address.
		i.putExtra("phone_type", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		return i;
	}

	/**
	 * No context menu is built in selection mode. Item ids, all in group 1, are what
	 * onContextItemSelected switches on: 0 add to contacts, 1 and 6 mark and unmark private, 2 and
	 * 7 add and remove favourite, 3 delete, 5 call. Call appears only for single-recipient
	 * threads, and add-to-contacts only when that single contact is not yet saved.
	 */
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		if (!selectionMode) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			Cursor cursor = (Cursor) adapter.getItem(info.position);
			// A negative position means the cursor is not on a row, so no menu is built.
			if ((cursor != null) && (cursor.getPosition() >= 0)) {
				Conversation conv = Conversation.from(this, cursor);
				ContactList recipients = conv.getRecipients();
				menu.setHeaderTitle(recipients.formatNames(","));
				if (conv.isFavorite())
					menu.add(1, 7, 0, R.string.menu_cancel_favorites);
				else {
					menu.add(1, 2, 0, R.string.menu_favorites);
				}
				if (recipients.size() == 1) {
					Contact contact = recipients.get(0);
					if (!contact.existsInDatabase()) {
						// The label's %s placeholder is replaced with the number by plain
						// String.replace, not by formatting.
						menu.add(1, 0, 0, getString(R.string.menu_add_address_to_contacts).replace("%s", contact.getNumber()));
					}
					menu.add(1, 5, 0, R.string.menu_call_recipient);
				}
				menu.add(1, 3, 0, R.string.menu_delete_thread);
				// A private thread keeps its own id under its id as key: offer unmark (6), else mark (1).
				long threadId = conv.getThreadId();
				if (getSharedPreferences("cn.m15.isms.prefs_name", MODE_PRIVATE).getLong(String.valueOf(threadId), 0) == threadId)
					menu.add(1, 6, 0, R.string.context_menu_exit_message_private);
				else
					menu.add(1, 1, 0, R.string.context_menu_message_private);
				super.onCreateContextMenu(menu, v, menuInfo);
			}
		}
	}

	/**
	 * Looks the row up again by adapter position and rebuilds the Conversation from the cursor
	 * there. Every path ends by passing the item to the superclass, whose result is returned.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = true;

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		Cursor cursor = (Cursor) adapter.getItem(info.position);
		if ((cursor != null) && (cursor.getPosition() >= 0)) {
			Conversation conv = Conversation.from(this, cursor);
			long threadId = conv.getThreadId();
			SharedPreferences prefs;
			SharedPreferences.Editor editor;

			switch (item.getItemId()) {

			case 0:
				try {
					startActivity(createInsertContactIntent(conv.getRecipients().get(0).getNumber()));
				} catch (Exception e) {
				}
				break;
			case 1:
			case 6:
				prefs = getSharedPreferences("cn.m15.isms.prefs_name", MODE_PRIVATE);
				editor = prefs.edit();
				// The stored text "no_password" is the marker for no password set, and it is also
				// the default when the key is absent.
				privatePassword = prefs.getString("PrivateMessagePassword", "no_password");
				final View setView = getLayoutInflater().inflate(R.layout.sm_compose_message_login, null);
				final EditText pwdInput = (EditText) setView.findViewById(R.id.inputPrivatePassword);
				// Marking private (id 1) asks for a new password first when none is set. Otherwise
				// it marks the thread at once. Unmarking (id 6) always asks for the password
				// first.
				if (item.getItemId() == 1) {
					if (privatePassword.equals("no_password")) {
						new AlertDialog.Builder(this).setView(setView)
							.setTitle(R.string.dlg_sm_login_title).setNegativeButton(android.R.string.no,
									new ConversationCancelListener(this))
							.setPositiveButton(android.R.string.ok, new SetPrivatePasswordListener(this, pwdInput, editor, threadId))
							.show();
					}
					else {
						// Stores the thread id under its own id as key, which is the test the
						// context menu uses, so the next menu offers unmark. commit writes
						// synchronously before the is_private update starts with token 1805.
						editor.putLong(new StringBuilder().append(threadId).toString(), threadId);
						editor.commit();
						Conversation.startUpdate(queryHandler, 1805, threadId, "is_private", Integer.valueOf(1));
					}
				}
				else {
					new AlertDialog.Builder(this).setView(setView).setTitle(R.string.dlg_sm_login_title).setNegativeButton(android.R.string.no,
									new ConversationDismissListener(this))
							.setPositiveButton(android.R.string.ok, new ClearPrivateConversationListener(this, pwdInput, threadId, editor)).show();
				}
				break;
			case 2:
				// Favourite and unfavourite share token 1804 and differ only in the value written
				// to is_favorite: 1 here, 0 for id 7.
				Conversation.startUpdate(queryHandler, 1804, threadId, "is_favorite", Integer.valueOf(1));
				break;
			case 3:
				// Status 0 selects the generic confirm-delete-messages text; the deletion itself
				// is left to the listener on the positive button.
				showDeleteConfirm(new DeleteThreadsClickListener(threadId, queryHandler, this), 0, this);
				break;
			case 7:
				Conversation.startUpdate(queryHandler, 1804, threadId, "is_favorite", Integer.valueOf(0));
				break;
			case 5:
				String number = conv.getRecipients().get(0).getNumber();
				// An empty number skips the call; ACTION_CALL places the call directly rather than
				// opening the dialer.
				if (!TextUtils.isEmpty(number))
					try {
						Uri uri = Uri.fromParts("tel", number, null);
						startActivity(new Intent("android.intent.action.CALL", uri));
					} catch (Exception ex) {
					}
				break;
			default:
				break;
			}
			result = super.onContextItemSelected(item);
		} else {
			result = super.onContextItemSelected(item);
		}
		return result;
	}

	/**
	 * Dialog 1 is the first-run contact sync, with a horizontal bar starting at 0; dialog 2 is a
	 * spinner shown while sending. Both are stored in the one progressDialog field, so it holds
	 * whichever was created last, and the user cannot cancel either. Any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		if (id == 1) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.sync_contacts_pb));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			progressDialog.setProgress(0);
			dialog = progressDialog;
		} else if (id == 2) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.sending_msg));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setIndeterminate(false);
			progressDialog.setCancelable(false);
			dialog = progressDialog;
		}
		return dialog;
	}

	/**
	 * Back first leaves selection mode, redrawing the rows without check boxes, then closes an
	 * open popup, and only after that finishes the screen as usual.
	 */
	public void onBackPressed() {
		if (selectionMode) {
			selectionMode = false;
			adapter.notifyDataSetChanged();
			menuPopup.dismiss();
		} else if (menuPopup.isShowing()) {
			menuPopup.dismiss();
		} else
			super.onBackPressed();
	}

	/**
	 * A status of -2 asks about the selected conversations, -1 about all private conversations, and any
	 * other value about the selected messages. The negative button only dismisses the dialog.
	 */
	public static void showDeleteConfirm(DeleteThreadsClickListener listener, int status, Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.confirm_dialog_title);
		builder.setIcon(R.drawable.sm_dialog_alert);
		builder.setCancelable(true);

		switch (status) {
		case -2:
			builder.setMessage(R.string.confirm_delete_selected_conversations);
			break;
		case -1:
			builder.setMessage(R.string.confirm_delete_all_private_conversations);
			break;
		default:
			builder.setMessage(R.string.confirm_delete_messages);
			break;
			}

		builder.setPositiveButton(R.string.yes, listener);
		builder.setNegativeButton(R.string.no, null);
		builder.show();
	}

	/**
	 * Selection mode overrides the requested type with the four-column menu; the popup is anchored
	 * at the bottom of the root layout.
	 */
	private void showMenu(int type) {
		if (selectionMode)
			setMenuType(2);
		else {
			setMenuType(type);
		}
		menuPopup.showAtLocation((View) findViewById(R.id.root_layout), Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Columns, icons and labels change together so the grid's icon and label arrays stay the same
	 * length. An unknown type changes nothing but still refreshes the adapter.
	 */
	final void setMenuType(int type) {
		switch (type) {
		case 1:
			menuGrid.setNumColumns(3);
			menuIcons = normalMenuIcons;
			menuLabels = new String[] { getString(R.string.menu_search), getString(R.string.menu_select), getString(R.string.menu_settings), getString(R.string.menu_private2),
					getString(R.string.menu_help), getString(R.string.menu_exit) };
			break;
		case 2:
			menuGrid.setNumColumns(4);
			menuIcons = privateMenuIcons;
			menuLabels = new String[] { getString(R.string.menu_all_chioce), getString(R.string.cancel_select), getString(R.string.menu_all_read), getString(R.string.delete) };
			break;
		case 3:
			menuGrid.setNumColumns(3);
			menuIcons = altMenuIcons;
			menuLabels = new String[] { getString(R.string.menu_search), getString(R.string.menu_select), getString(R.string.menu_settings), getString(R.string.menu_private2),
					getString(R.string.menu_help), getString(R.string.menu_about) };
		}

		// Makes the grid rebuild its cells from the new arrays.
		menuAdapter.notifyDataSetChanged();
	}

	/**
	 * Posted to the handler, so the work runs on the UI thread that created it whatever thread
	 * delivers the callback.
	 */
	public final void onComplete() {
		handler.post(new ConversationLoadTask(this));
	}

	/**
	 * Adds a single placeholder item so the menu key opens a menu at all; onMenuOpened shows the
	 * popup instead.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add("menu");
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Toggles the popup: it closes an open one, otherwise shows type 1 when logged out and type 3
	 * when logged in. Returning false stops the system menu from opening.
	 */
	public boolean onMenuOpened(int featureId, Menu menu) {
		if (menuPopup != null) {
			if (menuPopup.isShowing())
				menuPopup.dismiss();
			else if (!SessionManager.getInstance().isLoggedIn()) {
				showMenu(1);
			} else {
				showMenu(3);
			}
		}
		return false;
	}
	
	/**
	 * Rebuilds the first-run guide for the new configuration once the sync dialog is no longer showing.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// Does nothing until a progress dialog has been created, because the field is null before
		// then.
		if (progressDialog != null && !progressDialog.isShowing()) {
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
			boolean shouldShowGuide = sharedPrefs.getLong("firstInstall", 0L) == 0L;
			if (shouldShowGuide) {
				showGuideDialog();
			}
		}
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Any guide already showing is dismissed, and a new one is built from a fresh layout. Steps
	 * below 2 keep the default buttons; step 2 shows the arrow, hides previous and turns next into
	 * a finish button. Title and text ids are the first step's string ids plus guideStep, so step
	 * 1 uses guide_next_step + 1.
	 */
	final void showGuideDialog() {
		if (guideDialog != null && guideDialog.isShowing()) {
			guideDialog.dismiss();
		}
		View guideView = getLayoutInflater().inflate(R.layout.sm_guide, null);
		Button nextButton = (Button) guideView.findViewById(R.id.guide_button_next);
		Button prevButton = (Button) guideView.findViewById(R.id.guide_button_prev);
		TextView guideText = (TextView) guideView.findViewById(R.id.guide_text);
		TextView guideTitle = (TextView) guideView.findViewById(R.id.guide_title);
		ImageButton guideArrow = (ImageButton) guideView.findViewById(R.id.guide_arrow);

		if (guideStep < 2) {
			guideTitle.setText(guideStep + R.string.guide_next_step);
			guideText.setText(guideStep + R.string.guide_step1_text);
		} else if (guideStep == 2) {
			guideTitle.setText(guideStep + R.string.guide_next_step);
			guideText.setText(guideStep + R.string.guide_step1_text);
			guideArrow.setVisibility(View.VISIBLE);
			prevButton.setVisibility(View.INVISIBLE);
			nextButton.setText(R.string.button_finish);
			nextButton.setBackgroundResource(R.drawable.sm_selector_invite_button);
		}

		guideDialog = new Dialog(this, R.style.Dialog_No_Border);
		// Cannot be cancelled, so the back key does not close it; only its own button and arrow
		// listeners act on it.
		guideDialog.setCancelable(false);
		guideDialog.setContentView(guideView);
		guideDialog.show();

		// The next listener gets all five views to change; the previous and arrow listeners get
		// only the activity.
		nextButton.setOnClickListener(new OnboardingClickListener(this, guideTitle, guideText, guideArrow, prevButton, nextButton));
		prevButton.setOnClickListener(new ConversationRegisterClickListener(this));
		guideArrow.setOnClickListener(new ConversationDialogDismissListener(this));
	}
	
}
