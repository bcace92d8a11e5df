/*
 * Runs when the voice recording dialog is cancelled. It stops any recording or playback, resets
 * the recorder, dismisses the dialog and hides the recording panel. It then sets the soft input
 * mode back to resizing the window with the keyboard hidden.
 */
package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;

final class VoiceRecordCancelListener implements DialogInterface.OnCancelListener {
    private ComposeMessageActivity activity;

    VoiceRecordCancelListener(ComposeMessageActivity activity) {
        this.activity = activity;
    }

    public final void onCancel(DialogInterface dialog) {
        // Each stop is guarded by its flag, so only an operation that is still active gets stopped
        // before reset.
        if (activity.voiceRecorder.isRecording) {
            activity.voiceRecorder.stopRecording();
        }
        if (activity.voiceRecorder.isPlaying) {
            activity.voiceRecorder.stopPlayback(null);
        }
        activity.voiceRecorder.reset();
        activity.recordingDialog.dismiss();
        activity.recordingPanel.setVisibility(View.GONE);
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }
}
