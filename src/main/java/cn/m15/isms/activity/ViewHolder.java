package cn.m15.isms.activity;

import android.widget.ImageView;
import android.widget.TextView;

import cn.m15.isms.contact.Contact2;

/**
 * Per-row holder for a contact's views and display values.
 */
final class ViewHolder {
    ImageView icon;
    String displayName;
    String dateText;
    Contact2 contact;
    TextView titleView;
    TextView subtitleView;
    TextView dateView;
    String number;
    
    ViewHolder(){
        
    }
    
}
