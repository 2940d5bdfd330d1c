/*
 * Drives playback through the Audio457504 screen and checks both what the screen shows and what
 * AudioService reports. The test reaches the service through the Host rule. Each test opens the
 * activity with open(), which first starts collecting the STATE extra of every state-changed
 * broadcast into states. It then builds, sets up and idles the activity. Taps on rows, controls,
 * menus and the seek bar are each followed by host.idle() or host.idleFor() before the assertions,
 * so timed updates such as the position text and the paused blink are seen. Row, menu and text
 * helpers are shared with ScreenTest.
 */
package com.dorvavex.bstgwanja;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Playback through the activity and the audio service as the app joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    @Rule
    public final Host host = new Host();
    /**
     * Filled in arrival order by the listener registered in open(); registering it before the
     * activity is built lets the first tap's states be caught.
     */
    private final List<String> states = new ArrayList<>();

    /**
     * Kept so a test can drive the first activity through pause, stop and destroy before opening a
     * second one.
     */
    private ActivityController<Audio457504> controller;

    /**
     * A null intent makes Robolectric build the activity with a default intent; the auto-play test
     * passes one carrying the AutoPlayTrack extra.
     */
    private Audio457504 open(Intent intent) {
        host.listen(states, event -> event.getStringExtra("com.dorvavex.bstgwanja.extra.STATE"),
                "com.dorvavex.bstgwanja.broadcast.STATE_CHANGED");
        controller = Robolectric.buildActivity(Audio457504.class, intent).setup();
        host.idle();
        return controller.get();
    }

    private Audio457504 open() {
        return open(null);
    }

    private static String text(Audio457504 activity, int id) {
        // Searching from the decor view finds ids anywhere in the window, and the String result
        // compares directly in assertEquals.
        return ScreenTest.text(activity.getWindow().getDecorView(), id);
    }

    private static boolean shown(Audio457504 activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    /**
     * The position is an adapter position; ScreenTest.row lays the list out first so the row view
     * exists before it is clicked.
     */
    private void tap(Audio457504 activity, int position) {
        ScreenTest.row(activity, position).performClick();
        host.idle();
    }

    @Test
    public void tappingARowPlaysItAndTheControlsFollow() {
        Audio457504 activity = open();
        tap(activity, 0);
        // The service must report Preparing and then Playing, and nothing else, for a single tap
        // on a local track.
        assertEquals(List.of("Preparing", "Playing"), states);
        assertEquals("Tone A", text(activity, R.id.track_title));
        assertEquals("0:03", text(activity, R.id.time_total));
        assertTrue(shown(activity, R.id.pause));
        assertTrue(ScreenTest.row(activity, 0).isActivated());
        assertEquals(AudioService.PlaybackState.Playing, service().getPlaylist().playbackState);
        assertTrue(!service().isStreaming());
        // Idling 1100 ms moves playback just past one second, so the current time reads 0:01.
        host.idleFor(1100);
        assertEquals("0:01", text(activity, R.id.time_current));
        // The int arguments widen to the double overload, so 200 is the allowed difference from
        // 1000 ms.
        assertEquals(1000, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress(), 200);
    }

    @Test
    public void pausePlayAndStop() {
        Audio457504 activity = open();
        tap(activity, 1);
        activity.findViewById(R.id.pause).performClick();
        host.idle();
        assertTrue(service().isPaused());
        assertTrue(shown(activity, R.id.play));
        // The current-time view is sampled at 600 ms and again at 1100 ms after pausing; the two
        // visibilities must differ, so the time blinks while paused.
        host.idleFor(600);
        int blink = activity.findViewById(R.id.time_current).getVisibility();
        host.idleFor(500);
        assertNotEquals(blink, activity.findViewById(R.id.time_current).getVisibility());
        activity.findViewById(R.id.play).performClick();
        host.idle();
        assertTrue(service().isPlaying());
        assertEquals("Tone E", service().getTrackTitle());
        // Stop is fired by its toolbar menu id without opening the menu; afterwards the time
        // resets to 0:00 and the title is empty.
        ScreenTest.menu(activity).performIdentifierAction(R.id.stop, 0);
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
        assertEquals("0:00", text(activity, R.id.time_current));
        assertEquals("", text(activity, R.id.track_title));
    }

    @Test
    public void nextPrevAndTrackEndsFollowTheService() {
        Audio457504 activity = open();
        tap(activity, 0);
        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertEquals("Tone E", service().getTrackTitle());
        activity.findViewById(R.id.prev).performClick();
        host.idle();
        assertEquals("Tone A", service().getTrackTitle());
        // Tone A's total time is 0:03, so 3100 ms of play runs past its end; the service moves on
        // to Tone E by itself and the screen marks row 1.
        host.idleFor(3100);
        assertEquals("Tone E", service().getTrackTitle());
        assertTrue(ScreenTest.row(activity, 1).isActivated());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        Audio457504 activity = open();
        tap(activity, 0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; setting
        // progress in code would pass false.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.idle();
        assertEquals(2000, service().getPosition());
        assertEquals("0:02", text(activity, R.id.time_current));
    }

    @Test
    public void contextPlayPauseAndStopActOnTheTrack() {
        Audio457504 activity = open();
        ScreenTest.openContextMenu(activity, 1);
        ScreenTest.choose(activity, "Play");
        host.idle();
        assertEquals("Tone E", service().getTrackTitle());
        // The context menu follows the track state, so once row 1 plays its menu offers Pause.
        assertTrue(ScreenTest.openContextMenu(activity, 1).contains("Pause"));
        ScreenTest.choose(activity, "Pause");
        host.idle();
        assertTrue(service().isPaused());
        ScreenTest.openContextMenu(activity, 1);
        ScreenTest.choose(activity, "Stop");
        host.idle();
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }

    @Test
    public void autoPlayTrackExtraPlaysThatTrackOnceReady() {
        // AutoPlayTrack 1 names the second row; the checks run right after open, so playback
        // starts during setup and idling with no tap.
        open(new Intent(host.app, Audio457504.class).putExtra("AutoPlayTrack", 1));
        assertEquals("Tone E", service().getTrackTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItFirst() {
        Audio457504 activity = open();
        // The playlist id is kept and the service's playlist cleared, so the PLAY intent must
        // bring a PendingIntent for the manager's load intent on the saved JSON file.
        String id = service().getPlaylist().id;
        service().setPlaylist(null);
        Intent play = new Intent("com.dorvavex.bstgwanja.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.dorvavex.bstgwanja.extra.TRACK_INDEX", 2)
                .putExtra("com.dorvavex.bstgwanja.extra.PLAYLIST_ID", id)
                .putExtra("com.dorvavex.bstgwanja.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                        Audio457504_PlaylistManager.createLoadIntent(host.app, "Audio457504_playlist.json"), 0));
        host.app.startService(play);
        host.idle();
        // Track index 2 loads as the remote tone, which the service streams, unlike the local Tone
        // A checked in the first test.
        assertEquals("Remote tone", service().getTrackTitle());
        assertTrue(service().isStreaming());
        assertEquals(id, service().getPlaylist().id);
    }

    @Test
    public void shareWhilePlayingUsesTheServiceTrack() {
        Audio457504 activity = open();
        tap(activity, 2);
        // While row 2 plays, the share text takes its title and URL from the service's current
        // track.
        ScreenTest.menu(activity).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Remote tone http://localhost:8000/remote.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reopeningWhilePlayingShowsTheTrackPlaying() {
        Audio457504 first = open();
        tap(first, 0);
        // The first activity is torn down while the service keeps playing; the second must take
        // title, pause button and marked row from the service.
        controller.pause().stop().destroy();
        host.idle();
        Audio457504 second = open();
        assertEquals("Tone A", text(second, R.id.track_title));
        assertTrue(shown(second, R.id.pause));
        assertTrue(ScreenTest.row(second, 0).isActivated());
    }

    @Test
    public void aTrackThatCannotBePreparedShowsTheError() {
        // ShadowMediaPlayer throws an IOException for the stream URL that row 3 uses; its message
        // becomes the track title and the service ends Stopped.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8000/stream"), new IOException("No station"));
        Audio457504 activity = open();
        tap(activity, 3);
        assertEquals("No station", text(activity, R.id.track_title));
        assertEquals(AudioService.PlaybackState.Stopped, service().getState());
    }
}
