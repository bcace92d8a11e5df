/*
 * Grid adapter that shows one smiley image per entry of SmileyParser.SMILEY_TEXTS. Each time a
 * cell is bound, it decodes the bitmap from the SMILEY_RES_IDS entry at the same position. The
 * position serves as both the item and the id.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import cn.m15.isms.util.SmileyParser;

final class ImageGridAdapter extends BaseAdapter {
    private Context context;
    private ComposeMessageActivity activity;

    public ImageGridAdapter(ComposeMessageActivity activity, Context context) {
        this.activity = activity;
        this.context = context;
    }

    @Override
    public final int getCount() {
        return SmileyParser.SMILEY_TEXTS.length;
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
    public final View getView(int position, View convertView, ViewGroup parent) {
        ImageView imageView;
        // A supplied view is reused as an ImageView; a new one is created only when none is given.
        if(convertView == null) {
            imageView = new ImageView(context);
        }else {
           imageView = (ImageView)convertView;
        }
        
        // Decoding runs on every bind with no caching. A failed decode, or a position past the end
        // of SMILEY_RES_IDS, is printed, and the view keeps whatever image it already had.
        try {
            imageView.setImageBitmap(BitmapFactory.decodeResource(activity.getResources(), SmileyParser.SMILEY_RES_IDS[position]));
        }catch(Exception e) {
           e.printStackTrace();
        }
        return imageView;
    }
}
