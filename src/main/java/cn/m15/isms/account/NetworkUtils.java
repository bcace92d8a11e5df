/*
 * Sends account API requests over HTTP and turns the answers into Handler messages. Each public
 * starter runs a worker on a new thread. The worker calls post, which sends the JSON body through
 * one shared pooled client. It then reads returncode from the first answer object through
 * firstResult and sends a Message whose what and arg1 give the outcome. Network, HTTP-status and
 * JSON failures are caught inside each worker and become failure messages instead of being thrown.
 */
package cn.m15.isms.account;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import cn.m15.isms.util.ApiConfig;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account API client. Every request is a POST to ApiConfig.apiUrl whose body is a JSON array
 * holding one request object ({request_id, action, ...}); the answer is a JSON array whose first
 * object holds returncode (0 = done) and the answer's fields.
 */
public final class NetworkUtils {
    /**
     * Built lazily by getHttpClient and then shared by every request, so its connection pool is
     * reused across threads.
     */
    private static HttpClient httpClient;

    private NetworkUtils() {
    }

    /**
     * False when there is no connectivity service or no active network; otherwise it reports
     * whether the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The body is sent as UTF-8 JSON; the context parameter is not read.
     */
    public static HttpEntity buildRequestEntity(Context context, String json) {
        return new StringEntity(json, ContentType.APPLICATION_JSON.withCharset(StandardCharsets.UTF_8));
    }

    /**
     * Synchronized so that concurrent first calls from worker threads build only one client.
     */
    public static synchronized HttpClient getHttpClient() {
        if (httpClient == null) {
            // Connecting waits up to 20 s, and each read waits up to 30 s without data; either
            // timeout surfaces as an IOException in post.
            RequestConfig config = RequestConfig.custom().setConnectTimeout(20000).setSocketTimeout(30000).build();
            // Plain http only: the API is reached over http, and the TLS factory of httpclient
            // clashes with the org.apache.http.conn.ssl classes the platform keeps.
            Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build();
            httpClient = HttpClients.custom().setDefaultRequestConfig(config)
                    .setConnectionManager(new PoolingHttpClientConnectionManager(registry)).build();
        }
        return httpClient;
    }

    /**
     * Posts the request and returns the answer's body; IOException when the server cannot be
     * reached or does not answer 200.
     */
    static String post(Context context, String json) throws IOException {
        HttpEntity entity = buildRequestEntity(context, json);
        HttpPost post = new HttpPost(ApiConfig.apiUrl);
        post.addHeader(entity.getContentType());
        post.setEntity(entity);
        HttpResponse response = getHttpClient().execute(post);
        // The body is read before the status check, which consumes the entity so the pooled
        // connection is released even when a non-200 status throws.
        String body = EntityUtils.toString(response.getEntity(), "UTF-8");
        if (response.getStatusLine().getStatusCode() != 200) {
            throw new IOException("HTTP " + response.getStatusLine());
        }
        return body;
    }

    /** The first object of an answer. */
    static JSONObject firstResult(String body) throws JSONException {
        // An empty array yields an empty object, so optInt("returncode", -1) gives -1 and callers
        // treat it as a failure code.
        JSONArray array = new JSONArray(body);
        return array.length() > 0 ? array.getJSONObject(0) : new JSONObject();
    }

    /**
     * Gives "" when the body cannot be parsed or has no action, so message obj is never null.
     */
    private static String actionOf(String json) {
        try {
            return new JSONArray(json).getJSONObject(0).optString("action");
        } catch (JSONException e) {
            return "";
        }
    }

    private static Thread start(Runnable task) {
        Thread thread = new Thread(task);
        thread.start();
        return thread;
    }

    // ---- starters -------------------------------------------------------------------------

    /** user_login: handler 0 signed in, 1 refused (arg1 code), 7 no answer (arg1 -1). */
    public static Thread loginAsync(Context context, Handler handler, String json) {
        return start(new LoginTask(context, handler, json));
    }

    /** A request whose answer nobody waits for (user_phone_info_update). */
    public static Thread uploadAsync(Context context, String json) {
        return start(new UploadTask(context, json));
    }

