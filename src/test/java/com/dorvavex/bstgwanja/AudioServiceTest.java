/*
 * Plays a three-track asset playlist through the audio service by sending start intents that Host
 * delivers, then moves the shadow clock or fires shadow player callbacks and checks the title,
 * state and broadcast errors. Host reports every track as 3000 ms long with no preparation delay,
 * so idling 3100 ms lets one track run out.
 */
package com.dorvavex.bstgwanja;

import android.content.Intent;
import android.media.MediaPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The audio service's rules: what follows a track's end, shuffle order, previous, errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Rule
    public final Host host = new Host();

    /**
     * Each call returns the same service instance from Host with a new playlist; titles A, B and C
     * sit at indexes 0 to 2, with A and C on the same asset file.
     */
    private AudioService start(Playlist.RepeatMode repeat, int index) {
        AudioService service = host.service(AudioService.class);
        Playlist playlist = new Playlist.Builder(host.app) {{
            id = "Audio457504/playlist";
            setTracks(new String[]{"tone_a.wav", "tone_e.wav", "tone_a.wav"}, new String[]{"A", "B", "C"},
                    new String[3], new String[]{"asset", "asset", "asset"});
        }}.build();
        playlist.repeatMode = repeat;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), index);
        return service;
    }

    private void send(String action, int index) {
        host.app.startService(new Intent(action, null, host.app, AudioService.class)
                .putExtra("com.dorvavex.bstgwanja.extra.TRACK_INDEX", index));
        host.idle();
    }

    @Test
    public void aTrackEndingByItselfFollowsTheRepeatMode() {
        AudioService off = start(Playlist.RepeatMode.OFF, 1);
        // From B with repeat off, one ending moves on to C, and C's ending stops playback since no
        // track follows.
        host.idleFor(3100);
        assertEquals("C", off.getTrackTitle());
        host.idleFor(3100);
        assertEquals(AudioService.PlaybackState.Stopped, off.getState());

        // ONE_TRACK plays B again after it ends, and ALL_TRACKS wraps from the last track, C, back
        // to A.
        AudioService one = start(Playlist.RepeatMode.ONE_TRACK, 1);
        host.idleFor(3100);
        assertEquals("B", one.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, one.getState());

        AudioService all = start(Playlist.RepeatMode.ALL_TRACKS, 2);
        host.idleFor(3100);
        assertEquals("A", all.getTrackTitle());
    }

    @Test
    public void nextFollowsTheShuffleOrderAndPreviousStaysAtTheFirstTrack() {
        AudioService service = start(Playlist.RepeatMode.OFF, 2);
        service.getPlaylist().shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With order 2, 0, 1 and C playing, next gives A then B; two previous steps lead back to
        // C, and the third shows previous stays at the order's first track while still playing.
        service.getPlaylist().shuffledItems = new ArrayList<>(Arrays.asList(2, 0, 1));
        send(service.getNextAction(), -1);
        assertEquals("A", service.getTrackTitle());
        send(service.getNextAction(), -1);
        assertEquals("B", service.getTrackTitle());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("C", service.getTrackTitle());
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
    }

    @Test
    public void anErrorWhilePreparingIsBroadcastAndStops() {
        List<MediaPlayer> players = new ArrayList<>();
        // Records every MediaPlayer created, so the last one is the player preparing B.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        List<String> errors = new ArrayList<>();
        host.listen(errors, intent -> intent.getStringExtra("com.dorvavex.bstgwanja.extra.ERROR_MESSAGE"),
                "com.dorvavex.bstgwanja.broadcast.ERROR");
        AudioService service = start(Playlist.RepeatMode.OFF, 0);
        String url = "http://localhost:9/slow";
        service.getPlaylist().items.set(1, new AudioItem("B", null, url, AudioItem.Source.URL));
        // A 1000 ms preparation delay for this URL keeps the service in Preparing when the error
        // is fired.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(3000, 1000));
        send(service.getNextAction(), -1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        MediaPlayer player = players.get(players.size() - 1);
        shadowOf(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        host.idle();
        // The message carries the error's what and extra codes, here MEDIA_ERROR_UNKNOWN (1) and
        // MEDIA_ERROR_IO (-1004).
        assertEquals(List.of("Unable to play the track (error 1, -1004)"), errors);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals(-1, service.getPosition());
    }
}
