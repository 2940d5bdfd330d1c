/*
 * Checks Playlist rules directly and the playlist loading path through the activity. playlist()
 * builds a three-track list A, B, C with a chosen repeat mode for the order tests. The file test
 * writes a broken playlist file before the activity starts and listens for the manager's
 * not-loaded status. The last test cancels a builder part way through adding tracks.
 */
package com.dorvavex.bstgwanja;

import android.support.v7.widget.RecyclerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The playlist's rules: play order under shuffle and repeat, loading and expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    @Rule
    public final Host host = new Host();

    /**
     * Static and package-private so other tests can reuse the same three asset tracks at indexes 0
     * to 2.
     */
    static Playlist playlist(Playlist.RepeatMode repeat) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.id = "Audio457504/playlist";
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeat;
        return builder.build();
    }

    @Test
    public void aManualNextLeavesTheRepeatedTrackAndPreviousWrapsOnlyUnderRepeatAll() {
        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK);
        one.setCurrentIndex(1);
        // Repeating one track does not hold a manual advance: from index 1 it still moves to index
        // 2.
        assertEquals(2, one.advance(Playlist.AdvanceReason.MANUAL));

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS);
        all.setCurrentIndex(0);
        // Under ALL_TRACKS previous from index 0 wraps to the last index 2, while under OFF it
        // stays at 0.
        assertEquals(2, all.previous());
        Playlist off = playlist(Playlist.RepeatMode.OFF);
        off.setCurrentIndex(0);
        assertEquals(0, off.previous());
    }

    @Test
    public void shuffleOrderStartsAtTheCurrentTrackAndVisitsEachOnce() {
        Playlist playlist = playlist(Playlist.RepeatMode.OFF);
        playlist.setCurrentIndex(1);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // reshuffle puts the current index 1 first in shuffledItems; two manual advances walk the
        // rest of that order, a third returns -1, and previous then returns the second entry.
        playlist.reshuffle();
        assertEquals(Integer.valueOf(1), playlist.shuffledItems.get(0));
        int[] seen = {playlist.getCurrentIndex(), playlist.advance(Playlist.AdvanceReason.MANUAL),
                playlist.advance(Playlist.AdvanceReason.MANUAL)};
        assertEquals(playlist.shuffledItems, Arrays.asList(seen[0], seen[1], seen[2]));
        assertEquals(-1, playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals((int) playlist.shuffledItems.get(1), playlist.previous());
    }

    @Test
    public void anUnreadablePlaylistFileIsBuiltAgainFromTheApp() throws Exception {
        // Mode 0 is Context.MODE_PRIVATE; the saved playlist is replaced with text that is not
        // valid JSON.
        try (FileOutputStream out = host.app.openFileOutput("Audio457504_playlist.json", 0)) {
            out.write("{not json".getBytes());
        }
        List<String> notLoaded = new ArrayList<>();
        host.listen(notLoaded, intent -> intent.getStringExtra(Audio457504_PlaylistManager.EXTRA_STATUS),
                Audio457504_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
        Audio457504 activity = Robolectric.buildActivity(Audio457504.class).setup().get();
        host.idle();
        // Despite the broken file the adapter holds the app's four tracks, one ERROR_LOADING
        // status was broadcast, and the stored status ends SAVED.
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals(List.of("ERROR_LOADING"), notLoaded);
        assertEquals(PlaylistStatus.SAVED, Audio457504_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void anExpandCancelledMidWayStops() {
        // isCancelled counts its calls and cancels on the second, so only one of the three tracks
        // makes it into the built playlist.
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
    }
}
