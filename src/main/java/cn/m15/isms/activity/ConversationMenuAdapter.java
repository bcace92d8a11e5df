/*
 * Supplies the conversation screen's menu grid, with one item per entry in
 * ConversationActivity.menuIcons and its label taken from the activity's menuLabels at the same
 * position. Items are identified only by position, which getItem and getItemId both return.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.isms.R;

final class ConversationMenuAdapter extends BaseAdapter {
    private ConversationActivity activity;
    private Context context;
    private LayoutInflater inflater;

    public ConversationMenuAdapter(ConversationActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
        this.inflater = (LayoutInflater) this.context.getSystemService("layout_inflater");
    }

    @Override
    public final int getCount() {
        return ConversationActivity.menuIcons.length;
    }

    @Override
    public final Object getItem(int position) {
        return Integer.valueOf(position);
    }

    @Override
    public final long getItemId(int position) {
        return (long) position;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        // The recycled view is ignored and a new row is inflated on every call, so a row hidden
        // below is never handed back for another position.
        View itemView = this.inflater.inflate(R.layout.menu_item, parent, false);
        ImageView ivIcon = (ImageView) itemView.findViewById(R.id.ivIcon);
        TextView tvLabel = (TextView) itemView.findViewById(R.id.tvLabel);
        // An icon id of 0 marks an empty slot: it still counts toward getCount but is hidden with
        // GONE. For any other icon, menuLabels must hold an entry at the same position.
        if (ConversationActivity.menuIcons[position] != 0) {
            ivIcon.setImageResource(ConversationActivity.menuIcons[position]);
            tvLabel.setText(this.activity.menuLabels[position]);
        } else {
            itemView.setVisibility(View.GONE);
        }
        return itemView;
    }
}
