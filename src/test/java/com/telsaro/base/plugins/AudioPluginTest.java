/*
 * Sends AudioPlugin batches through the bridge and follows every MediaPlayer the plugin creates
 * through Robolectric's ShadowMediaPlayer. The @Before hooks record players in creation order, so
 * tests address them by index. Pausing and resuming the activity shows which players are released
 * and which sound is restarted afterwards.
 */
package com.telsaro.base.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowMediaPlayer.State.END;
import static org.robolectric.shadows.ShadowMediaPlayer.State.STARTED;

import android.media.MediaPlayer;

import com.telsaro.BridgeTestBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

public class AudioPluginTest extends BridgeTestBase {
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void watchPlayers() {
        // Every source gets a duration of 5000 ms and a preparation delay of 0, so players start
        // once queued tasks run.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            players.add(player);
            // As on a device, a call in a state that does not allow it fails.
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        });
    }

    /**
     * Builds the batch as an object literal with bare keys and single quotes; "playMusic
     * url:'0.ogg'" becomes {action:'playMusic',url:'0.ogg'}. Each action takes at most one
     * key:value after a single space. At least one action is needed, because substring(1) drops
     * the leading comma.
     */
    private List<String> batch(String... actions) {
        StringBuilder items = new StringBuilder();
        for (String action : actions) {
            String[] parts = action.split(" ");
            items.append(",{action:'").append(parts[0]).append(parts.length > 1 ? "'," + parts[1] + "}" : "'}");
        }
        return call("AudioPlugin.sendBatch", "{batch:[" + items.substring(1) + "]}", false);
    }

    private ShadowMediaPlayer.State state(int i) {
        return shadowOf(players.get(i)).getState();
    }

    @Test
    public void batchPlaysMusicAndEffects() {
        // none.ogg creates no player, so five actions yield three players: music at index 0 and
        // effects at 1 and 2.
        assertEquals(List.of(), batch("playMusic url:'0.ogg'", "setMusicVolume volume:0.5",
                "playEffect url:'1.ogg'", "playEffect url:'2.ogg'", "playEffect url:'none.ogg'"));
        assertEquals(3, players.size());
        assertEquals(STARTED, state(0));
        assertTrue(players.get(0).isLooping());
        assertEquals(0.5f, shadowOf(players.get(0)).getLeftVolume(), 0);
        assertEquals(STARTED, state(1));
        assertEquals(STARTED, state(2));

        // Advances the clock by 300 ms, so the first effect's position reads 300.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertEquals(300, players.get(1).getCurrentPosition());
        // Replaying 1.ogg reuses its player from position 0 instead of creating a new one;
        // stopping 2.ogg releases its player, leaving state END.
        assertEquals(List.of(), batch("playEffect url:'1.ogg'", "stopEffect url:'2.ogg'"));
        assertEquals(STARTED, state(1));
        assertEquals(0, players.get(1).getCurrentPosition());
        assertEquals(END, state(2));
        // stopped while still preparing
        assertEquals(List.of(), batch("playEffect url:'3.ogg'", "stopEffect url:'3.ogg'"));
        assertEquals(END, state(3));

        // Pausing the activity releases both the music and the still-playing effect.
        controller.pause();
        assertEquals(END, state(0));
        assertEquals(END, state(1));
        // On resume the music comes back on a new player, index 4, with the 0.5 volume kept.
        controller.resume();
        posted();
        assertEquals(5, players.size());
        assertEquals(STARTED, state(4));
        assertEquals(0.5f, shadowOf(players.get(4)).getLeftVolume(), 0);
        // After stopMusic, playing a source that creates no player leaves none playing, and
        // nothing is posted to the page.
        assertEquals(List.of(), batch("stopMusic", "playMusic url:'none.ogg'"));
        assertEquals(END, state(4));
        assertEquals(5, players.size());
    }

    @Test
    public void poolOfTenAndPausedBatches() {
        String[] effects = new String[11];
        for (int i = 0; i < 11; i++) {
            effects[i] = "playEffect url:'" + i + ".ogg'";
        }
        // Eleven effects create only ten players, all started.
        batch(effects);
        assertEquals(10, players.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(STARTED, state(i));
        }

        // The music takes the eleventh player, index 10.
        batch("playMusic url:'0.ogg'");
        controller.pause();
        // Batches sent while paused create no player; the count stays at 11 until resume.
        batch("playMusic url:'1.ogg'", "playEffect url:'2.ogg'", "stopMusic");
        assertEquals(11, players.size());
        controller.resume();
        posted();
        // After resume, exactly one new player is created and started.
        assertEquals(12, players.size());
        assertEquals(STARTED, state(11));
    }
}
