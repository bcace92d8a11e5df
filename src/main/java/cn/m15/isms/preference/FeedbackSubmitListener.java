/*
 * Sends user feedback when the feedback dialog's submit button is tapped. It needs a network
 * connection and non-empty contact and content texts, and shows a toast while leaving the dialog
 * open when any of these is missing. Otherwise it packs the texts, the session uid and the device
 * model into a one-element JSON array. It then starts an asynchronous send that reports to the
 * activity's handler, closes the dialog and shows the progress dialog.
 */
package cn.m15.isms.preference;

import android.app.AlertDialog;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.m15.isms.R;
import cn.m15.isms.account.NetworkUtils;
import cn.m15.isms.account.SessionManager;
import cn.m15.isms.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responds to user feedback button events in {@link MainPreference}.
 */
final class FeedbackSubmitListener implements View.OnClickListener {
	private MainPreference preference;
	
    private final AlertDialog dialog;
    private final EditText contactEdit;
    private final EditText contentEdit;

    FeedbackSubmitListener(MainPreference preference,
            EditText contactEdit, EditText contentEdit, AlertDialog dialog) {
    	this.preference = preference;
        this.contactEdit = contactEdit;
        this.contentEdit = contentEdit;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        if (!NetworkUtils.isNetworkAvailable(preference)) {
            Toast.makeText(preference, R.string.network_conn_failed,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        String contactString = contactEdit.getText().toString();
        String contentString = contentEdit.getText().toString();

        // Zero means no error; otherwise this holds the string id of the first failing check, so
        // an empty contact is reported even when the content is empty too.
        int validationError = 0;
        if (TextUtils.isEmpty(contactString)) {
            validationError = R.string.contacts_phonenumber_check3;
        } else if (TextUtils.isEmpty(contentString)) {
            validationError = R.string.shares_feed_send_content_check;
        }
        if (validationError != 0) {
            Toast.makeText(preference, validationError, Toast.LENGTH_LONG).show();
        } else {
            String uidString = SessionManager.getInstance().getUid();
            // TextUtils.isEmpty also covers null, so a missing session uid is sent as an empty
            // string rather than left out.
            if (TextUtils.isEmpty(uidString)) {
                uidString = "";
            }
            String parameters = "";

            int requestId = DateUtils.currentTimeSeconds();
            try {
                JSONArray actions = new JSONArray();
                JSONObject params = new JSONObject();
                params.put("request_id", requestId);
                params.put("action", "user_feedback");
                params.put("uid", uidString);
                // the phone model name
                params.put("phone_model", Build.MODEL);
                params.put("type", "1");
                params.put("contact", contactString);
                params.put("content", contentString);
                actions.put(params);
                parameters = actions.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The returned worker is kept on the activity so UpdateCancelListener can interrupt
            // the send when a dialog is cancelled.
            preference.worker = NetworkUtils.sendFeedbackAsync(preference,
                    preference.handler, parameters);
            dialog.dismiss();
            preference.showDialog(MainPreference.SHOWPROGRESS);
        }
    }
}
