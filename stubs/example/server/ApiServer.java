// Stand-in for the maker's account API (http://api.example) and file server (http://files.example).
package example.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the maker's servers: the account API (http://api.example, one POST endpoint taking a
 * JSON array with one request object, answering a JSON array whose first object holds returncode)
 * at /api, and the file server (http://files.example: POST /upload_photo|sound|misc stores the
 * multipart file under a new id, the answer's body; GET /t/ID and /m/ID give it back, or the file
 * files/t|m/ID beside this file) at /files.
 * Accounts, codes, feedback and files are kept in memory; the newest client version and the plug-in
 * list come from versions.json and plugins.json beside this file (read from the classpath, else from
 * stubs/example/server/ under the working folder; a path "/files/..." in them names this server's file
 * part). Sign-in accepts the accounts it was told of (addAccount, or registered through it) and
 * refuses others.
 */
public final class ApiServer {
    /** An account of the stand-in. */
    public static final class Account {
        public final String uid;
        public final String loginname;
        public String password;
        /** The chat account (XMPP local part). */
        public final String username;
        /** The bound mobile, "" when none. */
        public String mobile;

        Account(String uid, String loginname, String password, String username, String mobile) {
            this.uid = uid;
            this.loginname = loginname;
            this.password = password;
            this.username = username;
            this.mobile = mobile;
        }
    }

