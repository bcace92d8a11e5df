/*
 * Handles the results of an update check. Message 14 with a URL and version stores the version and
 * download URL and shows the update notice. Message 16 sets upToDate from arg1 and, when
 * updater.checking is false, forwards message 1 or 2 to the updater's handler. Any other message
 * clears upToDate.
 */
package cn.m15.isms.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.regex.PatternSyntaxException;

final class UpdateHandler extends Handler {

	private UpdateNotifier updater;
	UpdateHandler(UpdateNotifier updater) {
		this.updater = updater;
	}
	
	@Override
	public void handleMessage(Message msg) {
		// Every message first writes show_notification as false, before the switch.
		final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(updater.context).edit();
		editor.putBoolean(
				"show_notification", false).commit();
		switch (msg.what) {
		case 14:
			// 有新版本,需要更新
			UpdateNotifier.upToDate = false;
			Bundle data = msg.getData();
			String url = data.getString("updateurl");
			String versionNumber = data.getString("version");
			String updateLog = data.getString("update_log");
			// Without both a URL and a version the message is dropped, though upToDate has already
			// been set to false.
			if (TextUtils.isEmpty(url) || TextUtils.isEmpty(versionNumber)) {
				return;
			}
			if (!TextUtils.isEmpty(updateLog)) {
				try {
					// Carriage returns are stripped from the log, leaving only newline breaks.
					updateLog = updateLog.replaceAll("\\r", "");
				} catch (PatternSyntaxException e) {
				}
			}
			editor.putString("version", versionNumber).commit();
			UpdateNotifier.downloadUrl = url;
			updater.showUpdateNotice(updateLog);
			break;
		case 16:
			if (msg.arg1 == -1) {
				UpdateNotifier.upToDate = true;
				if (!updater.checking) {
					if (updater.handler != null) {
						Message message = new Message();
						message.what = 1;
						updater.handler.sendMessage(message);
					}
				}
			} else {
				UpdateNotifier.upToDate = false;
				if (!updater.checking) {
					if (updater.handler != null) {
						Message message = new Message();
						message.what = 2;
						// arg1 from message 16 is copied onto message 2.
						message.arg1 = msg.arg1;
						updater.handler.sendMessage(message);
					}
				}
				editor.putBoolean(
						"show_notification", false).commit();
			}
			break;
		default:
			UpdateNotifier.upToDate = false;
			break;
		}
	}
}
