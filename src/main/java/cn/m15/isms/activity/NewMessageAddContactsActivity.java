/*
 * Lets the user pick message recipients from three contact lists (phone contacts, favourites, and
 * a presence-sorted "recent" list taken from getOthers) and returns them as a semicolon-joined
 * "address" extra. onStart shows a non-cancelable spinner and starts an asynchronous load that
 * reports back through uiHandler; reloadContacts then swaps in the fresh lists and closes the
 * spinner. A tab click sets filterMode, then countSections tallies sectionCounts for that list and
 * refreshList rebuilds the section indexer and adapter from those counts, so the two must run in
 * that order. Row clicks and checkbox changes both edit the shared selectedAddresses set, and chat
 * presence callbacks re-sort the recent list.
 */
package cn.m15.isms.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;

import cn.m15.isms.R;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.contact.ContactItem;
import cn.m15.isms.contact.ContactManager;
import cn.m15.isms.contact.PinyinKey;
import cn.m15.isms.util.ArraySectionIndexer;
import cn.m15.isms.xmpp.Callback;
import cn.m15.isms.xmpp.IChatManager;

public class NewMessageAddContactsActivity extends Activity implements View.OnClickListener,
      AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener, Callback {
   /**
    * Result code used for both cancel and confirm; only confirm, back and submitResult attach the
    * "address" extra.
    */
   private static final int OPTION_RESULT = 19;
   private static final int DATA_TYPE_PHONE_CONTACT = 1;
   private static final int DATA_TYPE_RECENT = 2;
   private static final int DATA_TYPE_FAVOURITE = 3;
   private ContactManager dataSource;

   private ImageView allTabIcon;

   private ListView contactList;

   private Button cancelButton;

   private TextView emptyHint;

   private Button confirmButton;
   private ImageView recentTabIcon;
   private ImageView groupTabIcon;
   /**
    * Must equal the length of sectionLabels: slot 0 is starred contacts, slot 1 names not starting
    * with a Latin letter, slots 2 to 27 are A to Z, and slot 28 is recent contacts whose position
    * is 0.
    */
   public static final int SECTION_COUNT = 29;

   private ArrayList allContacts;
   private ArrayList groupContacts;
   private ArrayList recentContacts;
      /**
       * One of the three DATA_TYPE_ values; it picks the list that countSections, refreshList and
       * the row-click rule work on.
       */
      int filterMode;
   private Handler uiHandler;
   TextView titleView;

   private ProgressDialog progressDialog = null;
   /**
    * Addresses the user has ticked; it lives across tab switches, so a selection made in one tab
    * stays when another is shown.
    */
   HashSet selectedAddresses;
   
   ContactSelectAdapter contactAdapter;

   private static final int LOADING_DIALOG = 1;
   private static final String[] sectionLabels = {"*", " ", "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P",
         "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", " "};
   /**
    * Reused for every tab; countSections zeroes it before each tally.
    */
   int[] sectionCounts = new int[SECTION_COUNT];
   SectionIndexer sectionIndexer;
   ContactPhotoCache contactLoader;
   /**
    * True while the loading dialog is shown; dismissLoadingDialog clears it so the dialog is
    * dismissed once per load.
    */
   boolean loading;
   private String ownPhone;

   @Override
   protected void onCreate(Bundle icicle) {
      super.onCreate(icicle);

      setContentView(R.layout.newmessagecontact);

      emptyHint = (TextView) findViewById(R.id.contacts_empty);
      contactList = ((ListView) findViewById(R.id.contacts_all_list));
      cancelButton = ((Button) this.findViewById(R.id.btn_cancel));
      confirmButton = ((Button) this.findViewById(R.id.btn_confirm));
      titleView = ((TextView) this.findViewById(R.id.title_text));
      allTabIcon = (ImageView) findViewById(R.id.menu_all);
      recentTabIcon = (ImageView) findViewById(R.id.menu_recent);
      groupTabIcon = (ImageView) findViewById(R.id.menu_group);

      filterMode = DATA_TYPE_PHONE_CONTACT;
      uiHandler = new AddContactsHandler(this);
      dataSource = new ContactManager();
      contactLoader = new ContactPhotoCache(this);
      selectedAddresses = new HashSet<String>();

      // Lists read here may be stale or empty; reloadContacts replaces them when the load started
      // in onStart finishes.
      allContacts = dataSource.getPhoneContacts();
      groupContacts = dataSource.getFavourites();
      recentContacts = dataSource.getOthers();

      contactList.setOnItemClickListener(this);
      confirmButton.setOnClickListener(this);
      cancelButton.setOnClickListener(this);

      allTabIcon.setOnClickListener(this);
      recentTabIcon.setOnClickListener(this);
      groupTabIcon.setOnClickListener(this);

      // The adapter also listens to scrolling.
      contactAdapter = new ContactSelectAdapter(this, this);
      contactList.setOnScrollListener(contactAdapter);
   }

   @Override
   public void onStart() {
      super.onStart();

      SharedPreferences preferences = getSharedPreferences("ismspreferences", MODE_PRIVATE);
      ownPhone = SessionManager.getInstance().getPhone();

      // Set before the dialog is shown and the load begins, so the later dismissal finds it true.
      loading = true;
      showDialog(LOADING_DIALOG);

      // Runs asynchronously; completion arrives through uiHandler rather than as a return value.
      dataSource.loadContacts(this, uiHandler, 1);
   }

   @Override
   protected void onResume() {
      super.onResume();

      contactLoader.resume();

      IChatManager chatMan = IChatManager.getInstance();
      // Registers for presence callbacks that arrive in onComplete; onStop removes the listener
      // again.
      chatMan.addListener(this);
   }

   @Override
   protected void onStop() {
      super.onStop();

      IChatManager chatMan = IChatManager.getInstance();
      chatMan.removeListener(this);

      // The adapter and the data source are emptied on stop; onStart loads everything again when
      // the activity returns.
      contactAdapter.clear();

      dataSource.clearAll();
      
      // sdk清理堆栈内的数据
      System.gc();
   }

   @Override
   protected void onPause() {
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();

      contactLoader.stop();
      // sdk清理堆栈内的数据
      System.gc();
   }
    
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
         case R.id.menu_all:
            // Each tab acts only when it is not already current, so a repeated tap does not
            // rebuild the list.
            if (filterMode != DATA_TYPE_PHONE_CONTACT) {
               filterMode = DATA_TYPE_PHONE_CONTACT;
               emptyHint.setVisibility(View.GONE);

               countSections();
               refreshList();

               allTabIcon.setBackgroundResource(R.drawable.menu_button_current_bg);
               recentTabIcon.setBackgroundResource(R.drawable.menu_button_recent_bg);
               groupTabIcon.setBackgroundResource(R.drawable.menu_button_favorite_bg);
            }

            break;
         case R.id.menu_recent:
            if (filterMode != DATA_TYPE_RECENT) {
               filterMode = DATA_TYPE_RECENT;
               if (recentContacts.size() == 0) {
                  // With no recent entries, the hint text depends on whether the session has the
                  // user's own phone number.
                  if (TextUtils.isEmpty(ownPhone))
                     emptyHint.setText(R.string.contacts_hint_recennt);
                  else
                     emptyHint.setText(R.string.contacts_hint_no_data);
                  emptyHint.setVisibility(View.VISIBLE);
               } else
                  emptyHint.setVisibility(View.GONE);

               countSections();
               refreshList();

               recentTabIcon.setBackgroundResource(R.drawable.menu_button_current_bg_green);
               allTabIcon.setBackgroundResource(R.drawable.menu_button_all_bg);
               groupTabIcon.setBackgroundResource(R.drawable.menu_button_favorite_bg);
            }
            
            break;
         case R.id.menu_group:
            if (filterMode != DATA_TYPE_FAVOURITE) {

               filterMode = DATA_TYPE_FAVOURITE;
               if (groupContacts.size() == 0) {
                  emptyHint.setText(R.string.contacts_hint_empty);
                  emptyHint.setVisibility(View.VISIBLE);
               } else
                  emptyHint.setVisibility(View.GONE);

               countSections();
               refreshList();

               groupTabIcon.setBackgroundResource(R.drawable.menu_button_current_bg_purple);
               recentTabIcon.setBackgroundResource(R.drawable.menu_button_recent_bg);
               allTabIcon.setBackgroundResource(R.drawable.menu_button_all_bg);
            }
            break;
         case R.id.btn_cancel:
            // Cancel returns an Intent with no "address" extra, so the caller gets no selection.
            Intent intent = new Intent();
            setResult(OPTION_RESULT, intent);

            finish();
            break;
         case R.id.btn_confirm:
            // The result is set before finish so the caller receives the chosen addresses.
            submitResult();
            
            finish();
            break;
      }
   }

   @Override
   public void onItemClick(AdapterView parent, View view, int position, long id) {
      ListItemViewHolder holder = (ListItemViewHolder) view.getTag();
      // On the recent tab, only rows whose holder position is 1 can be toggled; on the other tabs
      // every row toggles. The adapter is then notified so its checkboxes redraw.
      if (filterMode != DATA_TYPE_RECENT || holder.position == 1) {
         if (!selectedAddresses.contains(holder.address)) {
            selectedAddresses.add(holder.address);
         } else
            selectedAddresses.remove(holder.address);
         contactAdapter.notifyDataSetChanged();
      }
   }

   @Override
   protected Dialog onCreateDialog(int id) {
      Dialog dialog = null;

      if (id == LOADING_DIALOG) {
         // Falls back to an empty message if the string lookup throws.
         String message = "";
         try {
            message = getString(R.string.contacts_loading);
         } catch (Exception e) {
         }
         progressDialog = new ProgressDialog(this);
         progressDialog.setMessage(message);
         progressDialog.setIndeterminate(false);
         // Not cancelable, so the user waits until dismissLoadingDialog closes it after the load.
         progressDialog.setCancelable(false);
         progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

         dialog = progressDialog;
      }

      return dialog;
   }

   @Override
   public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

      int id = buttonView.getId();
      switch (id) {
         case R.id.selected_check_box:
            // The checkbox tag carries the row's address; an empty tag changes nothing, but the
            // count update is still posted.
            String address = (String) buttonView.getTag();
            if (!TextUtils.isEmpty(address)) {
               if (isChecked) {
                  selectedAddresses.add(address);
               } else
                  selectedAddresses.remove(address);
            }

            // Posted to run after this callback returns; updateCount runs the same updater at once
            // instead.
            uiHandler.post(new AddContactsCountUpdater(this));
            break;
      }
   }
   
   @Override
   public void onBackPressed() {
      // Back leaves the screen with the same result as confirm, so ticked addresses are kept.
      submitResult();
      
      super.onBackPressed();
   }

   /**
    * Tallies how many contacts of the shown list fall into each of the 29 sections, keyed on the
    * first letter of the contact's first pinyin entry. For example, pinyin "^zhang" skips the
    * caret, takes 'z', and lands in 'Z' - 'A' + 2 = 27; "li" lands in 13; an empty or non-letter
    * start counts in slot 1. Each contact must have at least one pinyin entry.
    */
   final void countSections() {
      ArrayList contacts = allContacts;
      switch (filterMode) {
         case DATA_TYPE_PHONE_CONTACT:
            contacts = allContacts;
            break;
         case DATA_TYPE_FAVOURITE:
            contacts = groupContacts;
            break;
         case DATA_TYPE_RECENT:
            contacts = recentContacts;
            break;
      }

      int[] counters = sectionCounts;
      for (int i = 0, size = counters.length; i < size; ++i)
         counters[i] = 0;
      
      ContactItem contact;
      int size = contacts.size();
      for (int i = 0; i < size; ++i) {
         contact = (ContactItem) contacts.get(i);
         // Starred contacts count only on the all tab, and position 0 counts only on the recent
         // tab; elsewhere these contacts are sorted by letter.
         if (filterMode == DATA_TYPE_PHONE_CONTACT && contact.starred) {
            ++sectionCounts[0];
         } else if (filterMode == DATA_TYPE_RECENT && contact.position == 0) {
            ++sectionCounts[sectionCounts.length - 1];
         } else {
            PinyinKey key = (PinyinKey) contact.entries.get(0);
            final String pinyin = key.pinyin;

            char first = ' ';
            if (pinyin.length() != 0) {
               first = pinyin.charAt(0);
               if (first == '^')
                  first = pinyin.charAt(1);
               if (first >= 'A' && first <= 'Z' || first >= 'a' && first <= 'z') {
                  // do nothing
               } else
                  first = ' ';
            }

            if (first == ' ')
               ++sectionCounts[1];
            else
               ++sectionCounts[Character.toUpperCase(first) - 'A' + 2];
         }
      }
   }

   final void refreshList() {
      String[] sections = sectionLabels;
      int[] counts = sectionCounts;

      if (counts == null || counts.length == 0)
         sectionIndexer = null;
      else
         sectionIndexer = new ArraySectionIndexer(sections, counts);

      // Notifications are off while the adapter is refilled; the single notifyDataSetChanged at
      // the end redraws the list once.
      contactAdapter.setNotifyOnChange(false);
      contactAdapter.clear();
      ArrayList contacts = allContacts;
      switch (filterMode) {
         case DATA_TYPE_PHONE_CONTACT:
            contacts = allContacts;
            break;
         case DATA_TYPE_FAVOURITE:
            contacts = groupContacts;
            break;
         case DATA_TYPE_RECENT:
            contacts = recentContacts;
            break;
      }

      int i = 0, size = contacts.size();
      while (i < size)
         contactAdapter.add((ContactItem) contacts.get(i++));

      contactList.setAdapter(contactAdapter);
      contactAdapter.notifyDataSetChanged();
   }

   /**
    * Takes the freshly loaded lists of the data source and closes the loading dialog.
    */
   static void reloadContacts(NewMessageAddContactsActivity activity) {
      activity.allContacts = activity.dataSource.getPhoneContacts();
      activity.groupContacts = activity.dataSource.getFavourites();
      activity.recentContacts = activity.dataSource.getOthers();
      // Done after the lists are replaced, and guarded by the loading flag, so a repeated
      // completion does nothing more.
      dismissLoadingDialog(activity);
   }

   /**
    * Orders the buddies by presence and counts the section rows of the shown tab.
    */
   final void sortContacts() {
      // Presence must be refreshed first, because on the recent tab countSections reads each
      // contact's position.
      sortRecent();
      countSections();
   }

   final void updateCount() {
      new AddContactsCountUpdater(this).run();
   }

   static void dismissLoadingDialog(NewMessageAddContactsActivity activity) {
      // Only the first call after showDialog dismisses. The IllegalArgumentException that
      // dismissDialog throws when the dialog was never created is swallowed.
      if (activity.loading) {
         activity.loading = false;
         try {
            activity.dismissDialog(LOADING_DIALOG);
         } catch (IllegalArgumentException e) {
         }
      }
   }

   /**
    * Joins the selected addresses with ";". HashSet order is unspecified, so {"a","b"} may give
    * "a;b" or "b;a". An empty selection yields an empty string in the extra.
    */
   private void submitResult() {
      ArrayList addresses = new ArrayList();
      Iterator it = selectedAddresses.iterator();
      while (it.hasNext()) {
         addresses.add((String) it.next());
      }
      
      String result = TextUtils.join(";", addresses.toArray());

      Intent intent = new Intent();
      intent.putExtra("address", result);

      setResult(OPTION_RESULT, intent);
   }

   @Override
   public final void onComplete() {
      // The recent list is always re-sorted, but it is redrawn only when that tab is shown, and
      // that redraw is posted to uiHandler.
      sortRecent();
      if (filterMode == DATA_TYPE_RECENT) {
         uiHandler.post(new AddContactsAdapterRefresher(this));
      }
   }

   /**
    * Overwrites each recent contact's position with its current presence from the chat manager,
    * then sorts with ContactComparator, so position means presence from here on.
    */
   final void sortRecent() {
      IChatManager chatMan = IChatManager.getInstance();

      ContactItem c;
      int size = recentContacts.size();
      for (int i = 0; i < size; ++i) {
         c = (ContactItem) recentContacts.get(i);
         c.position = chatMan.getPresence(c.getNumber());
      }

      Collections.sort(recentContacts, recentComparator);
   }
   
   private Comparator recentComparator = new ContactComparator(this);
}
