/*
 * Builds the attachment choices handed to ComposeMessageAdapter, each an IndexedValueEntry of
 * label, icon resource and index. The choices depend on whether external storage reports the
 * "mounted" state. Without it, the menu holds only the position entry and one index-9 entry. With
 * it, image (0), camera (1) and voice (5) entries and an index-9 entry follow the position entry.
 */
package cn.m15.isms.activity;

import android.content.Context;
import android.os.Environment;

import cn.m15.isms.R;

import java.util.ArrayList;
import java.util.List;

public final class AttachmentMenu extends ComposeMessageAdapter {

    public AttachmentMenu(Context context) {
        super(context, createItems(context));
    }

    /**
     * Returns either two or five entries, and the position entry with index 7 always comes first;
     * the capacity of 7 is only a starting size.
     */
    private static List createItems(Context context) {
        List items = new ArrayList(7);
        addItem(items, context.getString(R.string.position), R.drawable.plugin_button_location, 7);
        boolean mounted;
        if(Environment.getExternalStorageState().equals("mounted")) {
            mounted = true;
        }else {
            mounted = false;
        }
        if(!mounted) {
            addItem(items, context.getString(R.string.visiting_card), R.drawable.plugin_button_vcard, 9);
            
        }else {
            addItem(items, context.getString(R.string.chat_photo), R.drawable.plugin_button_image, 0);
            addItem(items, context.getString(R.string.cammera), R.drawable.plugin_button_camera, 1);
            addItem(items, context.getString(R.string.voice), R.drawable.plugin_button_voice, 5);
            // Both branches add index 9 with the same icon; only the label depends on
            // ComposeMessageActivity.moragameInstalled.
            if(ComposeMessageActivity.moragameInstalled) {
                addItem(items, context.getString(R.string.more_funny), R.drawable.plugin_button_vcard, 9);
            }else {
                addItem(items, context.getString(R.string.games), R.drawable.plugin_button_vcard, 9);                
            }
        }
        return items;
    }

    private static void addItem(List list, String text, int imgId, int index) {
        list.add(new IndexedValueEntry(text, imgId, index));
    }
}
