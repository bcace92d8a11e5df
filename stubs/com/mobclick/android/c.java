// Stand-in for the analytics SDK's page-tracking class: every call is a no-op.
package com.mobclick.android;

import android.content.Context;

public final class c {
    private c() {
    }

    /** Page paused. */
    public static void a(Context context) {
    }

    /** Page resumed. */
    public static void b(Context context) {
    }
}
