/*
 * Attaches the recorded voice clip to the message as audio when the recorder has a file path. It
 * then stops any recording or playback, resets the recorder, dismisses the dialog and hides the
 * panel. With an empty path the press does nothing, and the dialog stays open.
 */
package cn.m15.isms.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import java.io.File;

final class VoiceSendClickListener implements View.OnClickListener {
    private ComposeMessageActivity activity;
    private final ImageButton recordButton;

    VoiceSendClickListener(ComposeMessageActivity activity, ImageButton recordButton) {
        this.activity = activity;
        this.recordButton = recordButton;
    }

    public final void onClick(View view) {
        if (!TextUtils.isEmpty(activity.voiceRecorder.filePath)) {
            // The attach runs first and reads filePath, while the recorder still holds its state
            // from before reset.
            ComposeMessageActivity.attachAudio(activity, Uri.fromFile(new File(activity.voiceRecorder.filePath)));
            if (activity.voiceRecorder.isRecording) {
                activity.voiceRecorder.stopRecording();
            }
            if (activity.voiceRecorder.isPlaying) {
                activity.voiceRecorder.stopPlayback(recordButton);
            }
            activity.voiceRecorder.reset();
            activity.recordingDialog.dismiss();
            activity.recordingPanel.setVisibility(View.GONE);
            // Uses the same soft input mode as the cancel path: the window resizes and the
            // keyboard is hidden.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                    | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }
}