    private final HttpServer server;
    private final List<Account> accounts = new ArrayList<>();
    private final Map<String, String> smsCodes = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileNames = new HashMap<>();
    /** Every request object received, in order. */
    public final List<JSONObject> requests = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    /** The plug-in list plus_store_query answers when set here; else the one of plugins.json. */
    public final JSONArray plugins = new JSONArray();
    private final JSONArray storedPlugins;
    /** The newest client version offered by sys_checkversion; null when none. */
    public String latestVersion;
    public String latestUrl;
    public String latestLog;
    public String appId;
    private int nextUid = 1000;
    private int nextFile = 1;
    private final Random random = new Random();

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api", this::handleApi);
        server.createContext("/files", this::handleFiles);
        try {
            storedPlugins = new JSONArray(data("plugins.json"));
            JSONObject version = new JSONObject(data("versions.json"));
            latestVersion = version.optString("client_version", null);
            latestUrl = version.optString("download_url");
            latestLog = version.optString("update_log");
            appId = version.optString("app_id");
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** A data file beside this class, with "/files/..." paths made addresses of this server. */
    private String data(String name) throws IOException {
        return new String(kept(name), StandardCharsets.UTF_8).replace("\"/files/", "\"" + filesUrl() + "/");
    }

    /** A file beside this class, from the classpath, else from the working folder; null when neither has it. */
    private static byte[] kept(String name) throws IOException {
        try (InputStream in = ApiServer.class.getResourceAsStream(name)) {
            Path file = Paths.get("stubs/example/server", name);
            return in != null ? readAll(in) : Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
    }

    /** Starts a server on a free loopback port. */
    public static ApiServer start() throws IOException {
        ApiServer api = new ApiServer();
        api.server.start();
        return api;
    }

    /**
     * Points the app at this server through the system properties ApiConfig reads (isms.api,
     * isms.files); ApiConfig.init() then picks them up.
     */
    public ApiServer publish() {
        System.setProperty("isms.api", apiUrl());
        System.setProperty("isms.files", filesUrl());
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String apiUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public String filesUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/files";
    }

    public synchronized Account addAccount(String loginname, String password, String username, String mobile) {
        Account account = new Account(String.valueOf(nextUid++), loginname, password, username, mobile);
        accounts.add(account);
        return account;
    }

    public synchronized Account findAccount(String loginname) {
        for (Account a : accounts) {
            if (a.loginname.equals(loginname)) {
                return a;
            }
        }
        return null;
    }

    /** The code last sent by SMS to the mobile (as the request named it), or null. */
    public synchronized String smsCode(String mobile) {
        return smsCodes.get(mobile);
    }

    public synchronized byte[] file(String id) {
        return files.get(id);
    }

    // ---- API ------------------------------------------------------------------------------

    private void handleApi(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = new JSONArray(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8))
                    .getJSONObject(0);
            synchronized (this) {
                requests.add(request);
                answer = answer(request);
            }
        } catch (JSONException e) {
            answer = code(1002);
        }
        reply(exchange, 200, new JSONArray().put(answer).toString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject code(int code) {
        try {
            return new JSONObject().put("returncode", code);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Account byUid(String uid) {
        for (Account a : accounts) {
            if (a.uid.equals(uid)) {
                return a;
            }
        }
        return null;
    }

    /** The account whose login name or bound mobile is the number (with or without "0086"/"86"). */
    private Account byMobile(String mobile) {
        String national = mobile.startsWith("0086") ? mobile.substring(4) : mobile.startsWith("86") ? mobile.substring(2) : mobile;
        for (Account a : accounts) {
            if (a.loginname.equals("86" + national) || national.equals(a.mobile)) {
                return a;
            }
        }
        return null;
    }

    private JSONObject answer(JSONObject r) throws JSONException {
        String action = r.optString("action");
        switch (action) {
        case "user_login": {
            Account a = findAccount(r.optString("loginname"));
            if (a == null || !a.password.equals(r.optString("userpwd"))) {
                return code(1201);
            }
            return code(0).put("uid", a.uid).put("username", a.username).put("mobile", a.mobile);
        }
        case "user_register": {
            String mobile = r.optString("mobile");
            String password = r.optString("userpwd");
            if (!mobile.matches("86[0-9]{5,15}")) {
                return code(1102);
            }
            if (findAccount(mobile) != null) {
                return code(1101);
            }
            if (password.length() < 6) {
                return code(1103);
            }
            Account a = addAccount(mobile, password, "86." + mobile.substring(2), mobile.substring(2));
            return code(0).put("uid", a.uid);
        }
        case "user_mobile_bind": {
            Account a = byUid(r.optString("uid"));
            String mobile = r.optString("mobile");
            if (a == null || mobile.isEmpty()) {
                return code(1302);
            }
            Account other = byMobile(mobile);
            if (other != null && other != a) {
                return code(1301);
            }
            a.mobile = mobile;
            return code(0);
        }
        case "user_sms_verify_code": {
            String mobile = r.optString("mobile");
            if (byMobile(mobile) == null) {
                return code(1801);
            }
            smsCodes.put(mobile, String.valueOf(100000 + random.nextInt(900000)));
            return code(0);
        }
        case "user_sms_password_reset": {
            String mobile = r.optString("mobile");
            Account a = byMobile(mobile);
            if (a == null) {
                return code(1801);
            }
            String expected = smsCodes.get(mobile);
            if (expected == null) {
                return code(1805);
            }
            if (!expected.equals(r.optString("smsverify_code"))) {
                return code(1804);
            }
            if (r.optString("new_userpwd").length() < 6) {
                return code(1802);
            }
            a.password = r.optString("new_userpwd");
            smsCodes.remove(mobile);
            return code(0);
        }
        case "user_password_update": {
            Account a = byUid(r.optString("uid"));
            if (a == null) {
                return code(1902);
            }
            if (!a.password.equals(r.optString("userpwd"))) {
                return code(1901);
            }
            a.password = r.optString("new_userpwd");
            return code(0);
        }
        case "user_phone_info_update":
            return code(0);
        case "user_feedback":
            if (r.optString("content").isEmpty()) {
                return code(1002);
            }
            feedback.add(r);
            return code(0);
        case "plus_store_query":
            return code(0).put("plus_store_query_list", plugins.length() > 0 ? plugins : storedPlugins);
        case "sys_checkversion":
            if (latestVersion == null || latestVersion.equals(r.optString("client_version"))) {
                return code(0);
            }
            return code(0).put("download_url", latestUrl).put("app_id", appId).put("client_version", latestVersion)
                    .put("update_log", latestLog == null ? "" : latestLog);
        default:
            return code(1004);
        }
    }

    // ---- files ----------------------------------------------------------------------------

    private void handleFiles(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/files".length());
        if ("POST".equals(exchange.getRequestMethod()) && path.matches("/upload_(photo|sound|misc)")) {
            byte[] body = readAll(exchange.getRequestBody());
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            int b = type == null ? -1 : type.indexOf("boundary=");
            if (b < 0) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            String boundary = "--" + type.substring(b + 9).trim();
            String text = new String(body, StandardCharsets.ISO_8859_1);
            int start = text.indexOf(boundary);
            int headersEnd = start < 0 ? -1 : text.indexOf("\r\n\r\n", start);
            int end = headersEnd < 0 ? -1 : text.indexOf("\r\n" + boundary, headersEnd);
            if (end < 0) {
                reply(exchange, 400, new byte[0]);
                return;
            }
            String headers = text.substring(start, headersEnd);
            int f = headers.indexOf("filename=\"");
            String name = f < 0 ? "" : headers.substring(f + 10, headers.indexOf('"', f + 10));
            String id;
            synchronized (this) {
                id = "f" + (nextFile++);
                files.put(id, text.substring(headersEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1));
                fileNames.put(id, name);
            }
            reply(exchange, 200, id.getBytes(StandardCharsets.UTF_8));
        } else if ("GET".equals(exchange.getRequestMethod()) && path.matches("/[tm]/[^/]+")) {
            byte[] data = file(path.substring(3));
            if (data == null) {
                data = kept("files" + path);
            }
            if (data == null) {
                reply(exchange, 404, new byte[0]);
            } else {
                reply(exchange, 200, data);
            }
        } else {
            reply(exchange, 404, new byte[0]);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
