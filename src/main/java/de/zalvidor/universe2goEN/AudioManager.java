/*
 * Plays asset audio through MediaPlayer on three tracks: one info track whose end is reported to a
 * delegate, one looping background-music track, and one-off sounds that nothing keeps. start opens
 * the asset through AssetHelper, prepares it synchronously and starts it, and the completion and
 * error callbacks go to finished, which releases the player and clears the field that held it.
 * Ends of the info track are posted to the main looper, with completed false when the track was
 * cancelled, replaced or failed to start.
 */
package de.zalvidor.universe2goEN;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import de.zalvidor.universe2goEN.global.Constants;
import de.zalvidor.universe2goEN.tools.AssetHelper;
import de.zalvidor.universe2goEN.tools.Rlog;

import java.util.Timer;
import java.util.TimerTask;

public class AudioManager implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "AudioManager";

    public interface AudioManagerCallback {
        void onDidEndAudio(String filename, String audioType, boolean completed);
    }

    /**
     * Posting through this handler makes onDidEndAudio run on the main thread, whichever thread
     * ended the audio.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AudioManagerCallback delegate;
    private MediaPlayer infoPlayer;
    private MediaPlayer musicPlayer;
    /**
     * Kept after the info player ends, so getInfoFilename returns the last requested file, not
     * necessarily one that is playing.
     */
    private String infoFilename;

    public void setDelegate(AudioManagerCallback delegate) {
        this.delegate = delegate;
    }

    public synchronized void playInfo(String file) {
        // A running info track is released and reported as not completed before the new one
        // starts.
        cancelInfoAudio();
        infoFilename = file;
        infoPlayer = start(file, false);
        if (infoPlayer == null) {
            // A file that cannot start is reported as ended at once, so the delegate always hears
            // back.
            reportInfoEnd(file, false);
        }
    }

    public synchronized void playSound(String file) {
        // The player is not stored: finished releases it on completion or error, and it matches
        // neither field there.
        start(file, false);
    }

    // a null file stops the music, fading it out if fadeOut is set
    public synchronized void playBackgroundMusic(String file, boolean fadeOut) {
        final MediaPlayer player = musicPlayer;
        // The field is cleared before fading, so a new track can start at once while the old one
        // fades.
        musicPlayer = null;
        if (player != null) {
            if (fadeOut) {
                final Timer timer = new Timer();
                // Every 100 ms the volume drops by 0.1; after nine quieter steps the tenth brings
                // it near 0, below 0.05, and the player is released after about one second. These
                // ticks run on the Timer's thread, outside the lock.
                timer.schedule(new TimerTask() {
                    float volume = 1f;
                    public void run() {
                        volume -= 0.1f;
                        if (volume > 0.05f) {
                            player.setVolume(volume, volume);
                        } else {
                            player.release();
                            timer.cancel();
                        }
                    }
                }, 100, 100);
            } else {
                player.release();
            }
        }
        if (file != null) {
            musicPlayer = start(file, true);
        }
    }

    public synchronized void cancelInfoAudio() {
        if (infoPlayer != null) {
            infoPlayer.release();
            infoPlayer = null;
            reportInfoEnd(infoFilename, false);
        }
    }

    public synchronized boolean infoIsPlaying() {
        return infoPlayer != null;
    }

    public String getInfoFilename() {
        return infoFilename;
    }

    private MediaPlayer start(String file, boolean loop) {
        AssetFileDescriptor afd = AssetHelper.getAssetPathForFile(file);
        if (afd == null) {
            Rlog.d(TAG, "Audio file not found " + file);
            return null;
        }
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            // Listeners are set before prepare, so every error reaches finished.
            player.setLooping(loop);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
            player.prepare();
            player.start();
            return player;
        } catch (Exception e) {
            Rlog.e(TAG, "Cannot play " + file, e);
            player.release();
            return null;
        }
    }

    @Override
    public synchronized void onCompletion(MediaPlayer mp) {
        finished(mp, true);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        Rlog.d(TAG, "MediaPlayer error " + what);
        finished(mp, false);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion for it.
        return true;
    }

    private void finished(MediaPlayer mp, boolean completed) {
        mp.release();
        // Identity checks decide which field to clear; a looping music player only arrives here
        // through an error.
        if (mp == musicPlayer) {
            musicPlayer = null;
        }
        if (mp == infoPlayer) {
            infoPlayer = null;
            reportInfoEnd(infoFilename, completed);
        }
    }

    private void reportInfoEnd(final String file, final boolean completed) {
        handler.post(new Runnable() {
            public void run() {
                if (delegate != null) {
                    delegate.onDidEndAudio(file, Constants.kAudioTypeInfo, completed);
                }
            }
        });
    }
}
