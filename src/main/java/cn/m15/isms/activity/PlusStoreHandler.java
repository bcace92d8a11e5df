/*
 * Runs on the plus store list screen's handler and reacts to three message codes. Code 17 reports
 * a failed load as a toast. Code 18 parses the JSON store listing from the message bundle into
 * PlusStoreItem rows, records icon and download URLs on the activity, starts a background icon
 * load, and then calls startRefresh. Code 19, sent by PlusStoreIconLoader and
 * PlusStoreListRefreshTask, redraws the list and refreshes download state.
 */
package cn.m15.isms.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.m15.isms.IsmsApp;
import cn.m15.isms.R;
import cn.m15.isms.account.ErrorMessages;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PlusStoreHandler extends Handler {
    private PlusStoreListActivity activity;

    PlusStoreHandler(PlusStoreListActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message message) {
        String storeData;
        JSONArray storeList;
        int length;
        super.handleMessage(message);
        switch (message.what) {
            case 17:
                // arg1 carries the error code that ErrorMessages maps to a string resource id. The
                // toast is built on the application instance, not the activity.
                Toast.makeText(IsmsApp.getInstance(), ErrorMessages.getErrorMessageId(message.arg1), Toast.LENGTH_LONG).show();
                this.activity.adapter.getContext().getResources().getText(R.string.plus_list_fail);
                return;
            case 18:
                Bundle data = message.getData();
                storeData = data.getString("plusStoreData");
                // An empty or missing payload ends handling with no toast, no icon load and no
                // refresh.
                if (!TextUtils.isEmpty(storeData)) {
                    try {
                        // The expected shape is an array whose first object holds
                        // plus_store_query_list, as in [{"plus_store_query_list":[{...},{...}]}].
                        // Any other shape throws JSONException and is dropped at the catch.
                        storeList = new JSONArray(storeData).getJSONObject(0).getJSONArray("plus_store_query_list");
                        length = storeList.length();
                        for (int i = 0; i < length; i++) {
                            // Every key is required: a missing one throws JSONException, which
                            // ends parsing with earlier items already in the adapter and
                            // startRefresh never called.
                            JSONObject storeJson = storeList.getJSONObject(i);
                            PlusStoreItem storeItem = new PlusStoreItem(this.activity);
                            storeItem.name = storeJson.getString("name");
                            storeItem.author = storeJson.getString("author");
                            storeItem.authorUrl = storeJson.getString("author_url");
                            storeItem.iconUrl = storeJson.getString("icon_url");
                            storeItem.description = storeJson.getString("description");
                            storeItem.preview1Url = storeJson.getString("preview1_url");
                            storeItem.preview2Url = storeJson.getString("preview2_url");
                            storeItem.description = storeJson.getString("description");
                            storeItem.packageName = storeJson.getString("package_name");
                            storeItem.version = storeJson.getString("version");
                            storeItem.downloadUrl = storeJson.getString("download_url");
                            // Nothing here clears iconUrls, so a later payload appends after
                            // earlier URLs. downloadUrls is keyed by package name, so a repeated
                            // package keeps the last download URL.
                            this.activity.iconUrls.add(storeItem.iconUrl);
                            this.activity.downloadUrls.put(storeItem.packageName, storeItem.downloadUrl);
                            storeItem.type = 1;
                            this.activity.adapter.add(storeItem);
                        }
                        // The loader thread reads this same iconUrls list and posts code 19 once
                        // every icon has been fetched.
                        new Thread(new PlusStoreIconLoader(this.activity, this.activity.iconUrls), "").start();
                        // The count includes rows from earlier messages, so the empty toast
                        // appears only when the adapter holds nothing at all.
                        if (this.activity.adapter.getCount() == 0) {
                            Resources resources = this.activity.adapter.getContext().getResources();
                            Toast.makeText(this.activity.adapter.getContext(), resources.getText(R.string.plus_list_empty), Toast.LENGTH_SHORT).show();
                        } else {
                            this.activity.adapter.notifyDataSetChanged();
                        }
                        this.activity.startRefresh();
                        return;
                    } catch (JSONException e) {
                        return;
                    }
                } else {
                    return;
                }
            case 19:
                // This can run many times, once after icons load and again on every refresh-timer
                // tick.
                this.activity.adapter.notifyDataSetChanged();
                PlusStoreListActivity.refreshDownloadState(this.activity);
                return;
            default:
                return;
        }
    }
}
