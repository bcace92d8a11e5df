package cn.m15.isms.account;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.m15.isms.util.ApiConfig;

/**
 * The saved login session: the server's user id, the chat account (also the user id the buddy
 * rows are stored under), its password and the bound mobile number. Kept in the preference file
 * "session".
 */
public final class SessionManager {
    private static SessionManager instance;

    private String uid;
    private String phone;
    private String password;
    private String phoneNumber;
    private boolean loggedIn;

    private SessionManager() {
    }

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /**
     * Loads the saved session.
     */
    public final synchronized void resume(Context context) {
        SharedPreferences prefs = prefs(context);
        this.uid = prefs.getString("uid", "");
        this.phone = prefs.getString("phone", "");
        this.password = prefs.getString("password", "");
        this.phoneNumber = prefs.getString("phone_number", "");
        this.loggedIn = prefs.getBoolean("logged_in", false);
    }

    /**
     * Loads the saved session (the settings screen calls it on open).
     */
    public final void init(Context context) {
        resume(context);
    }

    public final synchronized void save(Context context) {
        prefs(context).edit().putString("uid", this.uid).putString("phone", this.phone)
                .putString("password", this.password).putString("phone_number", this.phoneNumber)
                .putBoolean("logged_in", this.loggedIn).commit();
    }

    /**
     * Records a successful sign-in; the caller sets the password and saves.
     */
    final synchronized void login(String uid, String phone, String phoneNumber) {
        this.uid = uid;
        this.phone = phone;
        this.phoneNumber = phoneNumber;
        this.loggedIn = true;
    }

    /**
     * Ends the session: the user id and password are forgotten (the account stays for the login
     * form), the state is saved, and the activity, if finish is set, is closed.
     */
    public final void logout(boolean finish, Activity activity) {
        synchronized (this) {
            this.loggedIn = false;
            this.uid = "";
            this.password = "";
        }
        save(activity);
        if (finish) {
            activity.finish();
        }
    }

    public final synchronized boolean isLoggedIn() {
        return this.loggedIn && !TextUtils.isEmpty(this.phone);
    }

    public final String getUid() {
        return this.uid;
    }

    /**
     * The account's phone number as the login and bind forms show it (they strip "+86"): the chat
     * account "86.138..." gives "+86138..."; other accounts are returned as they are.
     */
    public final String getPhone() {
        String chatPrefix = ApiConfig.COUNTRY_CODE + ".";
        return this.phone != null && this.phone.startsWith(chatPrefix)
                ? "+" + ApiConfig.COUNTRY_CODE + this.phone.substring(chatPrefix.length()) : this.phone;
    }

    /**
     * The chat account the session signs in with, also the user id buddy rows are stored under.
     */
    public final String getUserId() {
        return this.phone;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setPassword(String password) {
        this.password = password;
    }

    /**
     * The bound mobile number; empty when none is bound.
     */
    public final String getPhoneNumber() {
        return this.phoneNumber;
    }

    final void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
