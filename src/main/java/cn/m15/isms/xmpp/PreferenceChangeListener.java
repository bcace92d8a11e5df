/*
 * Copies the three chat preferences into IChatManager's static switches whenever one of them
 * changes. Only a send_ichat change also acts, connecting or disconnecting the owning manager.
 */
package cn.m15.isms.xmpp;

import android.content.SharedPreferences;

/**
 * Keeps the chat switches in step with the settings; turning send_ichat on connects, turning it
 * off disconnects.
 */
final class PreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
    private IChatManager owner;

    PreferenceChangeListener(IChatManager manager) {
        this.owner = manager;
    }

    public final void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if ("send_ichat".equals(key)) {
            // A missing send_ichat preference counts as on.
            IChatManager.sendIchat = prefs.getBoolean("send_ichat", true);
            if (IChatManager.sendIchat) {
                this.owner.connect(null, true);
            } else {
                this.owner.disconnect();
            }
        } else if ("ichat_intelligent_connect".equals(key)) {
            // intelligentConnect is on when the stored string is "0", which is also the default,
            // so a missing preference turns it on.
            IChatManager.intelligentConnect = "0".equals(prefs.getString("ichat_intelligent_connect", "0"));
        } else if ("resend_ichat_message".equals(key)) {
            IChatManager.resendMessages = prefs.getBoolean("resend_ichat_message", false);
        }
    }
}
