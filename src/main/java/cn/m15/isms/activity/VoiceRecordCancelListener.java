package cn.m15.isms.activity;

import android.content.DialogInterface;
import android.view.View;

final class VoiceRecordCancelListener implements DialogInterface.OnCancelListener {
    private ComposeMessageActivity activity;

    VoiceRecordCancelListener(ComposeMessageActivity activity2) {
        activity = activity2;
    }

    /**
     * Same teardown as sending, but nothing is attached. Recording and playback stop before the
     * reset, and stopPlayback gets null because there is no button to restore.
     */
    public final void onCancel(DialogInterface dialogInterface) {
        if (activity.voiceRecorder.isRecording) {
            activity.voiceRecorder.stopRecording();
        }
        if (activity.voiceRecorder.isPlaying) {
            activity.voiceRecorder.stopPlayback(null);
        }
        activity.voiceRecorder.reset();
        activity.recordingDialog.dismiss();
        activity.recordingPanel.setVisibility(View.GONE);
        activity.getWindow().setSoftInputMode(18);
    }
}
