/*
 * Click listener that winds down the compose activity's voice recorder and closes its recording
 * dialog and panel. The image button it holds is only passed on to stopPlaying.
 */
package cn.m15.isms.activity;

import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

final class VoiceCancelClickListener
  implements View.OnClickListener
{
      VoiceCancelClickListener(ComposeMessageActivity activity, ImageButton button)
                          {
                             this.activity = activity;
                                     this.button = button;
                                 }


    private ComposeMessageActivity activity;
  private final ImageButton button;

  /**
   * Stops any recording or playback before the recorder is reset, then hides the dialog and panel.
   */
  public final void onClick(View v)
  {
    if (activity.voiceRecorder.isRecording)
      activity.voiceRecorder.stopRecording();
    // Recording and playback are checked separately, so both are stopped if both flags are set.
    if (activity.voiceRecorder.isPlaying)
      activity.voiceRecorder.stopPlaying(button);
      activity.voiceRecorder.reset();
    activity.recordingDialog.dismiss();
    activity.recordingPanel.setVisibility(View.GONE);
      // Once the panel is gone, the window resizes for the keyboard again and asks for the
      // keyboard to stay hidden.
      activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
  }
}
