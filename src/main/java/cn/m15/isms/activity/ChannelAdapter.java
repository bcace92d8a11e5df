/*
 * List adapter that shows each channel as a row with an icon chosen by its plus type, a label
 * built from address and type, and a name line. Rows are inflated through the compose title's
 * inflater unless a recycled view is passed in.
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

final class ChannelAdapter extends ArrayAdapter
{
  /**
   * These view fields are reassigned on every getView call, so they only ever point at the row
   * bound most recently.
   */
  private TextView nameView, descriptionView;
  private ImageView iconView;
  private ComposeTitle title;

  public ChannelAdapter(ComposeTitle composeTitle, Context context)
  {
    super(context, R.layout.compose_edit_plugins_list_item);
    title = composeTitle;
  }

  public View getView(int position, View convertView, ViewGroup parent)
  {
     Channel channel = (Channel)getItem(position);
     if (convertView == null)
    {
      convertView = title.inflater.inflate(R.layout.compose_edit_plugins_list_item, parent, false);
    }
    nameView = ((TextView)convertView.findViewById(R.id.compose_edit_plugins_name));
    iconView = ((ImageView)convertView.findViewById(R.id.compose_edit_plugins_icon));
      descriptionView = ((TextView)convertView.findViewById(R.id.compose_edit_plugins_descript));
    try
    {
        // A failed icon lookup is only logged; the row still gets its label and name.
        iconView.setImageResource(PlusManager.getIconResId(channel.plusType));
    } catch (Exception e) {
        e.printStackTrace();
    }
    descriptionView.setText(ComposeTitle.getPlusTypeLabel(channel.address, channel.plusType));
    // CHANNEL_NAMES is indexed by plusType, so the type must be a valid index; the address goes
    // through stripSipUri and then ellipsize before being joined after two spaces.
    nameView.setText(new StringBuilder(String.valueOf(Channel.CHANNEL_NAMES[channel.plusType])).append("  ").append(NumberUtils.ellipsize(NumberUtils.stripSipUri(channel.address))).toString());
    return convertView;
  }
}
