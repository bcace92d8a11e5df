/*
 * Keeps the list of plus message types, each with a type number, name, and send and mood-update
 * intent actions. init creates a single instance on its first call, but it starts a new
 * PlusLoadTask thread on every call; that thread fills the list from PlusTypeContract and reads
 * the user id. getSendAction searches that list and reloads it on the caller's thread when it is
 * empty. The icon methods map type numbers to drawables without using the list.
 */
package cn.m15.isms.util;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.Log;

import cn.m15.isms.R;
import cn.m15.isms.provider.PlusTypeContract;
import cn.m15.isms.provider.ProviderHelper;

import java.util.ArrayList;

/**
 * 飞信及即信息等第三方信息系统管理类.
 */
public final class PlusManager {
    /**
     * Stays "0" until PlusLoadTask finds a settings row.
     */
    public static String myUserId = "0";
    static boolean userIdLoaded = false;

    static PlusManager instance = null;
    Context context = null;

    private ArrayList plusInfos = null;
    private static final String[] PROJECTION = new String[] {
        "_id",
        "plus_type",
        "plus_name",
        "intent_send_message",
        "intent_send_mood_update"
    };

    private static String[] TYPE_NAMES = new String[] { "SMS", "MMS", "iChat", "fetion" };

    public static void init(Context context) {
        // Only the first context is kept; later calls keep that context but still trigger a
        // background reload.
        if (instance == null) {
            instance = new PlusManager(context);
        }

        new Thread(new PlusLoadTask()).start();
    }

    public static PlusManager getInstance() {
        return instance;
    }

    /**
     * 取指定plus type所对应的发送消息Intent action.
     *
     * @param type
     * @return type对应的发送消息Intent action, 没有则为null
     */
    public final synchronized String getSendAction(int type) {
        String action = null;
        int size = plusInfos.size();
        // The list can be empty if the background load has not finished or reload got no cursor.
        // With a successful reload, type 3 maps to "cn.m15.isms.ICHAT_SEND"; an unmatched type
        // returns null.
        if (size == 0) {
            reload();
            size = plusInfos.size();
        }

        for (int i = 0; i < size; i++) {
            PlusInfo info = (PlusInfo) plusInfos.get(i);
            if (info.type == type) {
                action = info.intentSend;
                break;
            }
        }

        return action;
    }

    public final Drawable getIcon(int type) {
        Resources res = context.getResources();
        Drawable icon = null;
        // Types 1 and 2 share one icon, 3 has its own, and every other value, including 0 or
        // negatives, falls to the fetion icon.
        if (type == 1 || type == 2) {
            icon = res.getDrawable(R.drawable.sms_type);
        } else if (type == 3) {
            icon = res.getDrawable(R.drawable.ichat_type);
        } else {
            icon = res.getDrawable(R.drawable.fetion_type);
        }
        return icon;
    }

    /**
     * 取指定plus type所对应的图标资源ID.
     *
     * @param type
     * @return type对应的图标资源ID
     */
    public static int getIconResId(int type) {
        // Same type mapping as getIcon, but it returns resource ids for a different set of
        // drawables and needs no instance.
        int iconId = R.drawable.fetion;
        if (type == 1 || type == 2) {
            iconId = R.drawable.sms;
        } else if (type == 3) {
            iconId = R.drawable.iliao;
        }
        return iconId;
    }

    private PlusManager(Context context) {
        this.context = context;
        plusInfos = new ArrayList();
    }

    /**
     * Called from PlusLoadTask and from synchronized getSendAction. Locking on
     * PlusManager.instance uses the same monitor as the synchronized methods, so clearing and
     * refilling cannot interleave with a lookup. A null cursor leaves the old list unchanged.
     */
    final void reload() {
        Cursor cursor = ProviderHelper.query(this.context, this.context.getContentResolver(),
                PlusTypeContract.CONTENT_URI, PROJECTION, null, null, null);

        if (cursor == null) {
            Log.w("PlusManager", "Empty plus data");
            return;
        }
        try {
            synchronized (PlusManager.instance) {
                this.plusInfos.clear();

                // A built-in type 3 entry is always added first, so getSendAction finds it before
                // any provider row that also has type 3.
                PlusInfo info = new PlusInfo();
                info.type = 3;
                info.name = TYPE_NAMES[3];
                info.intentSend = "cn.m15.isms.ICHAT_SEND";
                info.intentUpdateMood = "cn.m15.isms.UPDATE_MOOD";
                this.plusInfos.add(info);

                // Reads columns 1–4 in PROJECTION order; _id in column 0 is not used.
                while (cursor.moveToNext()) {
                    PlusInfo plusInfo = new PlusInfo();
                    plusInfo.type = cursor.getInt(1);
                    plusInfo.name = cursor.getString(2);
                    plusInfo.intentSend = cursor.getString(3);
                    plusInfo.intentUpdateMood = cursor.getString(4);
                    this.plusInfos.add(plusInfo);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
