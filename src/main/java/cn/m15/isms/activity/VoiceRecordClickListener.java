/*
 * Drives the voice dialog's record button as a small state machine over the activity's shared
 * voiceRecorder. While recording, a press stops it once a file path exists and shows the confirm
 * button. With an empty path, a press starts recording and its progress display. With a finished
 * recording, presses toggle playback. The button background shows the pause image while recording
 * or playing and the player image otherwise.
 */
package cn.m15.isms.activity;

import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.m15.isms.R;

final class VoiceRecordClickListener implements View.OnClickListener {
    private ComposeMessageActivity activity;
    private final ImageButton recordButton;
    private final TextView titleView,subtitleView;
    private final ProgressBar progressBar;
    private final Button confirmButton;

    VoiceRecordClickListener(ComposeMessageActivity activity, ImageButton recordButton,Button confirmButton,
            TextView titleView, TextView subtitleView, ProgressBar progressBar) {
        this.activity = activity;
        this.recordButton = recordButton;
        this.confirmButton = confirmButton;
        this.titleView = titleView;
        this.subtitleView = subtitleView;
        this.progressBar = progressBar;
    }

    public final void onClick(View view) {
        if (activity.voiceRecorder.isRecording) {
            // A press while recording with an empty path does nothing.
            if (!TextUtils.isEmpty(activity.voiceRecorder.filePath)) {
                activity.voiceRecorder.stopRecording();
                recordButton.setBackgroundResource(R.drawable.h_voice_player);
                confirmButton.setVisibility(View.VISIBLE);
            }
        } else if (TextUtils.isEmpty(activity.voiceRecorder.filePath)) {
            activity.voiceRecorder.startRecording();
            activity.voiceRecorder.startRecordingProgress(titleView, subtitleView, progressBar,recordButton);
            recordButton.setBackgroundResource(R.drawable.h_button_pause);
        } else if (!activity.voiceRecorder.isRecording && activity.voiceRecorder.hasRecording) {
            if (!activity.voiceRecorder.isPlaying) {
                activity.voiceRecorder.startPlayback(activity, titleView, subtitleView, progressBar,recordButton);
                recordButton.setBackgroundResource(R.drawable.h_button_pause);
            } else if (activity.voiceRecorder.player != null) {
                activity.voiceRecorder.stopPlayback(recordButton);
                recordButton.setBackgroundResource(R.drawable.h_voice_player);
            }
        }
    }
}