    /** plus_store_query: handler 18 with the answer as "plusStoreData", or 17 (arg1 code). */
    public static Thread queryPlusStoreAsync(Context context, Handler handler, String json) {
        return start(new PlusStoreQueryTask(context, handler, json));
    }

    /** user_feedback: handler 34 done, 16 refused (arg1 code), 33 no answer. */
    public static Thread sendFeedbackAsync(Context context, Handler handler, String json) {
        return start(new ReportTask(json, handler, context));
    }

    /** Any request: handler 0 with arg1 the return code (-1 no answer), obj the action. */
    public static Thread requestAsync(Context context, Handler handler, String json) {
        return start(new RequestTask(context, handler, json));
    }

    // ---- workers --------------------------------------------------------------------------

    static void login(Context context, Handler handler, String json) {
        Message msg = new Message();
        try {
            JSONObject result = firstResult(post(context, json));
            // A missing returncode reads as -1, which is not 0 and so lands in the refused branch
            // with arg1 -1.
            int code = result.optInt("returncode", -1);
            if (code == 0) {
                // Only a 0 code fills the shared session, from the answer's uid, username and
                // mobile.
                SessionManager.getInstance().login(result.optString("uid"), result.optString("username"),
                        result.optString("mobile"));
                msg.what = 0;
            } else {
                msg.what = 1;
                msg.arg1 = code;
            }
        } catch (Exception e) {
            msg.what = 7;
            msg.arg1 = -1;
        }
        handler.sendMessage(msg);
    }

    /**
     * Any failure is swallowed, because no caller receives a result.
     */
    static void upload(Context context, String json) {
        try {
            post(context, json);
        } catch (IOException e) {
            // nobody waits for this answer
        }
    }

    static void queryPlusStore(Context context, Handler handler, String json) {
        Message msg = new Message();
        try {
            // The whole raw body, not only the first object, goes to the handler so it can read
            // every field.
            String body = post(context, json);
            int code = firstResult(body).optInt("returncode", -1);
            if (code == 0) {
                msg.what = 18;
                Bundle bundle = new Bundle();
                bundle.putString("plusStoreData", body);
                msg.setData(bundle);
            } else {
                msg.what = 17;
                msg.arg1 = code;
            }
        } catch (Exception e) {
            msg.what = 17;
            msg.arg1 = -1;
        }
        handler.sendMessage(msg);
    }

    static void sendFeedback(String json, Handler handler, Context context) {
        Message msg = new Message();
        try {
            int code = firstResult(post(context, json)).optInt("returncode", -1);
            if (code == 0) {
                msg.what = 34;
            } else {
                msg.what = 16;
                msg.arg1 = code;
            }
        } catch (Exception e) {
            // arg1 is left at 0 here, so handlers must tell no-answer apart by what 33.
            msg.what = 33;
        }
        handler.sendMessage(msg);
    }

    static void request(Context context, Handler handler, String json) {
        Message msg = new Message();
        // what is always 0, and success or failure is told only by arg1. obj is set before
        // posting, so a handler can read the action even when the request fails.
        msg.what = 0;
        msg.obj = actionOf(json);
        try {
            JSONObject result = firstResult(post(context, json));
            msg.arg1 = result.optInt("returncode", -1);
            Bundle bundle = new Bundle();
            // On any answer, even one with a nonzero code, the first result object goes to the
            // handler as the "result" string.
            bundle.putString("result", result.toString());
            msg.setData(bundle);
        } catch (Exception e) {
            msg.arg1 = -1;
        }
        // With a null handler the request is still sent, but the outcome is dropped.
        if (handler != null) {
            handler.sendMessage(msg);
        }
    }

    /**
     * Like the three methods below, this runs request on the calling thread and blocks until the
     * answer arrives; no thread is started.
     */
    static void register(Context context, Handler handler, String json) {
        request(context, handler, json);
    }

    static void downloadAsync(Context context, Handler handler, String json) {
        request(context, handler, json);
    }

    static void notifyAsync(Context context, Handler handler, String json) {
        request(context, handler, json);
    }

    static void accessAsync(Context context, Handler handler, String json) {
        request(context, handler, json);
    }
}
