/*
 * Advances the first-run guide on each click, using ConversationActivity.guideStep as the shared
 * page counter. Below step 2 only the title and subtitle text change. At step 2 the buttons also
 * change and confirm becomes a finish button. Any later click marks first install, closes the
 * guide, may start an update check, and opens registration.
 */
package cn.m15.isms.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.m15.isms.R;

final class OnboardingClickListener implements View.OnClickListener {
    private final ImageButton nextButton;
    private final Button backButton;
    private final Button confirmButton;
    private ConversationActivity activity;
    private final TextView title;
    private final TextView subtitle;

    OnboardingClickListener(ConversationActivity activity, TextView title, TextView subtitle, ImageButton nextButton, Button backButton, Button confirmButton) {
        this.activity = activity;
        this.title = title;
        this.subtitle = subtitle;
        this.nextButton = nextButton;
        this.backButton = backButton;
        this.confirmButton = confirmButton;
    }

    @Override
    public final void onClick(View view) {
        // The counter is incremented before the checks, so each branch acts on the page being
        // moved to.
        this.activity.guideStep = this.activity.guideStep + 1;
        if (this.activity.guideStep < 2) {
            // Text is chosen by adding the step to a base string id, so each page's strings must
            // have consecutive resource ids. For example, step 1 shows onboard_text0 + 1 and
            // onboard_text3 + 1.
            this.title.setText(this.activity.guideStep + R.string.onboard_text0);
            this.subtitle.setText(this.activity.guideStep + R.string.onboard_text3);
            return;
        }
        if (this.activity.guideStep == 2) {
            this.title.setText(this.activity.guideStep + R.string.onboard_text0);
            this.subtitle.setText(this.activity.guideStep + R.string.onboard_text3);
            this.nextButton.setVisibility(View.VISIBLE);
            this.backButton.setVisibility(View.INVISIBLE);
            this.confirmButton.setText(R.string.onboard_finish);
            this.confirmButton.setBackgroundResource(R.drawable.button_confirm_signup);
            return;
        }
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.activity);
        // A missing key reads as 0, so firstInstall is written as 1 only on the first finish and
        // left unchanged after that.
        if (prefs.getLong("firstInstall", 0) == 0) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("firstInstall", 1);
            editor.commit();
        }
        // The guide is dismissed before registration starts so it does not stay open behind
        // RegisterActivity.
        this.activity.guideDialog.dismiss();
        // Auto update defaults to on when the preference was never set. checkUpdate(true) runs its
        // check on a new thread and does not delay the activity start.
        if (prefs.getBoolean("pref_key_auto_updata", true)) {
            this.activity.updater.checkUpdate(true);
        }
        Intent intent = new Intent(this.activity, RegisterActivity.class);
        this.activity.startActivity(intent);
    }
}
