/*
 * Backs the compose screen's attachment menu grid, building each cell from the activity's parallel
 * menuIcons and menuLabels arrays. A click switches on the icon resource of the tapped cell to run
 * the matching compose action. The constructor registers the adapter as the grid's click listener,
 * so attachMenuGrid must exist before the adapter is built. After every click, including one whose
 * icon matches no case, the attach popup is dismissed.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.obvira.data.ContactList;

final class AttachmentMenuAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
    private ComposeMessageActivity activity;
    private Context context;
    private LayoutInflater inflater;

    public AttachmentMenuAdapter(ComposeMessageActivity activity, Context context) {
        this.activity = activity;
        activity.attachMenuGrid.setOnItemClickListener(this);
        this.context = context;
        // Asks for the service by its literal name, which gives the LayoutInflater that getView
        // uses.
        inflater = (LayoutInflater) context.getSystemService("layout_inflater");
    }

    public final int getCount() {
        // The count follows menuIcons, so menuLabels must be at least as long or getView fails for
        // the extra positions.
        return ComposeMessageActivity.menuIcons.length;
    }

    public final Object getItem(int position) {
        return Integer.valueOf(position);
    }

    public final long getItemId(int position) {
        return (long) position;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated on every call, and convertView is not reused.
        View inflate = inflater.inflate(R.layout.menu_grid_item, parent, false);
        ((ImageView) inflate.findViewById(R.id.menu_item_icon)).setImageResource(ComposeMessageActivity.menuIcons[position]);
        ((TextView) inflate.findViewById(R.id.menu_item_label)).setText(ComposeMessageActivity.menuLabels[position]);
        return inflate;
    }

    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        ContactList recipientList;
        // The switch is on the icon's resource id, not the position, so each action stays tied to
        // its icon whatever order the arrays have.
        switch (ComposeMessageActivity.menuIcons[position]) {
            case R.drawable.attach_contact:
                ComposeMessageActivity.pickContact(activity);
                break;
            case R.drawable.attach_delete:
                ComposeMessageActivity.confirmDeleteThread(activity, activity.conversation.getThreadId());
                break;
            case R.drawable.menu_contact_avatar:
                recipientList = activity.getRecipientList();
                // The contact is opened only when there is exactly one recipient and that contact
                // is already stored. Otherwise this click only closes the popup.
                if (recipientList.size() == 1 && recipientList.get(0).existsInDatabase()) {
                    Uri uri = recipientList.get(0).getUri();
                    // Any exception from starting the viewer, such as no activity handling the
                    // VIEW intent, is printed and the popup is still dismissed.
                    try {
                        Intent intent = new Intent("android.intent.action.VIEW", uri);
                        // The contact screen is dropped when the task is reset.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
                        activity.startActivity(intent);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
            case R.drawable.menu_compose_insertpic:
                ComposeMessageActivity.onInsertItemSelected(activity, 0);
                break;
            case R.drawable.menu_compose_vol:
                ComposeMessageActivity.showRecordDialog(activity);
                break;
            case R.drawable.icon_contact:
                try {
                    // The result comes back to the activity's onActivityResult with request code
                    // 18.
                    activity.startActivityForResult(activity.pendingContactIntent, 18);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                break;
        }
        ComposeMessageActivity.dismissAttachPopup(activity);
    }
}
