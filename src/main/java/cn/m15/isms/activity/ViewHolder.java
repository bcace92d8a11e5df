/*
 * Plain holder of a row's icon and three TextViews, alongside the contact, display name, number
 * and date text for that row.
 */
package cn.m15.isms.activity;

import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.isms.contact.ContactItem;

final class ViewHolder {
    ImageView icon;
    String displayName;
    String dateText;
    ContactItem contact;
    TextView titleView;
    TextView subtitleView;
    TextView dateView;
    String number;
    
    ViewHolder(){
        
    }
    
}
