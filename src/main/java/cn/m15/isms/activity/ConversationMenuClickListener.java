/*
 * Dispatches taps on the conversation screen's menu grid by the icon resource at the tapped
 * position. It starts settings, search, login, the store, sharing, help or exit, and it drives
 * batch work: entering selection mode, selecting all rows, clearing, marking read and deleting the
 * selected threads. Most branches also refresh the sync button.
 */
package cn.m15.isms.activity;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;

import cn.m15.isms.R;
import cn.m15.isms.account.SessionManager;
import cn.obvira.data.Conversation;
import cn.m15.isms.preference.IchatPreference;
import cn.m15.isms.preference.MainPreference;

final class ConversationMenuClickListener
 implements AdapterView.OnItemClickListener {
	private ConversationActivity activity;
	
	ConversationMenuClickListener(ConversationActivity activity) {
		this.activity = activity;
	}
	
    public void onItemClick(AdapterView parent, View view, int position,
            long id) {
        // menu entries are identified by their icon resource
        switch (ConversationActivity.menuIcons[position]) {
        case R.drawable.sm_selector_preference_large:
        	Intent mainSettings = new Intent(activity, MainPreference.class);
        	// Started for a result with request code 1, the same code the login branch uses.
        	activity.startActivityForResult(mainSettings, 1);
        	activity.updateSyncButton();
        	break;
        case R.drawable.sm_selector_search_large:
        	activity.onSearchRequested();
        	activity.updateSyncButton();
        	break;
        case R.drawable.menu_login:
        	// The login screen opens only while no session is logged in; otherwise the tap just
        	// refreshes the sync button.
        	if (!SessionManager.getInstance().isLoggedIn()){
            	Intent intent = new Intent(activity, LoginActivity.class);
            	activity.startActivityForResult(intent, 1);
        	}
        	activity.updateSyncButton();
        	break;
        case R.drawable.menu_ichat:
        	// The ichat settings open only for a logged-in session; otherwise the tap does
        	// nothing.
        	if(SessionManager.getInstance().isLoggedIn()){
        		Intent intent = new Intent(activity, IchatPreference.class);
        		activity.startActivity(intent);
        	}
        	break;
        case R.drawable.menu_plus:
        	Intent storeIntent = new Intent(activity, PlusStoreListActivity.class);
        	activity.startActivity(storeIntent);
        	activity.updateSyncButton();
        	break;
        case R.drawable.menu_share:
        	Intent shareIntent = new Intent(Intent.ACTION_SEND);
        	shareIntent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.isms_share));
        	shareIntent.setType("text/plain");
        	activity.startActivity(shareIntent);
        	activity.updateSyncButton();
        	break;
        case R.drawable.sm_selector_select_large:
        	// The flag is turned on before the redraw and reload, and any earlier selection is
        	// then emptied.
        	ConversationActivity.selectionMode = true;
    		activity.adapter.notifyDataSetChanged();
    		activity.updateSyncButton();
    		activity.reloadConversations();
    		activity.selectedThreadIds.clear();
        	break;
        case R.drawable.menu_batch_cancel:
        	activity.selectedThreadIds.clear();
    		activity.adapter.notifyDataSetChanged();
        	break;
        case R.drawable.menu_batch_all:
    		// Walks every row of the adapter and adds column 0 of each row's cursor as a thread
    		// id, skipping ids already present, but only while selection mode is on.
    		for (int i=0; i<activity.adapter.getCount(); i++) {
    			Cursor cursor = (Cursor) activity.adapter.getItem(i);
    			Conversation.from(activity, cursor);
    			if (ConversationActivity.selectionMode) {
    				if (!activity.selectedThreadIds
    						.contains(cursor.getLong(0))) {
    					activity.selectedThreadIds
    							.add(cursor.getLong(0));
    				}
    			}
    		}
    		activity.adapter.notifyDataSetChanged();
        	break;
        case R.drawable.menu_all_read:
        	// Marks the threads in the selected set as read; selection mode stays on.
        	Conversation.markAllMessagesAsRead(activity, activity.selectedThreadIds);
    		activity.updateSyncButton();
        	break;
        case R.drawable.menu_batch_delete:
        	// -2 is passed both as the listener's thread id and to the confirm dialog; the dialog
        	// is shown before selection mode is turned off.
        	ConversationActivity.showDeleteConfirm(
        			new DeleteThreadsClickListener(-2L, activity.queryHandler, activity),
        			-2, activity);
        	ConversationActivity.selectionMode = false;
        	activity.adapter.notifyDataSetChanged();
        	activity.updateSyncButton();
        	break;
        case R.drawable.sm_selector_help_large:
        	activity.startActivity(new Intent(activity, HelpWebViewActivity.class));
        	break;
        case R.drawable.sm_selector_exit_large:
        	activity.finish();
        	break;
        }
    }
}
