/*
 * Holds one list row's position, address and child views so they can be reached without repeated
 * lookups.
 */
package cn.m15.isms.activity;

import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

final class ListItemViewHolder
{
  int position;
    String address;
  ImageView photoView;
  TextView nameView;
  TextView snippetView;
  TextView timeView;
  ImageView statusIcon;
  CheckBox checkBox;
  ListItemViewHolder()
  {
  }
}
