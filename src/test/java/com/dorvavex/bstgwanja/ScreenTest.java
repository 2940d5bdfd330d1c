/*
 * Checks the player screen as a whole: the title and rows it opens with, the toolbar menu, the
 * shuffle and repeat buttons, the context menu, and how playlist state survives restarts and
 * recreation. open() starts recording playlist-manager broadcasts once per test. It then builds
 * and idles a new activity and keeps its controller for later lifecycle steps. The static helpers
 * text, row, menu, openContextMenu and choose are reused by PlaybackTest and RingtoneTest. Saved
 * modes are read from the activity's shared preferences file and the saved playlist from the app's
 * private file.
 */
package com.dorvavex.bstgwanja;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player screen: its playlist, menus, mode buttons and saved state, through the activity as the
 * app joins it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest {
    @Rule
    public final Host host = new Host();
    /**
     * Broadcast names in arrival order, cut to the part after the last dot; tests clear it before
     * the step they check.
     */
    private final List<String> managerBroadcasts = new ArrayList<>();
    ActivityController<Audio457504> controller;

    Audio457504 open() {
        // controller is null only before the first open in a test, so a test that opens the screen
        // twice registers the listener once.
        if (controller == null) {
            listen();
        }
        controller = Robolectric.buildActivity(Audio457504.class).setup();
        host.idle();
        return controller.get();
    }

    private void listen() {
        List<String> actions = new ArrayList<>();
        // Each action is the manager's prefix plus "broadcast." and a name, so the recorded suffix
        // is one of these five names.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            actions.add(Audio457504_PlaylistManager.getActionPrefix() + "broadcast." + name);
        }
        host.listen(managerBroadcasts, intent -> intent.getAction().replaceAll(".*\\.", ""), actions.toArray(new String[0]));
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView attaches row views only after measure and layout; the fixed 1000 by 2000 bounds
     * give room for the rows, and a position outside the laid-out area returns null.
     */
    static View row(Audio457504 activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recycler);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 2000);
        return list.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The menu comes from the toolbar view, and tests fire its items by id through
     * performIdentifierAction.
     */
    static Menu menu(Audio457504 activity) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    File playlistFile() {
        return host.app.getFileStreamPath("Audio457504_playlist.json");
    }

    @Test
    public void openingShowsTitleRowsAndIdleControls() {
        // commit writes synchronously, so REPEAT_MODE ONE_TRACK is stored before the activity
        // reads it and the repeat icon shows repeat-one.
        host.app.getSharedPreferences("com.dorvavex.bstgwanja.AudioActivity", 0).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").commit();
        Audio457504 activity = open();
        assertEquals("Tone Player", activity.getActionBar().getTitle());
        // The AND with DISPLAY_HOME_AS_UP is 0 only when the up arrow is off.
        assertEquals(0, activity.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals("Tone A", text(row(activity, 0), R.id.row_title));
        assertEquals("The station's endless stream", text(row(activity, 3), R.id.row_description));
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        assertEquals("0:00", text(activity.getWindow().getDecorView(), R.id.time_current));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.pause).getVisibility());
        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // With no saved file on a first start, the manager reports not loaded, expands the
        // playlist from the app and saves it, so the file exists afterwards.
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertTrue(playlistFile().exists());
    }

    @Test
    public void aLaterStartLoadsTheSavedPlaylistAndAStaleOneIsExpandedAgain() throws Exception {
        open();
        controller.pause().stop().destroy();
        host.idle();
        managerBroadcasts.clear();
        open();
        // The second start finds the saved file and loads it first, with all four tracks.
        assertEquals("PLAYLIST_LOADED", managerBroadcasts.get(0));
        assertEquals(4, ((RecyclerView) controller.get().findViewById(R.id.recycler)).getAdapter().getItemCount());

        controller.pause().stop().destroy();
        host.idle();
        // Every timestamp in the saved JSON is set to 1, so the next start treats the file as
        // stale and expands and saves the playlist again.
        String json = new String(java.nio.file.Files.readAllBytes(playlistFile().toPath()), "UTF-8");
        java.nio.file.Files.write(playlistFile().toPath(),
                json.replaceAll("\"timestamp\":\\d+", "\"timestamp\":1").getBytes("UTF-8"));
        managerBroadcasts.clear();
        open();
        assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerBroadcasts);
        assertEquals(PlaylistStatus.SAVED, Audio457504_PlaylistManager.getStoredStatus(host.app));
    }

    @Test
    public void stoppingSavesThePlaylist() {
        open();
        // The file is deleted while the activity runs, so its return after pause and stop shows
        // that stopping writes it.
        assertTrue(playlistFile().delete());
        controller.pause().stop();
        host.idle();
        assertTrue(playlistFile().exists());
    }

    @Test
    public void refreshShowsProgressUntilExpanded() {
        Audio457504 activity = open();
        managerBroadcasts.clear();
        // Right after the action the refresh item carries an action view for the progress, and it
        // loses it once idling lets the expand finish.
        assertTrue(menu(activity).performIdentifierAction(R.id.refresh, 0));
        assertNotNull(menu(activity).findItem(R.id.refresh).getActionView());
        host.idle();
        assertNull(menu(activity).findItem(R.id.refresh).getActionView());
        assertTrue(managerBroadcasts.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void gotoCurrentTrackAndShare() {
        Audio457504 activity = open();
        // With no current track, goto shows a toast and share names the app title; after next,
        // Tone A is current and share names it.
        menu(activity).performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals("There is no current track", ShadowToast.getTextOfLatestToast());
        menu(activity).performIdentifierAction(R.id.share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals("Listening to Tone Player", share.getStringExtra(Intent.EXTRA_TEXT));
        activity.findViewById(R.id.next).performClick();
        host.idle();
        menu(activity).performIdentifierAction(R.id.share, 0);
        assertEquals("Listening to Tone A", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void shuffleAndRepeatMenusSetTheSavedModes() {
        Audio457504 activity = open();
        // Menu choices store PLAYLIST_MODE and REPEAT_MODE; invalidating the menu rebuilds it so
        // the checked items show the stored modes.
        menu(activity).performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu(activity).performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("SHUFFLE", host.app.getSharedPreferences("com.dorvavex.bstgwanja.AudioActivity", 0)
                .getString("PLAYLIST_MODE", null));
        assertEquals("ALL_TRACKS", host.app.getSharedPreferences("com.dorvavex.bstgwanja.AudioActivity", 0)
                .getString("REPEAT_MODE", null));
        activity.invalidateOptionsMenu();
        host.idle();
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu(activity).findItem(R.id.repeat_mode_all).isChecked());
        assertFalse(menu(activity).findItem(R.id.repeat_mode_off).isChecked());
    }

    @Test
    public void shuffleButtonTogglesAndRepeatButtonCycles() {
        Audio457504 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The playlist is read straight from the adapter; turning shuffle on fills shuffledItems
        // with all four tracks.
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(4, playlist.shuffledItems.size());
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        ImageView repeat = activity.findViewById(R.id.indicator_repeat);
        // Repeat starts OFF, so three presses go ONE_TRACK, ALL_TRACKS, OFF; the last two share an
        // icon and only the toast tells them apart.
        String[] toasts = {"Repeating the current song", "Repeating all songs", "Repeat is off"};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        for (int i = 0; i < 3; i++) {
            repeat.performClick();
            assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(repeat.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void nextAndPrevMoveTheMarkedRow() {
        Audio457504 activity = open();
        // From no current track the first next selects row 0 and the second row 1, which alone is
        // then marked.
        activity.findViewById(R.id.next).performClick();
        activity.findViewById(R.id.next).performClick();
        host.idle();
        assertTrue(row(activity, 1).isActivated());
        assertFalse(row(activity, 0).isActivated());
        activity.findViewById(R.id.prev).performClick();
        host.idle();
        assertTrue(row(activity, 0).isActivated());
    }

    /**
     * The long press must be handled; the newest dialog is the track menu, and its entries are
     * read as text from the list adapter.
     */
    static List<String> openContextMenu(Audio457504 activity, int position) {
        assertTrue(row(activity, position).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(list.getAdapter().getItem(i).toString());
        }
        return entries;
    }

    /**
     * Picks from the newest dialog by visible text, so it follows openContextMenu; an entry that
     * is not there fails the test.
     */
    static void choose(Audio457504 activity, String entry) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i).toString().equals(entry)) {
                shadowOf(list).performItemClick(i);
                return;
            }
        }
        throw new AssertionError("No entry " + entry);
    }

    @Test
    public void longPressOpensTheTrackMenuAndShareDescribesTheTrack() {
        Audio457504 activity = open();
        List<String> entries = openContextMenu(activity, 2);
        // Row 2 is a remote track and offers download entries; row 3, the stream, offers no
        // Download.
        assertEquals(List.of("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Download and play", "Download", "Play", "Reset progress"), entries);
        assertEquals("Remote tone", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        choose(activity, "Share");
        assertEquals("Listening to Remote tone http://localhost:8000/remote.wav",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        assertFalse(openContextMenu(activity, 3).contains("Download"));
    }

    @Test
    public void recreatingKeepsListStatusAndModes() {
        Audio457504 activity = open();
        activity.findViewById(R.id.indicator_shuffle).performClick();
        // recreate destroys and rebuilds the activity under the same controller, so the new
        // instance is fetched again before checking list, title and shuffle mode.
        controller.recreate();
        host.idle();
        activity = controller.get();
        assertEquals(4, ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("No track", text(activity.getWindow().getDecorView(), R.id.track_title));
        activity.invalidateOptionsMenu();
        host.idle();
        assertTrue(menu(activity).findItem(R.id.shuffle_mode_on).isChecked());
    }
}
