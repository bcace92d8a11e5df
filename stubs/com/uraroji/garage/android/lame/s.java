// Stand-in for the app's voice recorder (an MP3 recorder built on a native
// LAME encoder, not on Maven Central): records AMR with MediaRecorder, plays back with MediaPlayer.
package com.uraroji.garage.android.lame;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

/**
 * One recording of at most 60 seconds: startRecording/stopRecording, then playback of it. The
 * progress views show elapsed seconds ("m:ss") and reach their maximum at the limit, where the
 * record button is clicked to stop.
 */
public class s {
    public static final int MAX_SECONDS = 60;

    public boolean isRecording = false;
    public boolean isPlaying = false;
    public boolean hasRecording = false;
    public String filePath = null;
    public MediaPlayer player = null;

    private MediaRecorder recorder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Runnable ticker;
    private int seconds;

    public s() {
    }

    public void startRecording() {
        File dir = new File(Environment.getExternalStorageDirectory().getPath() + "/isms/audio");
        dir.mkdirs();
        filePath = new File(dir, System.currentTimeMillis() + ".amr").getPath();
        try {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            recorder.setOutputFile(filePath);
            recorder.setMaxDuration(MAX_SECONDS * 1000);
            recorder.prepare();
            recorder.start();
            isRecording = true;
            hasRecording = false;
        } catch (Exception e) {
            Log.w("Recorder", "cannot record", e);
            releaseRecorder();
            filePath = null;
        }
    }

    public void stopRecording() {
        stopTicker();
        if (recorder != null) {
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                Log.w("Recorder", "stop", e);
            }
            releaseRecorder();
        }
        if (isRecording) {
            hasRecording = true;
        }
        isRecording = false;
    }

    /** Counts the recording's seconds into the views; at the limit the button stops it. */
    public void startRecordingProgress(final TextView elapsed, final TextView total, final ProgressBar bar,
            final ImageButton button) {
        total.setText(format(MAX_SECONDS));
        startTicker(elapsed, bar, new Runnable() {
            public void run() {
                if (isRecording && seconds >= MAX_SECONDS) {
                    button.performClick();
                }
            }
        });
    }

    public void startPlayback(Context context, final TextView elapsed, final TextView total, final ProgressBar bar,
            final ImageButton button) {
        stopPlayer();
        try {
            player = new MediaPlayer();
            player.setDataSource(filePath);
            player.prepare();
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    stopPlayback(button);
                }
            });
            int length = Math.max(1, Math.min(MAX_SECONDS, (player.getDuration() + 999) / 1000));
            total.setText(format(length));
            bar.setMax(length);
            player.start();
            isPlaying = true;
            startTicker(elapsed, bar, null);
        } catch (Exception e) {
            Log.w("Recorder", "cannot play " + filePath, e);
            stopPlayer();
        }
    }

    public void stopPlayback(ImageButton button) {
        stopTicker();
        stopPlayer();
        if (button != null) {
            button.setBackgroundResource(cn.m15.isms.R.drawable.h_voice_player);
        }
    }

    public void stopPlaying(ImageButton button) {
        stopPlayback(button);
    }

    /** Forgets the recording (its file stays on the storage). */
    public void reset() {
        stopRecording();
        stopPlayer();
        filePath = null;
        hasRecording = false;
        seconds = 0;
    }

    private void startTicker(final TextView elapsed, final ProgressBar bar, final Runnable onTick) {
        stopTicker();
        seconds = 0;
        elapsed.setText(format(0));
        bar.setProgress(0);
        final long start = SystemClock.uptimeMillis();
        ticker = new Runnable() {
            public void run() {
                seconds = Math.min(MAX_SECONDS, (int) ((SystemClock.uptimeMillis() - start + 500) / 1000));
                elapsed.setText(format(seconds));
                bar.setProgress(seconds);
                if (onTick != null) {
                    onTick.run();
                }
                if (ticker == this && (isRecording || isPlaying) && seconds < MAX_SECONDS) {
                    handler.postDelayed(this, 1000);
                }
            }
        };
        handler.postDelayed(ticker, 1000);
    }

    private void stopTicker() {
        if (ticker != null) {
            handler.removeCallbacks(ticker);
            ticker = null;
        }
    }

    private void stopPlayer() {
        isPlaying = false;
        if (player != null) {
            try {
                player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            player.release();
            player = null;
        }
    }

    private void releaseRecorder() {
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    private static String format(int secs) {
        return secs / 60 + ":" + (secs % 60 < 10 ? "0" : "") + secs % 60;
    }
}
