/*
 * Plays one music track and up to ten sound effects from app assets, driven by batches of commands
 * from the page. Effects are kept in two maps over the same SoundInfo records: by URL for
 * commands, and by MediaPlayer for the prepare and completion callbacks. Both maps must be updated
 * together. Each batch first sweeps out finished effects, and an effect's first play waits for
 * onPrepared. The lifecycle stop hooks release every player but keep musicUrl, so the matching
 * start plays that track again; stopMusic clears it.
 */
package com.telsaro.base.plugins;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.util.Log;
import android.webkit.WebView;

import com.telsaro.base.BaseAppActivity;
import com.telsaro.base.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AudioPlugin extends AndroidWebViewPlugin implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener {

    private final static String TAG = AudioPlugin.class.getSimpleName();

    private String musicUrl;
    private MusicMediaPlayer musicPlayer;
    /**
     * One record per distinct effect URL; its size is what POOL_SIZE caps.
     */
    private ConcurrentHashMap<String, SoundInfo> urlSounds;
    /**
     * Reverse index for the MediaPlayer callbacks. stopEffect removes an entry here together with
     * its URL entry.
     */
    private ConcurrentHashMap<MediaPlayer, SoundInfo> playerSounds;
    private float musicVolume = 1f;
    /**
     * Set by the stop, pause and destroy hooks. While it is true, batches and effect requests are
     * dropped.
     */
    private volatile boolean paused = false;

    private final static int POOL_SIZE = 10;

    public AudioPlugin(WebView webView, BaseAppActivity activity) {
        super(webView, activity);
        urlSounds = new ConcurrentHashMap<>();
        playerSounds = new ConcurrentHashMap<>();
    }

    /**
     * The sweep runs even while paused, and then the whole batch is dropped. Actions run in order
     * and unknown ones are ignored. A missing url becomes "" and a missing volume becomes 1.
     */
    public synchronized void sendBatch(JSONObject arg) throws JSONException {
        clearFinishedSounds();
        if (paused) {
            return;
        }
        JSONArray batch = arg.getJSONArray("batch");
        for (int i = 0; i < batch.length(); i++) {
            JSONObject item = batch.getJSONObject(i);
            String action = item.getString("action");
            String url = item.has("url") ? item.getString("url") : "";
            float volume = item.has("volume") ? (float) item.getDouble("volume") : 1f;

            switch (action) {
                case "playMusic":
                    playMusic(url);
                    break;
                case "stopMusic":
                    stopMusic();
                    break;

                case "playEffect":
                    playEffect(url);
                    break;
                case "stopEffect":
                    stopEffect(url);
                    break;

                case "setMusicVolume":
                    setMusicVolume(volume);
                    break;
            }
        }
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        SoundInfo soundInfo = playerSounds.get(player);

        if (soundInfo != null) {
            Log.d(TAG, "onPrepared sound - " + soundInfo.url);
            soundInfo.loading = false;
            playEffect(soundInfo.url);
        }
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        SoundInfo soundInfo = playerSounds.get(player);

        if (soundInfo != null) {
            soundInfo.stopped = true;
        }
    }

    /**
     * The volume is kept, so the next playMusic applies it too.
     */
    public synchronized void setMusicVolume(float volume) {
        Log.d(TAG, "setMusicVolume - " + volume);
        musicVolume = volume;
        if (musicPlayer != null) {
            musicPlayer.setVolume(musicVolume);
        }
    }

    /**
     * Releases the current track first. If the asset cannot be opened, nothing plays and musicUrl
     * stays null, so a later resume has no track to play.
     */
    public synchronized void playMusic(String url) {
        stopMusic();

        Log.d(TAG, "playMusic - " + url);
        AssetFileDescriptor afd = activity.openAssetFile(url);
        if (afd == null) {
            return;
        }

        musicUrl = url;
        if (musicPlayer != null) {
            musicPlayer.release();
        }
        musicPlayer = new MusicMediaPlayer(musicUrl, afd);
        musicPlayer.setVolume(musicVolume);
        musicPlayer.start();
    }

    /**
     * Clearing musicUrl is what sets a deliberate stop apart from release(), which keeps it for
     * resume.
     */
    public synchronized void stopMusic() {
        Log.d(TAG, "stopMusic");
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
        musicUrl = null;
    }

    /**
     * Returns the existing record for the URL, or creates one marked loading and registers it in
     * both maps. Returns null, creating no record, when the asset cannot be opened.
     */
    private synchronized SoundInfo loadSound(String url) {
        SoundInfo soundInfo = urlSounds.get(url);

        if (soundInfo == null) {
            AssetFileDescriptor afd = activity.openAssetFile(url);
            if (afd == null) {
                return null;
            }
            MediaPlayer player = createMediaPlayer();
            Utils.preparePlayer(player, afd);
            player.setVolume(1f, 1f);
            Log.d(TAG, "load url - " + url);

            soundInfo = new SoundInfo();
            soundInfo.url = url;
            soundInfo.loading = true;
            soundInfo.player = player;
            urlSounds.put(url, soundInfo);
            playerSounds.put(player, soundInfo);
        }

        return soundInfo;
    }

    public synchronized void playEffect(String url) {
        // A new URL is refused while 10 are held; a held one, e.g. just prepared, still plays.
        if (!paused && (urlSounds.size() < POOL_SIZE || urlSounds.containsKey(url))) {
            // The first request for a URL only starts loading and returns with loading true;
            // playback then begins in onPrepared. Later requests restart the same player from 0,
            // so one URL never sounds twice at once.
            SoundInfo soundInfo = loadSound(url);
            if (soundInfo != null && !soundInfo.loading) {
                soundInfo.player.seekTo(0);
                soundInfo.player.setVolume(1f, 1f);
                soundInfo.player.start();
                soundInfo.stopped = false;
            }
        }
    }

    /**
     * The URL entry is removed first, so the pool slot is freed even when no record exists.
     */
    public synchronized void stopEffect(String url) {
        SoundInfo soundInfo = urlSounds.get(url);
        urlSounds.remove(url);

        if (soundInfo != null) {
            // Only a playing player may pause; one still preparing, or never started, may not.
            if (!soundInfo.stopped && soundInfo.player.isPlaying()) {
                soundInfo.player.pause();
                soundInfo.stopped = true;
            }
        }

        // Listeners are cleared and the reverse entry is dropped, so a callback cannot reach a
        // record whose player is released.
        if (soundInfo != null && soundInfo.player != null) {
            soundInfo.player.reset();
            soundInfo.player.release();
            soundInfo.released = true;
            soundInfo.player.setOnPreparedListener(null);
            soundInfo.player.setOnCompletionListener(null);
            playerSounds.remove(soundInfo.player);
        }
    }

    /**
     * Keys are copied because stopEffect removes entries from urlSounds during the loop. Unlike
     * stopMusic, this keeps musicUrl.
     */
    private synchronized void release() {
        ArrayList<String> playerUrls = new ArrayList<>(urlSounds.keySet());
        for (String url : playerUrls) {
            stopEffect(url);
        }
        playerSounds = new ConcurrentHashMap<>();
        urlSounds = new ConcurrentHashMap<>();
        if (musicPlayer != null) {
            musicPlayer.release();
            musicPlayer = null;
        }
    }

    /**
     * Plays the remembered track again through playMusic, which builds a new player.
     */
    private synchronized void resume() {
        if (musicUrl != null) {
            playMusic(musicUrl);
        }
    }

    /**
     * onStop, onPause and onDestroy do the same thing, as do onStart and onResume.
     */
    public synchronized void onStop () {
        paused = true;
        release();
        Log.d(TAG, "onStop");
    }

    public synchronized void onStart() {
        paused = false;
        resume();
        Log.d(TAG, "onStart");
    }

    public synchronized void onPause() {
        paused = true;
        release();
        Log.d(TAG, "onPause");
    }

    public synchronized void onResume() {
        paused = false;
        resume();
        Log.d(TAG, "onResume");
    }

    public synchronized void onDestroy() {
        paused = true;
        release();
        Log.d(TAG, "onDestroy");
    }

    private class SoundInfo {
        Date createTime = new Date();
        String url;
        MediaPlayer player;
        boolean loading;
        boolean stopped;
        boolean released;

        /**
         * Decides when the sweep may free a record, timed from creation rather than from the last
         * play. It is finished once stopped or released, after 10 s in any case, after 1 s with no
         * player, and otherwise once duration plus 1 s has passed. E.g. an 800 ms effect created 2
         * s ago is finished, since 2000 > 1800. If getDuration throws, duration stays 0 and the
         * limit is 1 s.
         */
        boolean isFinished() {
            Date now = new Date();
            long delta = now.getTime() - createTime.getTime();
            if (stopped || released) {
                return true;
            }
            if (delta >= 10000) { // timeout 10 seconds
                return true;
            }
            int duration = 0;
            if (player == null) {
                if (delta > 1000) { // more than 1000ms passed and player is null
                    return true;
                }
            } else {
                try {
                    duration = player.getDuration();
                } catch (Throwable t) {
                    Log.d(TAG, "SoundInfo.isFinished duration error", t);
                }
            }
            return delta > duration + 1000; // duration + 1000ms passed
        }
    }

    /**
     * Both callbacks go to this plugin, which finds the matching record through playerSounds.
     */
    private MediaPlayer createMediaPlayer() {
        MediaPlayer player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        return player;
    }

    /**
     * Works on a snapshot of the keys, because stopEffect removes entries. A URL whose record is
     * already gone is cleared as well.
     */
    private void clearFinishedSounds() {
        ArrayList<String> playerUrls = new ArrayList<>(urlSounds.keySet());
        for (String url : playerUrls) {
            SoundInfo soundInfo = urlSounds.get(url);
            if (soundInfo == null || soundInfo.isFinished()) {
                stopEffect(url);
            }
        }
    }
}
