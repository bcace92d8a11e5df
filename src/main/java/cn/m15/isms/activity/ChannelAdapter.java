package cn.m15.isms.activity;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.obvira.data.Channel;
import cn.m15.isms.util.NumberUtils;
import cn.m15.isms.util.PlusManager;

/**
 * Lists channels with an icon, a formatted address and a label made of channel name plus shortened
 * address.
 */
final class ChannelAdapter extends ArrayAdapter
{
  private TextView nameView, addressView;
  private ImageView iconView;
  private ComposeTitle title;

  public ChannelAdapter(ComposeTitle paramComposeTitle, Context paramContext)
  {
    super(paramContext, 2130903048);
    title = paramComposeTitle;
  }

  public View getView(int paramInt, View paramView, ViewGroup paramViewGroup)
  {
     Channel localChannel = (Channel)getItem(paramInt);
     // Inflates only when no view is recycled; the child views are looked up again on every call.
     if (paramView == null)
    {
      paramView = title.inflater.inflate(2130903048, paramViewGroup, false);
    }
    nameView = ((TextView)paramView.findViewById(2131361822));
    iconView = ((ImageView)paramView.findViewById(2131361819));
      addressView = ((TextView)paramView.findViewById(2131361820));
    // If the icon lookup fails, the error is logged and the row still shows its text.
    try
    {
        iconView.setImageResource(PlusManager.getIconResId(localChannel.plusType));
    } catch (Exception e) {
        e.printStackTrace();
    }
    addressView.setText(ComposeTitle.getPlusTypeLabel(localChannel.address, localChannel.plusType));
    // plusType must be a valid index into CHANNEL_NAMES. The name is followed by two spaces and
    // the address after stripSipUri and ellipsize.
    nameView.setText(new StringBuilder(String.valueOf(Channel.CHANNEL_NAMES[localChannel.plusType])).append("  ").append(NumberUtils.ellipsize(NumberUtils.stripSipUri(localChannel.address))).toString());
    return paramView;
  }
}
