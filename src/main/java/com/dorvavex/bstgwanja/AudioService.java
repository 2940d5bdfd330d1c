/*
 * Runs one MediaPlayer at a time over the current Playlist. It is driven by started actions (play,
 * pause, stop, next and previous) and by direct calls from a client bound through ServiceBinder. A
 * play request for a playlist the service does not hold is parked while a PendingIntent is fired
 * to load it. The static onPlaylistLoaded and onPlaylistExpanded then hand the playlist to the
 * running instance on the main thread, which plays the parked track. Each state change is copied
 * into the playlist and broadcast locally.
 */
package com.dorvavex.bstgwanja;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays a playlist with MediaPlayer. Started with the play, pause, stop, previous and next
 * actions, bound by the player screen, and reports its state with local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {Preparing, Playing, Paused, Stopped}

    private static final String ACTION = "com.dorvavex.bstgwanja.audio.action.";
    private static final String BROADCAST = "com.dorvavex.bstgwanja.broadcast.";
    private static final String EXTRA = "com.dorvavex.bstgwanja.extra.";
    /** The cache file that all player screens share. */
    private static final String CACHE_FILE = "audio_cache.dat";

    // The running service, for the static hand-over of loaded playlists.
    private static AudioService instance;

    /** The index to start from when the playlist has no current track. */
    int startIndex;

    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * Set only by onPrepared and cleared by release. getPosition, getDuration and seekTo query the
     * player only while it is true.
     */
    private boolean prepared;
    /**
     * True only when the current track's data source is its URL rather than an asset or a cached
     * file.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    // A play request waiting for its playlist to be loaded.
    private Intent waitingPlayIntent;
    /**
     * handOver posts through this main-looper handler, so the hand-over runs on the main thread
     * whatever thread loaded the playlist.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
        // Registers this service as the target of handOver; onDestroy clears the field only if it
        // still points here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            // A request without a playlist id, or for the playlist already held, plays at once. A
            // TRACK_INDEX of -1 means the current track or startIndex.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                waitForPlaylist(intent);
            } else {
                play(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1));
            }
        } else if (getPauseAction().equals(action)) {
            pause();
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (playlist != null) {
                // moveTo ignores a negative index from advance or previous.
                moveTo(playlist.advance(Playlist.AdvanceReason.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null) {
                moveTo(playlist.previous());
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted just to receive a
        // null intent.
        return START_NOT_STICKY;
    }

    /**
     * Keeps a play request whose playlist the service does not hold, and asks the playlist
     * manager to load it.
     */
    private void waitForPlaylist(Intent intent) {
        waitingPlayIntent = intent;
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent drops the parked request, since no load will arrive to
                // complete it.
                waitingPlayIntent = null;
            }
        }
    }

    /** Hands a freshly loaded playlist to a play request waiting for it. */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    /** Hands an expanded playlist to a play request waiting for it. */
    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    private static void handOver(final Playlist loaded) {
        // Does nothing when no instance is running or the playlist is null; the match against the
        // waiting request is done later, on the main thread.
        final AudioService service = instance;
        if (service == null || loaded == null) {
            return;
        }
        service.handler.post(new Runnable() {
            @Override
            public void run() {
                Intent waiting = service.waitingPlayIntent;
                int index = waiting != null ? waiting.getIntExtra(EXTRA + "TRACK_INDEX", -1) : -1;
                // The playlist is taken only if its id matches the parked request and the
                // requested index is valid in it. Otherwise the request stays parked for a later
                // load or expansion.
                if (waiting != null && ObjectUtils.equal(loaded.id, waiting.getStringExtra(EXTRA + "PLAYLIST_ID"))
                        && loaded.isValidIndex(index)) {
                    service.waitingPlayIntent = null;
                    service.setPlaylist(loaded);
                    service.play(index);
                }
            }
        });
    }

    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index < 0) {
            // Example: with current index 3 valid, -1 becomes 3; with no valid current index it
            // becomes startIndex.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        // Resumes in place only when paused on the same index and the item there has the same URL
        // as the loaded one. Anything else rebuilds the player through playTrack, and an invalid
        // index does nothing.
        if (state == PlaybackState.Paused && index == playlist.getCurrentIndex()
                && AudioItem.isSame(currentItem, playlist.getItem(index))) {
            player.start();
            setState(PlaybackState.Playing);
        } else if (playlist.isValidIndex(index)) {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        // The old player is released before the new one is built, so only one MediaPlayer exists
        // at a time.
        release();
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            streaming = false;
            if (currentItem.isAssetTrack()) {
                // MediaPlayer lets the caller close the descriptor once setDataSource returns, so
                // it is closed here.
                AssetFileDescriptor afd = getAssets().openFd(currentItem.assetPath(playlist.folder));
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                String cached = cachedPath(currentItem.url);
                // A downloaded copy from the shared cache wins over the URL; streaming records
                // which of the two was used.
                streaming = cached == null;
                player.setDataSource(cached != null ? cached : currentItem.url);
            }
            setState(PlaybackState.Preparing);
            broadcastText(currentItem.title);
            // prepareAsync returns at once. Playback begins in onPrepared, and a failure arrives
            // in onError.
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // I/O and runtime failures alike end in fail, with the exception's message or, if it
            // has none, its text.
            fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    /** The file the audio cache holds as downloaded for the URL, or null. */
    static String cachedPath(String url) {
        // Only the registry's copy of the shared cache file is consulted; until it is registered
        // this returns null for every URL.
        AudioCacheMap map = AudioCacheService.getCache(CACHE_FILE);
        if (map != null && url != null && map.isCached(url)) {
            String path = map.getPath(url);
            // A pinned entry whose file has since been deleted is ignored, so playback falls back
            // to the URL.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    /** Moves to a new track: it plays if a track was loaded, else only becomes current. */
    private void moveTo(int index) {
        if (index < 0) {
            return;
        }
        if (player != null) {
            playTrack(index);
        } else {
            // With no player yet, only a state broadcast is sent and no playback starts.
            broadcastState();
        }
    }

    private void pause() {
        // Only a Playing track can pause; calls while Preparing, Paused or Stopped do nothing.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlaybackState.Stopped);
    }

    private void fail(String message) {
        // Stops first, so receivers of ERROR already see the Stopped state.
        release();
        setState(PlaybackState.Stopped);
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(intent);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // At track end the playlist chooses the next index; a negative result stops playback and
        // releases the player.
        int next = playlist != null ? playlist.advance(Playlist.AdvanceReason.TRACK_ENDED) : -1;
        if (next >= 0) {
            playTrack(next);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.unable_to_play_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist so whoever holds the playlist can read the state without
            // the service.
            playlist.playbackState = newState;
        }
        broadcastState();
    }

    private void broadcastState() {
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "STATE", state.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(intent);
    }

    private void broadcastText(String text) {
        Intent intent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "NOW_PLAYING_TEXT", text);
        broadcaster.sendBroadcast(intent);
    }

    /** Readies the service for its playlist without interrupting what plays. */
    public void prepare(boolean playNow) {
        if (playlist == null) {
            return;
        }
        // Example: with current index -1 and startIndex 2 valid, the current index becomes 2; a
        // valid current index is kept.
        if (!playlist.isValidIndex(playlist.getCurrentIndex()) && playlist.isValidIndex(startIndex)) {
            playlist.setCurrentIndex(startIndex);
        }
        playlist.playbackState = state;
        // Starts playback only when no player exists, so a track that is playing or paused is not
        // interrupted.
        if (playNow && player == null) {
            play(-1);
        }
    }

    public PlaybackState getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public int getPosition() {
        // -1 signals that no track is prepared; the player is not queried before onPrepared.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /** True while no track is prepared. */
    public boolean isLoading() {
        return !prepared;
    }

    /** True when the track plays from a URL rather than an asset or a cached file. */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    public boolean hasTrack() {
        return player != null;
    }

    public String getTrackTitle() {
        // Returns "" rather than null when nothing is loaded or the title is missing.
        return currentItem != null && player != null && currentItem.title != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return player != null ? currentItem : null;
    }

    public void seekTo(int position) {
        // Seeks and broadcasts the new position only for a prepared track; otherwise the call does
        // nothing.
        if (prepared) {
            player.seekTo(position);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA + "SEEK_POSITION", position);
            broadcaster.sendBroadcast(intent);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }
}
