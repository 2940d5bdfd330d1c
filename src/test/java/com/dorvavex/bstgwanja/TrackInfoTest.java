/*
 * Checks what Audio457504's track info dialog shows when it is opened from the playlist's context
 * menu under Robolectric, for an asset, a remote track, a live station and failing cases. Tags
 * come from ShadowMediaMetadataRetriever, keyed by the data source string, and station status
 * comes from the TestServer rule's /7.html answer. open() installs the descriptor transform before
 * building the activity, trackInfo() chooses the menu item and returns the newest dialog, and
 * shown() reads a row only if it is visible. Rotation tests read the saved fields on the recreated
 * activity, and the last test calls MetadataFetcher directly.
 */
package com.dorvavex.bstgwanja;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Track info, through the activity's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The expected multi-line row texts are joined with the platform separator, so the assertions
     * build them with it.
     */
    static final String NL = System.getProperty("line.separator");

    @Rule
    public final Host host = new Host();
    @Rule
    public final TestServer server = new TestServer();
    private ActivityController<Audio457504> controller;

    private Audio457504 open() {
        // The host names an asset's file descriptor by its offset in the package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        controller = Robolectric.buildActivity(Audio457504.class).setup();
        host.idle();
        return controller.get();
    }

    private Dialog trackInfo(Audio457504 activity, int position) {
        ScreenTest.openContextMenu(activity, position);
        ScreenTest.choose(activity, "Track info");
        host.idle();
        return ShadowDialog.getLatestDialog();
    }

    /**
     * A row that is not VISIBLE gives null, so assertNull checks that an empty row is hidden
     * rather than shown blank.
     */
    private static String shown(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void anAssetTracksTagsFillTheDialogAndEmptyRowsAreHidden() throws Exception {
        // This is the same "asset@" plus start offset key that open()'s transform produces, so the
        // shadow returns these tags for tone_a.wav's descriptor.
        String asset = "asset@" + host.app.getAssets().openFd("Audio457504/tone_a.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
        Dialog dialog = trackInfo(open(), 0);
        assertEquals("Tone A", shown(dialog, R.id.title_text));
        assertEquals("The Tuners", shown(dialog, R.id.artist_text));
        assertEquals("2024", shown(dialog, R.id.year_text));
        // No album tag was added, so both the album text and its heading must be hidden.
        assertNull(shown(dialog, R.id.album_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.album_heading).getVisibility());
        assertNull(shown(dialog, R.id.shoutcast_text));
        assertEquals("A 440 Hz tone, stored in the app", shown(dialog, R.id.description_text));
    }

    @Test
    public void aRemoteTracksTagsComeFromItsUrl() {
        // The key is the remote item's URL itself, and playlist position 2 is that track.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("http://localhost:8000/remote.wav"),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Far Tones");
        Dialog dialog = trackInfo(open(), 2);
        assertEquals("Remote tone", shown(dialog, R.id.title_text));
        assertEquals("Far Tones", shown(dialog, R.id.album_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void aLiveStreamShowsTheStationStatus() {
        // The fields in order are 3 current, 1 status, 5 peak, 32 maximum, 2 unique, 128 kbps and
        // the song title, which the expected texts below turn into lines such as "Listeners: 3 (2
        // unique)".
        server.serve("/7.html", "text/html", "<html><body>3,1,5,32,2,128,Night Song</body></html>");
        Dialog dialog = trackInfo(open(), 3);
        assertEquals("Live station" + NL + NL + "Night Song", shown(dialog, R.id.title_text));
        assertEquals("The station is online" + NL + "Listeners: 3 (2 unique)" + NL + "Peak listeners: 5" + NL
                + "Maximum listeners: 32" + NL + "Bit rate: 128 kbps", shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void anUnreachableStationShowsTheInfoAndIsNotAskedAgain() {
        Audio457504 activity = open();
        Dialog dialog = trackInfo(activity, 3);
        assertEquals("Live station", shown(dialog, R.id.title_text));
        assertNull(shown(dialog, R.id.shoutcast_text));
        // Nothing is served for /7.html, so the lookup gets a 404, and the stream URL is expected
        // in lastErrorHtml.
        assertEquals("http://localhost:8000/stream", activity.lastErrorHtml);
        // This answer is served only after the failure, and the reopened dialog still has just the
        // title, so the station is not queried again.
        server.serve("/7.html", "text/html", "<html><body>3,1,5,32,2,128,Night Song</body></html>");
        dialog.dismiss();
        assertEquals("Live station", shown(trackInfo(activity, 3), R.id.title_text));
    }

    @Test
    public void anAssetThatCannotBeOpenedShowsTitleAndDescription() {
        Audio457504 activity = open();
        Playlist playlist = ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).playlist;
        // Opening lost.wav as an asset fails, so only the item's own title and description can
        // fill the dialog.
        playlist.items.set(1, new AudioItem("Lost tone", "Gone from the app", "lost.wav", AudioItem.Source.ASSET));
        Dialog dialog = trackInfo(activity, 1);
        assertEquals("Lost tone", shown(dialog, R.id.title_text));
        assertEquals("Gone from the app", shown(dialog, R.id.description_text));
        assertNull(shown(dialog, R.id.artist_text));
    }

    @Test
    public void noPendingItemToastsAndCancellingStopsTheLookup() {
        Audio457504 activity = open();
        // Dialog id 3 is the track info dialog, and showing it with no item chosen from the menu
        // gives a toast instead.
        activity.showDialog(3);
        host.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());

        ScreenTest.openContextMenu(activity, 2);
        ScreenTest.choose(activity, "Track info");
        // The task is kept in a local so that its cancelled state can still be checked after the
        // dialog is cancelled.
        TrackInfoTask task = activity.trackInfoTask;
        ShadowDialog.getLatestDialog().cancel();
        host.idle();
        assertTrue(task.isCancelled());
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void aRotationKeepsTheTrackInfoState() throws Exception {
        String asset = "asset@" + host.app.getAssets().openFd("Audio457504/tone_e.wav").getStartOffset();
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Tuners");
        Audio457504 activity = open();
        trackInfo(activity, 1);
        controller.recreate();
        host.idle();
        // Rebuilding the dialog from this state is the platform's (managed dialogs), not run by this host.
        Audio457504 recreated = controller.get();
        assertNotSame(activity, recreated);
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Tone E", recreated.trackInfoTitle);
        assertEquals("The Tuners", recreated.trackInfoArtist);
        assertEquals("A 659 Hz tone, stored in the app", recreated.trackInfoDescription);
    }

    @Test
    public void aLookupRunningAtARotationIsPreparedAgainBeforeThePlaylistIsLoaded() {
        Audio457504 activity = open();
        ScreenTest.openContextMenu(activity, 0);
        ScreenTest.choose(activity, "Track info");
        controller.recreate();
        Audio457504 recreated = controller.get();
        // As the platform does for a restored managed dialog, while the saved playlist is still loading.
        recreated.onPrepareDialog(3, new Dialog(recreated));
        // Idling after the prepare lets the lookup that was running at the rotation finish for
        // position 0, though the saved playlist had not loaded yet.
        host.idle();
        assertTrue(recreated.showingTrackInfo);
        assertEquals("Tone A", recreated.trackInfoTitle);
    }

    @Test
    public void aPageThatIsNotAStatusLineAndFailedFetchesHaveTheirCodes() {
        assertNull(MetadataFetcher.parse("<html><body>Not a station</body></html>"));
        // A status line whose numeric field is not a number is rejected as well.
        assertNull(MetadataFetcher.parse("1,x,3,4,5,6,t"));

        // A page without a status line gives ERROR_UNREADABLE, a port with nothing listening gives
        // ERROR_UNREACHABLE, and a string that is not a URL gives ERROR_BAD_URL.
        server.serve("/7.html", "text/html", "<html><body>Sign in</body></html>");
        assertFetchFails("http://localhost:8000/stream", MetadataFetcher.ERROR_UNREADABLE);
        assertFetchFails("http://localhost:9/stream", MetadataFetcher.ERROR_UNREACHABLE);
        assertFetchFails("not a url", MetadataFetcher.ERROR_BAD_URL);
    }

    private static void assertFetchFails(String url, int code) {
        try {
            MetadataFetcher.fetch(url);
            // fail() throws AssertionError, which the catch below does not take, so a fetch that
            // returns normally fails the test.
            fail();
        } catch (MetadataFetcher.FetchException e) {
            assertEquals(code, e.code);
        }
    }
}
