/*
 * Plays one audio file at a time through a single MediaPlayer. play first closes any current
 * player, then prepares and starts the new one; if that fails, the new player is closed again.
 * stop, completion and error each close the player and notify the static listeners, and play
 * notifies them whether or not playback started. release closes the player and resets playingId to
 * -1 without notifying anyone; this class never sets playingId to anything else.
 */
package cn.m15.isms.xmpp;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;

/**
 * Plays one voice attachment at a time. playingId is the attachment id of the row that owns the
 * player; the listeners are told whenever playback starts or ends.
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    public static long playingId = -1;
    private static AudioPlayer instance;
    /**
     * Shared by all callers and guarded by synchronizing on the list itself.
     */
    private static final ArrayList listeners = new ArrayList();

    public boolean playing = false;
    private MediaPlayer player;

    private AudioPlayer() {
    }

    public static synchronized AudioPlayer getInstance() {
        if (instance == null) {
            instance = new AudioPlayer();
        }
        return instance;
    }

    public static void addListener(Callback listener) {
        synchronized (listeners) {
            // Adding the same listener twice keeps one entry.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public static void removeListener(Callback listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    private static void notifyListeners() {
        Object[] copy;
        synchronized (listeners) {
            // The list is copied under the lock and the listeners are called outside it, so a
            // listener may add or remove listeners while being notified.
            copy = listeners.toArray();
        }
        for (int i = 0; i < copy.length; i++) {
            ((Callback) copy[i]).onComplete();
        }
    }

    public void play(Context context, String path) {
        closePlayer();
        try {
            player = new MediaPlayer();
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.setDataSource(path);
            // prepare blocks until the file is ready, so play holds the calling thread for that
            // time.
            player.prepare();
            player.start();
            playing = true;
        } catch (Exception e) {
            Log.w("AudioPlayer", "cannot play " + path, e);
            // Listeners are still notified below, with playing false.
            closePlayer();
        }
        notifyListeners();
    }

    public void stop() {
        closePlayer();
        notifyListeners();
    }

    public void release() {
        closePlayer();
        playingId = -1;
    }

    private void closePlayer() {
        playing = false;
        if (player != null) {
            try {
                // stop throws IllegalStateException on a player that never started, such as one
                // whose prepare failed; release still runs.
                player.stop();
            } catch (IllegalStateException e) {
                // not started
            }
            player.release();
            player = null;
        }
    }

    public void onCompletion(MediaPlayer mp) {
        closePlayer();
        notifyListeners();
    }

    public boolean onError(MediaPlayer mp, int what, int extra) {
        closePlayer();
        notifyListeners();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
