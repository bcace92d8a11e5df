/*
 * Asks the API server whether a newer client build exists and reports the outcome to a Handler. It
 * posts a one-element JSON array to ApiConfig.apiUrl and reads fields from the first element of
 * the reply array. The finally block then turns the gathered values into one message: what 14 with
 * the download details, or what 16 with a code in arg1. When no network is available it only
 * clears UpdateNotifier.upToDate.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cn.m15.isms.activity.UpdateNotifier;
import cn.m15.isms.util.ApiConfig;
import cn.m15.isms.util.DateUtils;
import cn.m15.isms.util.VersionUtils;

final class CheckVersionTask implements Runnable {
    private final Context context;
    private final Handler handler;

    CheckVersionTask(Context context, Handler handler) {
        this.context = context;
        this.handler = handler;
    }

    @Override
    public final void run() {
        Context context = this.context;
        Handler handler = this.handler;
        // This return comes before the try block, so the finally block does not run and the
        // handler gets no message in this case.
        if (!NetworkUtils.isNetworkAvailable(context)) {
            UpdateNotifier.upToDate = false;
            return;
        }
        // These defaults decide the reply when anything fails: parsed stays false and returnCode
        // stays -1, so the finally block reaches its last branch and reports arg1 -1.
        boolean parsed = false;
        int returnCode = -1;
        String downloadUrl = null;
        String appId = null;
        String version = null;
        String updateLog = null;
        try {
            int requestId = DateUtils.currentTimeSeconds();
            JSONArray array = new JSONArray();
            JSONObject request = new JSONObject();
            request.put("client_useragent", "1058");
            request.put("client_version", VersionUtils.getVersionName(context));
            request.put("app_id", "YOUR_APP_ID");
            request.put("request_id", requestId);
            request.put("action", "sys_checkversion");
            array.put(request);
            // NetworkUtils builds the entity, and its own Content-Type header is copied onto the
            // post.
            HttpEntity entity = NetworkUtils.buildRequestEntity(context, array.toString());
            HttpPost post = new HttpPost(ApiConfig.apiUrl);
            post.addHeader(entity.getContentType());
            post.setEntity(entity);
            HttpResponse response = NetworkUtils.getHttpClient().execute(post);
            String body = EntityUtils.toString(response.getEntity());
            // A non-200 status leaves parsed false, so the body is read but not used.
            if (response.getStatusLine().getStatusCode() != 200) {
                if (Log.isLoggable("UpdateUtils", Log.VERBOSE)) {
                    Log.v("UpdateUtils", "Error logining" + response.getStatusLine());
                }
            } else {
                JSONArray responseArray = new JSONArray(body);
                // An empty reply array still counts as parsed with returnCode -1, so the handler
                // gets what 16 with arg1 -1.
                if (responseArray.length() > 0) {
                    JSONObject result = responseArray.getJSONObject(0);
                    // Each field is optional, and a missing key leaves its null or -1 default.
                    if (result.has("download_url")) {
                        downloadUrl = result.getString("download_url");
                    }
                    if (result.has("app_id")) {
                        appId = result.getString("app_id");
                    }
                    if (result.has("returncode")) {
                        returnCode = result.getInt("returncode");
                    }
                    if (result.has("client_version")) {
                        version = result.getString("client_version");
                    }
                    if (result.has("update_log")) {
                        updateLog = result.getString("update_log");
                    }
                }
                parsed = true;
            }
        } catch (IOException e) {
            if (Log.isLoggable("UpdateUtils", Log.VERBOSE)) {
                Log.e("UpdateUtils", "IOException when logining", e);
            }
        } catch (JSONException e) {
            if (Log.isLoggable("UpdateUtils", Log.VERBOSE)) {
                Log.e("UpdateUtils", "JSONException when logining", e);
            }
        } catch (Exception e) {
            // the failure is reported to the handler below
        } finally {
            // An update is offered only when the reply was parsed, returncode is 0, a download URL
            // is present and the returned app_id equals the one sent. For example, returncode 0
            // with a URL but another app_id matches neither of the first two branches and sends
            // arg1 0.
            if (parsed && returnCode == 0 && !TextUtils.isEmpty(downloadUrl) && "YOUR_APP_ID".equals(appId)) {
                Message updateMessage = Message.obtain(handler, 14);
                Bundle bundle = new Bundle();
                bundle.putString("updateurl", downloadUrl);
                bundle.putString("version", version);
                bundle.putString("update_log", updateLog);
                updateMessage.setData(bundle);
                handler.sendMessage(updateMessage);
            } else if (parsed && returnCode == 0 && TextUtils.isEmpty(downloadUrl)) {
                Message noUpdateMessage = new Message();
                noUpdateMessage.what = 16;
                noUpdateMessage.arg1 = -1;
                handler.sendMessage(noUpdateMessage);
            } else {
                // Any other case passes on the server's returncode, or -1 when none was read.
                Message resultMessage = new Message();
                resultMessage.what = 16;
                resultMessage.arg1 = returnCode;
                handler.sendMessage(resultMessage);
            }
        }
    }
}
