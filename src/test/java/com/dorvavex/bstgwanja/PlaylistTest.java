package com.dorvavex.bstgwanja;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The playlist's rules: play order under shuffle and repeat, loading and expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public final Host host = new Host();

    static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "Audio457504/playlist";
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void advanceAndPreviousFollowRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        assertEquals("Audio457504", off.folder);
        assertEquals(0, off.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, off.previous());
        off.setCurrentIndex(2);
        assertEquals(-1, off.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        assertEquals(1, one.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(2);
        assertEquals(0, all.advance(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(2, all.previous());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.reshuffle();
        assertEquals(Integer.valueOf(1), playlist.shuffledItems.get(0));
        int[] seen = {playlist.getCurrentIndex(), playlist.advance(Playlist.AdvanceReason.MANUAL),
                playlist.advance(Playlist.AdvanceReason.MANUAL)};
        assertEquals(playlist.shuffledItems, Arrays.asList(seen[0], seen[1], seen[2]));
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals((int) playlist.shuffledItems.get(1), playlist.previous());
    }

    private String loadWithManager(long maxAge) {
        Intent intent = Audio457504_PlaylistManager.createLoadIntent(host.app, "Audio457504_playlist.json");
        intent.putExtra(Audio457504_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, maxAge);
        host.app.startService(intent);
        host.idle();
        return Audio457504_PlaylistManager.getStoredStatus(host.app).name();
    }

    @Test
    public void loadIsFreshStaleAbsentOrUnreadable() throws Exception {
        assertEquals("NOT_FOUND", loadWithManager(1000));

        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                host.app.openFileOutput("Audio457504_playlist.json", 0)))) {
            new Playlist.PlaylistLoader(playlist(Playlist.RepeatMode.ALL_TRACKS)).write(out);
        }
        assertEquals("FRESH", loadWithManager(60000));
        Playlist loaded = Audio457504_PlaylistManager.getCurrentPlaylist();
        assertEquals(3, loaded.size());
        assertEquals("B", loaded.getItem(1).title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);

        Thread.sleep(5);
        assertEquals("STALE", loadWithManager(1));

        try (FileOutputStream out = host.app.openFileOutput("Audio457504_playlist.json", 0)) {
            out.write("{not json".getBytes());
        }
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(host.app, "Audio457504_playlist.json");
        assertEquals(Playlist.PlaylistLoader.LoadState.FAILED, loader.state);
        assertTrue(host.app.deleteFile("Audio457504_playlist.json"));
        try {
            loader.load(host.app, "Audio457504_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void anExpandCancelledMidWayStops() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio457504/playlist", null) {
            private int checks;

            @Override
            public boolean isCancelled() {
                if (++checks == 2) {
                    cancel();
                }
                return super.isCancelled();
            }
        };
        Playlist built = builder.addTracks(new String[]{"a", "b", "c"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"}).build();
        assertEquals(1, built.size());
        assertTrue(builder.isCancelled());

    }
}
