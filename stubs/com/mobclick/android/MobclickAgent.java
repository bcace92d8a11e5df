// Stand-in for the analytics and feedback SDK's MobclickAgent, which cannot be had: every call is a no-op.
package com.mobclick.android;

import android.content.Context;

public final class MobclickAgent {
    private MobclickAgent() {
    }

    /** Session start (called from onCreate). */
    public static void c(Context context) {
    }

    /** Page resumed. */
    public static void b(Context context) {
    }

    /** Page paused. */
    public static void a(Context context) {
    }

    /** Registers the feedback-reply listener; the stand-in never calls it back. */
    public static void a(a listener) {
    }

    public static void onResume(Context context) {
    }
}
