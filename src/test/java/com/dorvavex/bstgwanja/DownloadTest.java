/*
 * Exercises the download paths end to end under Robolectric: a local TestServer serves or holds
 * the remote track, the activity's context menu at position 2 queues downloads, and Host idles the
 * app until quiet. A receiver registered before the activity starts records each local broadcast
 * from the file downloader and audio cache as its action without the package prefix, plus any
 * error message, and on each PROGRESS broadcast records the download notification's progress
 * value. Tests then check the broadcast sequence, the cache map's statuses and paths, the file on
 * external storage and whether the cache service has left the foreground.
 */
package com.dorvavex.bstgwanja;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the audio cache, through the activity's context menu and the cache services.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The cache key the tests check; TestServer answers its path, /remote.wav, when a test serves
     * or holds it, and without that the download ends in ERROR, as the error test relies on.
     */
    static final String URL = "http://localhost:8000/remote.wav";
    /**
     * A body of 150004 characters starting with RIFF; the first test expects three PROGRESS
     * broadcasts for it, the last reporting the full length.
     */
    static final String AUDIO = "RIFF" + "x".repeat(150000);

    @Rule
    public final Host host = new Host();
    @Rule
    public final TestServer server = new TestServer();
    private final List<String> events = new ArrayList<>();
    private final List<Integer> progress = new ArrayList<>();
    /**
     * The last PROGRESS intent, kept to read the downloader's extras after the run.
     */
    private Intent lastDownloaderEvent;
    private ActivityController<Audio457504> controller;

    private Audio457504 open() {
        IntentFilter filter = new IntentFilter();
        // Only filters with the default category match the app's broadcasts, as the one built by
        // hand at the end of this class shows.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[]{"FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "FileDownloader.broadcast.ERROR", "AudioCache.broadcast.ALREADY_IN_CACHE",
                "AudioCache.broadcast.DELETED", "AudioCache.broadcast.ERROR", "AudioCache.broadcast.DOWNLOADED"}) {
            filter.addAction("com.dorvavex.bstgwanja." + action);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String extra = intent.getStringExtra("com.dorvavex.bstgwanja.extra.ERROR_MESSAGE");
                // Recorded as, for example, "FileDownloader.broadcast.ERROR The server sent
                // text/html instead of audio".
                events.add(intent.getAction().replace("com.dorvavex.bstgwanja.", "")
                        + (extra != null ? " " + extra : ""));
                if (intent.getAction().endsWith("PROGRESS")) {
                    lastDownloaderEvent = intent;
                    // Read while the broadcast is delivered, so each entry is the notification's
                    // progress at that moment.
                    progress.add(shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                            .getNotification(R.id.audio_download_notification).extras.getInt(Notification.EXTRA_PROGRESS));
                }
            }
        }, filter);
        controller = Robolectric.buildActivity(Audio457504.class).setup();
        host.idle();
        // Broadcasts from activity startup are dropped so each test sees only what its own steps
        // cause.
        events.clear();
        return controller.get();
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private void choose(Audio457504 activity, String entry) {
        // Opens the context menu of the entry at position 2 and picks the item by its title.
        ScreenTest.openContextMenu(activity, 2);
        ScreenTest.choose(activity, entry);
    }

    @Test
    public void downloadFetchesIntoTheCacheAndASecondOneIsAlreadyThere() {
        server.serve("/remote.wav", "audio/wav", AUDIO);
        Audio457504 activity = open();
        choose(activity, "Download");
        // Choosing only queues: the status is QUEUED until idle lets the download run.
        assertEquals(CacheItem.Status.QUEUED, cache().cacheMap.getStatus(URL));
        host.idle();
        // The downloader announces start, three progress steps and its finish before the cache
        // reports the item downloaded.
        assertEquals(List.of("FileDownloader.broadcast.DOWNLOADING", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.PROGRESS",
                "FileDownloader.broadcast.DOWNLOADED", "AudioCache.broadcast.DOWNLOADED"), events);
        CacheItem item = cache().getItem(URL);
        assertEquals(CacheItem.Status.DOWNLOADED, item.status);
        assertEquals(AUDIO.length(), new File(item.path).length());
        assertTrue(item.path.startsWith(Environment.getExternalStorageDirectory().getPath()));
        assertEquals(3, progress.size());
        assertEquals(AUDIO.length(), (int) progress.get(2));
        assertEquals(URL, lastDownloaderEvent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI"));
        assertEquals(item.path, lastDownloaderEvent.getStringExtra("com.dorvavex.bstgwanja.extra.TO_PATH"));
        // The cache file name rides along with the finished download; the last test shows a
        // DOWNLOADED broadcast naming another file updates that file instead of the running cache.
        assertEquals("audio_cache.dat", lastDownloaderEvent.getStringExtra("com.dorvavex.bstgwanja.extra.AUDIO_CACHE_FILENAME"));
        // With the queue empty the cache service has left the foreground.
        assertTrue(shadowOf(cache()).isForegroundStopped());

        events.clear();
        choose(activity, "Download");
        host.idle();
        // A second Download of a cached track starts no downloader at all.
        assertEquals(List.of("AudioCache.broadcast.ALREADY_IN_CACHE"), events);
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        server.serve("/remote.wav", "audio/wav", AUDIO);
        Audio457504 activity = open();
        choose(activity, "Download and play");
        host.idle();
        AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Remote tone", player.getTrackTitle());
        // Playback comes from the downloaded file, not a stream of the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadAndRemovesThePartialFile() throws Exception {
        // hold keeps the response back until release, so the download is still running when
        // cancelled.
        server.hold("/remote.wav", "audio/wav", AUDIO);
        Audio457504 activity = open();
        choose(activity, "Download");
        // idleUntil polls without waiting for the workers, which the held response keeps busy.
        host.idleUntil(() -> cache().cacheMap.getStatus(URL) == CacheItem.Status.DOWNLOADING);
        assertTrue(ScreenTest.openContextMenu(activity, 2).contains("Cancel download"));
        ScreenTest.choose(activity, "Cancel download");
        // Waits until the cancel's start intent has been handed to the service.
        host.idleUntil(() -> shadowOf(host.app).peekNextStartedService() == null);
        // Releasing the server lets the interrupted download finish off; afterwards the item is
        // CANCELLED and its partial file is gone.
        server.release();
        host.idle();
        assertEquals(CacheItem.Status.CANCELLED, cache().cacheMap.getStatus(URL));
        assertFalse(new File(cache().getPath(URL)).exists());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFileAndAFailedDeleteIsAnError() {
        server.serve("/remote.wav", "audio/wav", AUDIO);
        Audio457504 activity = open();
        choose(activity, "Download");
        host.idle();
        String path = cache().getPath(URL);
        events.clear();
        choose(activity, "Delete download");
        host.idle();
        assertFalse(new File(path).exists());
        // Deleting sends the item back to READY and takes Delete download off the menu.
        assertEquals(CacheItem.Status.READY, cache().cacheMap.getStatus(URL));
        assertEquals(List.of("AudioCache.broadcast.DELETED"), events);
        assertFalse(ScreenTest.openContextMenu(activity, 2).contains("Delete download"));

        // A non-empty folder in the file's place cannot be removed by File.delete, so the cache
        // reports an ERROR naming the path.
        File folder = new File(path + ".d");
        assertTrue(new File(folder, "inside").mkdirs());
        cache().cacheMap.setPath(URL, folder.getPath());
        // Marked downloaded again so the menu offers Delete download.
        cache().cacheMap.setDownloaded(URL, true);
        events.clear();
        choose(activity, "Delete download");
        host.idle();
        assertEquals(List.of("AudioCache.broadcast.ERROR Unable to delete " + folder.getPath()), events);
    }

    @Test
    public void resetProgressSetsItToZero() {
        Audio457504 activity = open();
        cache().cacheMap.setProgress(URL, 40);
        choose(activity, "Reset progress");
        // Reset takes effect without idling.
        assertEquals(0, cache().getItem(URL).progress);
    }

    @Test
    public void theCacheIsSavedAndLoadedAgainAndALeftoverFileIsMergedIn() throws Exception {
        // A cache map saved under the older file name; on open the service merges its items,
        // deletes that file and records it as not found.
        AudioCacheMap leftover = new AudioCacheMap(null);
        leftover.setStatus("http://localhost:8000/old.wav", CacheItem.Status.DOWNLOADED);
        leftover.save(host.app, "Audio457504_cache.dat");
        server.serve("/remote.wav", "audio/wav", AUDIO);
        Audio457504 activity = open();
        assertTrue(cache().hasItem("http://localhost:8000/old.wav"));
        assertFalse(host.app.getFileStreamPath("Audio457504_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio457504_cache.dat"));
        choose(activity, "Download");
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADED,
                AudioCacheMap.load(host.app, "audio_cache.dat").getStatus(URL));

        // A new process: nothing in memory, the cache file on disk.
        controller.pause().stop().destroy();
        // Dropping the in-memory cache and unloading the file acts like a fresh process, so what
        // follows comes from disk.
        AudioCacheService.putCache("audio_cache.dat", null);
        cache().unloadCacheFile("audio_cache.dat");
        controller = Robolectric.buildActivity(Audio457504.class).setup();
        List<String> loading = new ArrayList<>();
        // The FILENAME extras of all started services show which cache files the new activity
        // asked to load: the current one and not the old one.
        for (Intent started : shadowOf(host.app).getAllStartedServices()) {
            loading.add(started.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME"));
        }
        assertTrue(loading.toString(), loading.contains("audio_cache.dat") && !loading.contains("Audio457504_cache.dat"));
        host.idle();
        assertEquals(CacheItem.Status.DOWNLOADED, cache().cacheMap.getStatus(URL));
        assertTrue(cache().hasItem("http://localhost:8000/old.wav"));
    }

    @Test
    public void syncOnConnectingResetsVanishedFilesAndFlagsDownloadedOnes() throws Exception {
        Audio457504 activity = open();
        // createPath gives where the URL's download belongs; an empty file there counts as
        // present.
        File file = new File(cache().cacheMap.createPath(URL));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cache().cacheMap.setPath(URL, file.getPath());
        cache().cacheMap.setStatus(URL, CacheItem.Status.DOWNLOADED);
        // tone_a.wav claims a downloaded file that does not exist.
        cache().cacheMap.setPath("tone_a.wav", file.getPath() + ".gone");
        cache().cacheMap.setStatus("tone_a.wav", CacheItem.Status.DOWNLOADED);
        // Stopping and restarting the activity reconnects to the cache service, which checks the
        // files: an existing one gets pinned and a vanished one goes back to NONE.
        controller.pause().stop();
        controller.restart().resume();
        host.idle();
        assertTrue(cache().getItem(URL).pinned);
        assertEquals(CacheItem.Status.NONE, cache().getItem("tone_a.wav").status);
    }

    @Test
    public void errorsEndTheItemInErrorAndNoStorageQueuesNothing() {
        // Nothing is served yet, so this first download ends in ERROR.
        Audio457504 activity = open();
        choose(activity, "Download");
        host.idle();
        assertEquals(CacheItem.Status.ERROR, cache().cacheMap.getStatus(URL));
        assertTrue(events.get(0), events.get(0).startsWith("FileDownloader.broadcast.ERROR"));

        // A text/html reply is rejected with a message naming the type.
        server.serve("/remote.wav", "text/html", "<html>Sign in</html>");
        choose(activity, "Download");
        host.idle();
        assertEquals(CacheItem.Status.ERROR, cache().cacheMap.getStatus(URL));
        assertTrue(events.toString(), events.contains("FileDownloader.broadcast.ERROR The server sent text/html instead of audio"));

        // With storage unmounted, Download changes nothing and starts no service, checked without
        // idling.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        cache().cacheMap.setStatus(URL, CacheItem.Status.NONE);
        choose(activity, "Download");
        assertEquals(CacheItem.Status.NONE, cache().cacheMap.getStatus(URL));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(cache()).isForegroundStopped());
    }

    @Test
    public void theForegroundEndsWithTheLastDownloadAndAnotherFileGoesToTheUpdater() throws Exception {
        // remote.wav finishes at once while second.wav is held, so the foreground must last until
        // the second download ends.
        server.serve("/remote.wav", "audio/wav", AUDIO).hold("/second.wav", "audio/wav", AUDIO);
        open();
        cache().enqueue(URL);
        cache().enqueue("http://localhost:8000/second.wav");
        host.idleUntil(() -> cache().cacheMap.getStatus(URL) == CacheItem.Status.DOWNLOADED);
        assertFalse(shadowOf(cache()).isForegroundStopped());
        assertTrue(cache().isPending("http://localhost:8000/second.wav"));
        server.release();
        host.idle();
        assertTrue(shadowOf(cache()).isForegroundStopped());
        assertFalse(cache().isPending("http://localhost:8000/second.wav"));

        // A finished download naming another cache file is written into other.dat and stays out of
        // the running cache.
        Intent done = new Intent("com.dorvavex.bstgwanja.FileDownloader.broadcast.DOWNLOADED")
                .addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", "http://localhost:8000/other.wav")
                .putExtra("com.dorvavex.bstgwanja.extra.TO_PATH", "/sdcard/other.wav")
                .putExtra("com.dorvavex.bstgwanja.extra.AUDIO_CACHE_FILENAME", "other.dat");
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(done);
        host.idle();
        AudioCacheMap other = AudioCacheMap.load(host.app, "other.dat");
        assertEquals(CacheItem.Status.DOWNLOADED, other.getStatus("http://localhost:8000/other.wav"));
        assertEquals("/sdcard/other.wav", other.getPath("http://localhost:8000/other.wav"));
        assertFalse(cache().hasItem("http://localhost:8000/other.wav"));
    }
}
