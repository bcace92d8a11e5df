/*
 * Renders the channel choices of one popup message in a dropdown. Each row shows the channel
 * type's icon from PlusManager, a label built by PopActivity, and the channel name followed by the
 * shortened address.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.isms.R;
import cn.obvira.data.Channel;
import cn.m15.isms.util.NumberUtils;
import cn.m15.isms.util.PlusManager;

/**
 * Rows come from message.channels, not from the adapter's own list, so every position the adapter
 * reports must exist in message.channels.
 */
final class PopChannelAdapter extends ArrayAdapter {
    private PopActivity activity;
    private PopItem message;

    public PopChannelAdapter(PopActivity activity, Context context, PopItem item) {
        super(context, R.layout.compose_contact_dropdown_item);
        this.activity = activity;
        this.message = item;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        Channel channel = (Channel) this.message.channels.get(position);
        // Recycled rows are reused, and every view field is set again below, so no text or icon
        // from a previous channel remains.
        if (view == null) {
            view = this.activity.inflater.inflate(R.layout.compose_contact_dropdown_item, parent, false);
        }
        TextView tvTitle = (TextView) view.findViewById(R.id.name);
        ImageView ivChannelIcon = (ImageView) view.findViewById(R.id.ivChannelIcon);
        TextView tvAddress = (TextView) view.findViewById(R.id.tvAddress);

        // plusType selects the icon here and indexes CHANNEL_NAMES below, so it must be a valid
        // index into that array or getView throws.
        ivChannelIcon.setImageResource(PlusManager.getIconResId(channel.plusType));
        tvAddress.setText(PopActivity.getChannelLabel(this.activity, channel.address, channel.plusType));
        // The address goes through NumberUtils.stripSipUri and then ellipsize, and two spaces
        // separate it from the channel name.
        tvTitle.setText(Channel.CHANNEL_NAMES[channel.plusType] + "  " + NumberUtils.ellipsize(NumberUtils.stripSipUri(channel.address)));
        return view;
    }
}
