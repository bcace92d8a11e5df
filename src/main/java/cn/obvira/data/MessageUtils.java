package cn.obvira.data;

import android.app.Activity;
import android.content.Intent;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.util.Patterns;

import cn.m15.isms.IsmsApp;

import java.util.ArrayList;

/**
 * Address tests and small helpers shared by the compose screen and the contact cache.
 */
public final class MessageUtils {
    private MessageUtils() {
    }

    public static boolean isEmailAddress(String address) {
        if (TextUtils.isEmpty(address)) {
            return false;
        }
        return Patterns.EMAIL_ADDRESS.matcher(address).matches();
    }

    public static boolean isPhoneNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        return Patterns.PHONE.matcher(number).matches();
    }

    /** True when the number is this phone's own line number (unknown numbers give false). */
    public static boolean isLocalNumber(String number) {
        if (number == null || IsmsApp.getInstance() == null) {
            return false;
        }
        String localNumber = IsmsApp.getInstance().getTelephonyManager().getLine1Number();
        return !TextUtils.isEmpty(localNumber) && PhoneNumberUtils.compare(number, localNumber);
    }

    public static ArrayList<String> extractUris(URLSpan[] spans) {
        ArrayList<String> uris = new ArrayList<String>();
        for (int i = 0; i < spans.length; i++) {
            uris.add(spans[i].getURL());
        }
        return uris;
    }

    /** Lets the user pick an image; the result comes back to the activity with requestCode. */
    public static void selectImage(Activity activity, int requestCode) {
        Intent innerIntent = new Intent(Intent.ACTION_GET_CONTENT);
        innerIntent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(innerIntent, null), requestCode);
    }
}
