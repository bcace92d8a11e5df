/*
 * List adapter that shows one recommend_item row for each string id in textIds, inflated through
 * the owner's inflater with its name text set from that id.
 */
package cn.m15.isms.preference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.m15.isms.R;

final class MainMenuAdapter
  extends BaseAdapter
{
  private MainPreference owner;
  private int[] textIds = {R.string.recommend_uc, R.string.recommend_ibohao};

  public MainMenuAdapter(MainPreference owner)
  {
    this.owner = owner;
  }

  @Override
  public final int getCount()
  {
    return this.textIds.length;
  }

  @Override
  public final Object getItem(int position)
  {
    // The item is the position itself, not the string id it shows.
    return Integer.valueOf(position);
  }

  @Override
  public final long getItemId(int position)
  {
    return position;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent)
  {
    // convertView is ignored, so every call inflates a new row view.
    View itemView = this.owner.inflater.inflate(R.layout.recommend_item, parent, false);
    ((TextView)itemView.findViewById(R.id.recommend_name)).setText(this.textIds[position]);
    return itemView;
  }
}
