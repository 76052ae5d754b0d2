/*
 * Prepares a looping MediaPlayer from an asset as soon as it is built. start and onPrepared each
 * set their flag under the object's lock and call player.start only if the other has already
 * happened, so whichever comes second starts playback.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.telsaro.base.Utils;

/**
 * One looping MediaPlayer for the music. start() plays at once when prepared, else once it is.
 */
public class MusicMediaPlayer implements MediaPlayer.OnPreparedListener {

    private final static String TAG = MusicMediaPlayer.class.getSimpleName();

    private final String url;
    private final MediaPlayer player = new MediaPlayer();
    private boolean prepared;
    /**
     * Set on request even before preparation, so onPrepared knows to begin playback.
     */
    private boolean started;

    public MusicMediaPlayer(String url, AssetFileDescriptor afd) {
        this.url = url;
        player.setLooping(true);
        player.setOnPreparedListener(this);
        Utils.preparePlayer(player, afd);
    }

    @Override
    public synchronized void onPrepared(MediaPlayer mp) {
        Log.d(TAG, "onPrepared - " + url);
        prepared = true;
        if (started) {
            player.start();
        }
    }

    /**
     * Applies the same level to the left and right channels.
     */
    public void setVolume(float volume) {
        player.setVolume(volume, volume);
    }

    public synchronized void start() {
        started = true;
        if (prepared) {
            player.start();
        }
    }

    public synchronized void release() {
        // A released player gets no prepared callback.
        player.release();
    }
}
