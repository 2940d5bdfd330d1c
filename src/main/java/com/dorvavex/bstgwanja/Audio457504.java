package com.dorvavex.bstgwanja;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio457504 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.PlaylistItemClickListener, PlaylistAdapter.PlaylistContextMenuListener {
    // Debug flag.
    private static boolean debugEnabled = true;

    // Helper object for checking our parent activity reachability.
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();

    // Activity index to use for fetching activity titles.
    int activityIndex = -1;

    // Activity request code for "OK to write settings?" dialog.
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // The request code and track index we need to save while waiting for a permission grant.
    private int permissionRequestCode = -1;
    private int permissionValue = -1;

    // The player type to use for playing audio.
    private PlayerType playerType = PlayerType.STREAM;

    // Toast for displaying messages.
    private Toast toast = null;

    // Color for highlighting text, icons, etc.
    private int highlightColor = -536870913;

    // Dimmed version of the highlight color, used for the shuffle and repeat indicators.
    private int dimColor = -536870913;

    // Background color of the music controls, taken from the toolbar swatch.
    private int toolbarColor;

    // Our audio service, into which we inject the playlist.
    private AudioService audioService;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheObserver cacheObserver;

    // Binding state of the audio service.
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;

    // Our audio service broadcast receiver.
    private AudioServiceReceiver audioServiceReceiver;

    // Receiver for Set Ringtone Service broadcasts.
    private SetRingtoneReceiver setRingtoneReceiver;

    // Local broadcast manager.
    private LocalBroadcastManager broadcastManager;

    // Receiver for Playlist Manager broadcasts.
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Task that checks the cache state of the playlist's tracks.
    private CacheSyncTask cacheSyncTask;

    // Text shown in the track title field.
    private String statusText;

    // Our playlist.
    private Playlist playlist;

    // Recycler view for displaying the playlist.
    protected RecyclerView playlistView;

    // Layout manager for the recycler view - this also lets us query stuff like first/last visible item position, etc.
    protected LinearLayoutManager layoutManager;

    // Refresh action item and its state.
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Track info dialog state.
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastErrorHtml;

    // Player controls.
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Configuration flags.
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareIconEnabled = true;

    // Flag for whether our current playlist is expandable, or static only.
    private boolean playlistExpandable;

    // Whether track 0 should be played once the playlist and the service are ready.
    private boolean autoPlayPending;

    // Set while the activity is being recreated for a configuration change.
    private boolean configurationChanging;

    // Index of the track we should be playing, if any. This will come from the extras that may be included in the
    // intent that started us.
    private int pendingAutoPlayTrack = -1;

    // Whether the next blink step shows the current time.
    private boolean blinkVisible = false;

    // Handler for posting dialog updates to the main thread.
    private final Handler handler = new Handler();

    // Display rotation at creation time.
    private int rotation = -1;

    /**
     * Connection to the audio service. On connect it either adopts the service's playlist, when
     * that playlist matches ours, or hands ours to the service, when the service has none. Then it
     * consumes any pending auto-play request exactly once.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
            serviceBound = true;
            refreshControls();
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Matching playlists: our copy is replaced by the service's instance, so the
                    // activity and the service share one object. That keeps the current index and
                    // playback state in step, and the adapter is rebound to the same instance.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.prepare(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                }
                // An explicit track index from the starting intent takes precedence over the
                // generic play-from-start flag. Both are cleared afterwards so a later reconnect
                // cannot replay the request.
                if (pendingAutoPlayTrack >= 0) {
                    playTrackAt(pendingAutoPlayTrack);
                    pendingAutoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist is loaded yet. The icons then come from the saved
            // preferences alone.
            updateShuffleAndRepeatIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset. audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection to the cache service. On connect it makes the shared cache file the active one
     * and folds this activity's own cache file into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache service to the shared cache file.
            // If another file is active, its data is saved before it is unloaded, so entries held
            // only in memory are not lost when switching. With no active file name, the shared
            // file is loaded with the flag set to true. When the service has no cache data at all,
            // the flag is false.
            if (audioCacheService.cacheMap != null) {
                if (!"audio_cache.dat".equals(audioCacheService.currentFile)) {
                    if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0) {
                        audioCacheService.selectFile("audio_cache.dat", true);
                    } else {
                        audioCacheService.save(audioCacheService.currentFile);
                        audioCacheService.unloadCacheFile(audioCacheService.currentFile);
                        audioCacheService.selectFile("audio_cache.dat", false);
                    }
                }
            } else {
                audioCacheService.selectFile("audio_cache.dat", false);
            }

            // Merge this activity's own cache file into the shared one.
            // The merge runs in a separate loader service with MERGE_AND_DELETE. It is skipped
            // when that file is already loaded or is itself the active file, so it is not merged
            // into itself twice.
            if (!AudioCacheService.isCacheFileLoaded(audioCacheService, "Audio457504_cache.dat")
                    && !"Audio457504_cache.dat".equals(audioCacheService.currentFile)) {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.dorvavex.bstgwanja.extra.FILENAME", "Audio457504_cache.dat");
                intent.putExtra("com.dorvavex.bstgwanja.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio457504.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // The observer is dropped along with the connection, so a rebind starts without a
            // stale observer.
            cacheObserver = null;
        }
    };

    // Blinks the "current position" time while the player is paused.
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Updates the seek bar and current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // Reposts itself every 1000 ms only while the service reports playing. Pausing or stopping
        // therefore ends the loop without an explicit cancel. A position of -1 means the service
        // has none, and the field shows 0:00.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrent(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrent("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the name of the analytics event for this activity.
     *
     * @return the event name.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Formats the track name for sharing.
     *
     * @param item the {@link AudioItem} for the current track
     * @return the track name formatted for sharing, or "" for a track with no title and no URL.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";
                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }

                text = title;
            } else {
                if (item.url != null && item.url.length() > 0) {
                    text = item.url;
                }
            }
        }
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Refreshes the seek bar, time fields, track title and play/pause buttons.
     */
    private void refreshControls() {
        // Set up the seek bar.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // When the service is missing or bound to another playlist, every control is reset to
            // its idle state. The list is redrawn so no row keeps showing a playing state.
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setTimeCurrent("0:00");
                setTimeTotal("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is only taken from the service when nothing is shown yet or "no
                    // track" is shown. A title set by a broadcast, such as an error message, is
                    // not overwritten.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    // Update the seek bar progress.
                    int position = audioService.getPosition();
                    String progressText;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        progressText = TimeFormat.format(position);
                    } else {
                        // -1 from the service is shown as position 0 rather than passed to the
                        // seek bar.
                        position = 0;
                        seekBar.setProgress(position);
                        progressText = "0:00";
                    }
                    setTimeCurrent(progressText);

                    String totalTime;
                    int duration = audioService.getDuration();
                    if (duration != -1) {
                        totalTime = TimeFormat.format(duration);
                    } else {
                        totalTime = "0:00";
                    }
                    setTimeTotal(totalTime);

                    // Keep the progress updated while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // Progress changes made by code, including the once-a-second updater, are ignored.
                // Only user drags seek, and only when the service is playing this playlist.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Set the player position to the desired seek position if we get a user change.
                        // Otherwise, ignore progress change events that occur via code instead of user
                        // interaction, because we generate those on an interval.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setTimeCurrent(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // Called last so the buttons reflect the state read after the seek bar was
                // configured.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Raise an alert if the system requires permission to update system settings.
     *
     * @param requestCode 1 = ringtone, 2 = notification sound, 3 = alarm sound
     * @param type        the index of the track
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        permissionRequestCode = requestCode;
        permissionValue = type;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionRationale(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // OK to proceed: open the system settings screen. The result arrives in onActivityResult().
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The settings screen is opened for this package only, so the user toggles
                        // the permission for this app.
                        intent.setData(Uri.parse("package:com.dorvavex.bstgwanja"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE: // Cancel pressed
                    default:
                        break;
                }
                permissionRequestCode = -1;
                permissionValue = -1;
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                permissionRequestCode = -1;
                permissionValue = -1;
            }
        });
    }

    /**
     * Sets a track as ringtone, notification sound or alarm sound.
     *
     * @param trackIndex the index of the track.
     * @param type       the sound type, as in RingtoneManager.
     */
    private void setRingtoneOrSound(final int trackIndex, final int type) {
        // Make sure the storage is mounted for read/write.
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            // OK to write to external storage. Make sure we have a playlist.
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    // Live streams can't be set.
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    } else if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                        // The system has no telephony service available - device was a Wi-Fi-only tablet.
                        // If the user selected ringtone, flash a different message and return.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Track item is valid. Get everything packaged up for the intent.
                    Intent intent = new Intent(this, SetRingtoneService.class);

                    // Add the track item.
                    intent.putExtra("com.dorvavex.bstgwanja.SetRingtoneService.AUDIO_ITEM", item);

                    // Add the folder.
                    intent.putExtra("com.dorvavex.bstgwanja.SetRingtoneService.AUDIO_FOLDER", playlist.folder);

                    // Add the type.
                    intent.putExtra("com.dorvavex.bstgwanja.SetRingtoneService.RINGTONE_TYPE", type);

                    // Start the service.
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the ringtone after handling the storage permission request, if needed.
     *
     * @param requestCode Permission request code: 1 = ringtone, 2 = notification sound, 3 = alarm sound.
     * @param trackIndex  Track #.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionValue = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Have rationale: explain it to the user, then request again.
                String message = getString(R.string.file_save_permission_request);
                showPermissionRationale(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // OK to proceed: ask the system for permission.
                                // The onRequestPermissionsResult() callback will return a grant or deny
                                ActivityCompat.requestPermissions(Audio457504.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel pressed
                            default:
                                break;
                        }
                        permissionRequestCode = -1;
                        permissionValue = -1;
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionValue = -1;
                    }
                });
            } else {
                // No rationale: just request the permission..
                // The onRequestPermissionsResult() callback will return a grant or deny
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // We have permission: just set the ringtone.
            switch (permissionRequestCode) {
                case 1:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOrSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            permissionRequestCode = -1;
            permissionValue = -1;
        }
    }

    /**
     * Gets the user-friendly name for a sound type.
     *
     * @param type the sound type.
     * @return the friendly name for the type.
     * @throws IllegalArgumentException if there is no match.
     */
    private String getSoundTypeName(int type) {
        int typeRes;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                typeRes = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeRes = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeRes);
    }

    /**
     * Plays a single track from the playlist.
     *
     * @param index the index of the track.
     */
    private void playTrackAt(final int index) {
        // Send a play intent with the track index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioItem item = null;
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if (adapter != null) {
            Playlist currentPlaylist = adapter.playlist;
            item = currentPlaylist != null ? currentPlaylist.getItem(index) : null;
        }

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.prepare(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.dorvavex.bstgwanja.extra.TRACK_INDEX", index);

            startService(playIntent);
            // Cleared so the next setTrackTitle looks the view up again and applies the new title.
            trackTitleView = null;
            // If the service is not bound yet, binding is started with the play intent itself.
            // serviceBindPending stops onStart from issuing a second bind.
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    /**
     * May be called from a background task callback, so all UI work is posted to the main thread.
     * It closes the progress dialog (id 3), fills the track-info fields and opens the info dialog
     * (id 2). Artist, album and year are always blanked for this path.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastMetadata metadata) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // ShoutcastMetadata.empty() is compared by identity, so only that exact
                    // instance counts as having no metadata.
                    if (metadata != null && metadata != ShoutcastMetadata.empty()) {
                        // Have a shoutcast metadata instance: display it.
                        String lineSep = System.getProperty("line.separator");
                        // Title in the dialog includes the description.
                        String description = metadata.getDescription();
                        // With a non-empty station description the dialog title becomes the track
                        // title, two line separators, then the description.
                        trackInfoTitle = description.length() > 0
                                ? item.title + lineSep + lineSep + metadata.getDescription()
                                : item.title;
                        shoutcast = getString(metadata.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline) +
                                lineSep +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                lineSep +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                lineSep +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                lineSep +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewErrorHtml(item.url);
                }
            });
        }
    }

    /**
     * Ends the track-info lookup: no task runs and no item is pending any more.
     */
    void dismissTrackInfoProgress() {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    /**
     * Makes the next info dialog start at the top.
     */
    void prepareTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the previous info dialog, so the next showDialog(2) builds its view afresh.
     */
    void updateTrackInfoView() {
        removeDialog(2);
    }

    /**
     * Called to display a permission rationale dialog.
     *
     * @param message  the message to display.
     * @param onOK     OK listener
     * @param onCancel Cancel listener
     */
    private void showPermissionRationale(String message, DialogInterface.OnClickListener onOK, DialogInterface.OnCancelListener onCancel) {
        // The positive button and the cancel listener are the two ways out. Each caller's listener
        // tells the buttons apart by the value of which.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOK);
        builder.setNegativeButton(android.R.string.cancel, onOK);
        builder.setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Updates the play/pause buttons.
     * <p/>
     * <p>If we're playing this track list, display the pause button. Otherwise, display the play button.</p>
     *
     * @param playing true if playing, false if not.
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Update the play and pause buttons.
        boolean showPause = playing && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Pause button
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                // We have a track and it's playing
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true if we were passed a new error HTML doc.
     *
     * @param html the HTML text returned to the callback
     */
    private boolean isNewErrorHtml(String html) {
        return html != null && !html.equals(lastErrorHtml);
    }

    /**
     * Returns true if a cached file with the given name exists.
     *
     * @param fileName the cached file name.
     * @return true if the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Sets the time total field.
     *
     * @param text the time total field text.
     */
    private void setTimeTotal(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Displays a toast message.
     *
     * @param message the message to display
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // Create the toast once and reuse it, so a new message replaces the old one.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Apply theme colors.
     *
     * @param highlightColor the highlight color to use, or -1 for the theme's color
     */
    private void applyThemeColors(int highlightColor) {
        // Figure out which color we want to use for highlighting things.
        // If 0xFFFFFFFF came in, fall back to our theme's highlight color.
        if (highlightColor == -1) {
            int toolbarResId = ThemeAttrs.getAttrResId(this, R.attr.toolbar_theme);
            if (toolbarResId != 0) {
                highlightColor = ThemeAttrs.getThemeColor(ThemeAttrs.resolveTheme(this, toolbarResId));
                this.highlightColor = highlightColor;
            }
        } else {
            // Using this as the new highlight color
            this.highlightColor = highlightColor;
        }
        // The dim color starts equal to the highlight and is only darkened when a toolbar theme
        // exists.
        dimColor = this.highlightColor;

        // Dim the highlight color according to the toolbar theme, if there is one.
        int toolbarResId = ThemeAttrs.getAttrResId(this, R.attr.toolbar_theme);
        if (toolbarResId != 0) {
            dimColor = ThemeAttrs.getThemeDimColor(
                    ThemeAttrs.resolveTheme(this, toolbarResId), this.highlightColor);
        }

        // Tint the buttons.
        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(this.highlightColor);
        }
        TextView timeCurrentTextView = findViewById(R.id.time_current);
        if (timeCurrentTextView != null) {
            timeCurrentTextView.setTextColor(this.highlightColor);
        }
        ImageView previousIcon = findViewById(R.id.prev);
        if (previousIcon != null) {
            previousIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(this.highlightColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat use the dimmed color.
        ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            shuffleIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            repeatIcon.setColorFilter(this.dimColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalTextView = findViewById(R.id.time_total);
        if (timeTotalTextView != null) {
            timeTotalTextView.setTextColor(this.highlightColor);
        }
    }

    /**
     * Sets the track title.
     *
     * @param text the text to display
     */
    private void setTrackTitle(String text) {
        // statusText is kept even when the view is missing, so it can be saved in
        // onSaveInstanceState and checked against "no track".
        statusText = text;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Sets the current time text.
     *
     * @param text the text for the current time.
     */
    private void setTimeCurrent(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Shows the refresh action item, if present.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // If initialization is pending, save this as the one to pick up in onCreateOptionsMenu().
            startProgressWhenReady = true;
        }
    }

    /**
     * Hides the refresh action item, if present.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            // Stop the refresh item animation.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
        }
        // Also cancels any deferred start, so a menu created later does not show progress that has
        // already finished.
        startProgressWhenReady = false;
    }

    /**
     * Refreshes the playlist view.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            // Nothing to do.
            return;
        }

        // Rebind the adapter.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Move to the position of the last item.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }

        // Auto-play
        if (playlist != null && audioService != null) {
            Playlist servicePlaylist;
            if (pendingAutoPlayTrack >= 0) {
                servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.matches(servicePlaylist);
                // && binds tighter than ||. The track plays when the service is loading, or when
                // it is paused on a different playlist, and never while it is playing. The pending
                // request is cleared either way.
                if (audioService.isLoading() || audioService.isPaused() && !matches) {
                    playTrackAt(pendingAutoPlayTrack);
                }
                pendingAutoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                servicePlaylist = audioService.getPlaylist();
                boolean matches = playlist.matches(servicePlaylist);
                if (audioService.isLoading() || audioService.isPaused() && !matches) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track if possible.
     *
     * @param newPlaylist the new playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Called before the field comparison below.
                Playlist.prepareMerge();
                // same stays true when our playlist is the service's instance, or equals it field
                // by field. In that case no index search is needed.
                boolean same = true;
                if (playlist != servicePlaylist) {
                    if (playlist != null) {
                        if (!ObjectUtils.equal(servicePlaylist.source, playlist.source)
                                || !ObjectUtils.equal(servicePlaylist.id, playlist.id)
                                || !ObjectUtils.equal(servicePlaylist.className, playlist.className)
                                || !ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.loadMode, playlist.loadMode)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.title, playlist.title)
                                || !ObjectUtils.equal(servicePlaylist.items, playlist.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffledItems, playlist.shuffledItems)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    // A service playlist that does not match the new one is left alone, and the
                    // method returns without handing the new playlist over.
                    if (!servicePlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The stored index is only trusted when it still points at the item the
                    // service is playing. Otherwise the search below runs.
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look for the service's current track in the new playlist, first by item, then by URL.
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null && newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int i = 0; i < size; i++) {
                                if (currentItem.equals(newPlaylist.items.get(i))) {
                                    index = i;
                                    break;
                                }
                            }
                        }
                        if (index == -1 && currentItem != null) {
                            String url = currentItem.url;
                            if (newPlaylist.items != null && url != null) {
                                int size = newPlaylist.items.size();
                                for (int i = 0; i < size; i++) {
                                    if (url.equalsIgnoreCase(newPlaylist.items.get(i).url)) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new playlist's
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's state so the new playlist reports playing or paused
                // correctly before the first state broadcast.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Returns the shared preferences used for the shuffle and repeat modes.
     *
     * @return the shared preferences.
     */
    private SharedPreferences getPrefs() {
        // Shared across activities by a fixed file name, so shuffle and repeat choices carry over
        // between players.
        return getSharedPreferences("com.dorvavex.bstgwanja.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Gets the saved repeat mode type as set in prefs.
     *
     * @return the repeat type.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode type = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            type = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (type == null) {
            if (playlist != null) {
                type = playlist.repeatMode;
            } else if (audioService != null) {
                type = audioService.getRepeatMode();
            } else {
                type = Playlist.RepeatMode.OFF;
            }
        }
        return type;
    }

    /**
     * Gets the saved playlist type as set in prefs.
     *
     * @return the playlist type.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode type = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            type = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (type == null) {
            if (playlist != null) {
                type = playlist.shuffleMode;
            } else if (audioService != null) {
                type = audioService.getShuffleMode();
            } else {
                type = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return type;
    }

    /**
     * Called to save the playlist position in the playlist view via shared prefs.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }

            // Save the list position in prefs.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Returns true if the service is bound to this playlist. For example, if you tap the top record and it's
     * bound to an audio item in a different playlist, this should return false.
     *
     * @return true if bound to this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.matches(audioService.getPlaylist());
    }

    /**
     * Returns true if we can write settings.
     *
     * @return true if we have WRITE_SETTINGS permission, or if the platform doesn't need it.
     */
    private boolean canWriteSettings() {
        // Before Android M writing system settings needs no runtime grant, so this is always true
        // there.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Returns true if the system has a phone.
     *
     * @return true for a phone, false for a Wi-Fi-only tablet.
     */
    private boolean isPhoneAvailable() {
        // A missing telephony manager is treated as a phone. Only an explicit PHONE_TYPE_NONE
        // marks the device as having no phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // Expand the playlist to get its file names, individual titles, and descriptions.
        Intent intent = new Intent("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio457504_PlaylistManager.class);

        // Hand the playlist manager an empty playlist with the current settings.
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio457504/playlist_884738_367906_457504";
        builder.source = Playlist.Source.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.className = getClass().getName();
        Audio457504_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.FILES_RES_ID", R.array.Audio457504_track_files);
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio457504_track_titles);
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio457504_track_descriptions);
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio457504_track_types);
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.FILENAME", "Audio457504_playlist.json");
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshItem();
    }

    /**
     * Loads the saved playlist file.
     *
     * @param maxAgeMillisecs maximum age in milliseconds, or 0 to force a reload.
     */
    private void loadPlaylistFile(long maxAgeMillisecs) {
        Intent intent = new Intent("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.action.LOAD", null, this,
                Audio457504_PlaylistManager.class);
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.FILENAME", "Audio457504_playlist.json");
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        startService(intent);
    }

    /**
     * Saves the playlist to a JSON state file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.action.SAVE", null, this,
                Audio457504_PlaylistManager.class);
        intent.putExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.FILENAME", "Audio457504_playlist.json");
        // The playlist reaches the manager through its static current-playlist slot, not the
        // intent. Anything set there earlier is replaced.
        Audio457504_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts blinking the time display.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Stops the time display from blinking.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the shuffle indicator for the passed in value.
     *
     * @param type the type of shuffle mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode type) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            int color;
            switch (type) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = dimColor;
                    break;
                case SHUFFLE:
                    color = highlightColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the repeat indicator for the passed-in repeat mode.
     *
     * @param mode the repeat mode: off, one track, or all tracks
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView repeatIcon = findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            int color;
            switch (mode) {
                case OFF:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = dimColor;
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = highlightColor;
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeAttrs.getAttrColor(this, R.attr.colorPrimary));
                    color = highlightColor;
                    break;
                default:
                    repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(dimColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            repeatIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the repeat mode.
     *
     * @param mode    Playlist.RepeatMode setting for on/off.
     * @param message toast message for the mode, or null for no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Pop the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Updates the shuffle and repeat icons from the saved modes.
     */
    private void updateShuffleAndRepeatIcons() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Sets the shuffle mode.
     *
     * @param type    Playlist.ShuffleMode setting for on/off.
     * @param message toast message for the mode, or null for no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode type, String message) {
        if (playlist != null) {
            playlist.shuffleMode = type;
            if (type == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = type;

            // Copy, if possible.
            if (type == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null && playlist.shuffledItems != null &&
                        (servicePlaylist.items == null || servicePlaylist.items.size() == 0 ||
                                playlist.shuffledItems.size() == servicePlaylist.items.size())) {
                    servicePlaylist.shuffledItems = new ArrayList<>(playlist.shuffledItems);
                } else {
                    servicePlaylist.reshuffle();
                }
            }
        }
        updateShuffleIcon(type);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", type.name());
                editor.commit();
            }
        }

        // Pop the toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Plays the tapped track.
     *
     * @param position the position of the track in the playlist.
     */
    @Override
    public final void onPlaylistItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Fills the context menu for a track.
     *
     * @param menu     the context menu.
     * @param position the position of the track in the playlist.
     */
    @Override
    public final void onCreatePlaylistContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony.
            if (ringtoneMenuEnabled && isPhoneAvailable()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (item != null && item.isCacheable() && !item.source.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
            }
            CacheItem.Status status = item != null && audioCacheService != null
                    ? audioCacheService.getItem(item.url).status : null;
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
            }
            menu.add(14, position, 0, R.string.audio_context_menu_play);
            if (isPlayingThisPlaylist() && (audioService.isPlaying() || audioService.isPaused())
                    && position == playlist.getCurrentIndex()) {
                menu.add(16, position, 0, R.string.audio_context_menu_pause);
                menu.add(17, position, 0, R.string.audio_context_menu_stop);
            }
            if (audioCacheService != null) {
                menu.add(18, position, 0, R.string.audio_context_menu_reset_progress);
            }
            if (item != null && cachedFileExists(item.url)) {
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
            }
        }
    }

    /**
     * Returns the title of this activity to use for event logging.
     *
     * @return the activity title for logging.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio457504_activity_title);
    }

    /**
     * Gets the analytics event type for this activity.
     *
     * @return the analytics event type for the activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the activity class name array for this activity.
     *
     * @return the full class names array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if we're a detail activity.
     *
     * @return false, this is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Returns true if the parent activity is reachable.
     *
     * @return true if the parent activity is reachable.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    /**
     * Returns true if we want the toolbar in this activity.
     *
     * @return true if we want the toolbar, false if not.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handle the result from an activity call, such as the write settings screen.
     *
     * @param requestCode the request code passed to the activity
     * @param resultCode  the result
     * @param intent      the resultant data, as a message
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Have the settings permission: fire the set ringtone action with valid parms.
                    if (permissionRequestCode != -1 && permissionValue != -1) {
                        setRingtoneWithPermission(permissionRequestCode, permissionValue);
                    }
                } else {
                    // No permission.
                    permissionRequestCode = -1;
                    permissionValue = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Called when the back button's pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the user tapping on one of the player buttons.
     *
     * @param view the view tapped.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            Intent intent;
            if (id == R.id.play) {
                // Start playing the file.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.dorvavex.bstgwanja.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.dorvavex.bstgwanja.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    // Report out the play analytics event.
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                // Pause playing the file.
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                // Stop the file.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // Start playing the previous track.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                // Start playing the next track.
                if (isPlayingThisPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggle shuffle.
                if (getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Toggle repeat.
                Playlist.RepeatMode type = getSavedRepeatMode();
                switch (type) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Handles an item selected from the context menu via button hold.
     *
     * @param item the item selected
     * @return true if handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }
        String url;
        AudioItem trackItem;
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:
                // This will be a ringtone.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(1, playlistIndex);
                    }
                }
                break;
            case 2:
                // This will be a notification sound.
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(2, playlistIndex);
                    }
                }
                break;
            case 3:
                // This will be an alarm sound.
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, playlistIndex);
                    } else {
                        requestWriteSettingsPermission(3, playlistIndex);
                    }
                }
                break;
            case 4:
                // This will be Share.
                if (shareMenuEnabled) {
                    String sendText;
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            sendText = describeTrack(audioItem);
                            if (sendText.length() == 0) {
                                String title = ActivityTitles.getTitle(this, activityIndex);
                                sendText = getString(R.string.listening_to, title);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, sendText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download the track and play it when done.
                if (playlist != null) {
                    trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        // Two separate ids are drawn from NotificationIds for the two pending
                        // intents, so neither replaces the other inside PendingIntent's matching
                        // of existing intents.
                        int requestCode = NotificationIds.nextId();
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.dorvavex.bstgwanja.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.dorvavex.bstgwanja.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.dorvavex.bstgwanja.extra.PLAYER_TYPE", 0);
                        playIntent.putExtra("com.dorvavex.bstgwanja.extra.PLAYLIST_ID", playlist.id);

                        // Lets the service reload the current playlist.
                        playIntent.putExtra("com.dorvavex.bstgwanja.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio457504_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.dorvavex.bstgwanja.extra.TITLE", title);
                        }

                        // Get an intent to our loader service, so the download process can call it back.
                        Intent playlistLoadIntent = Audio457504_PlaylistManager.createLoadIntent(this, "Audio457504_playlist.json");
                        playIntent.putExtra("com.dorvavex.bstgwanja.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, NotificationIds.nextId(), playlistLoadIntent, 0));

                        // Wrap the audio intent in a pending intent.
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // Download using the parameters we've assembled.
                            if (audioCacheService != null) {
                                audioCacheService.download(trackItem.url, false, true, pendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.dorvavex.bstgwanja.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", trackItem.url);
                                downloadIntent.putExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download the track.
                if (playlist != null) {
                    trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null && trackItem.isCacheable() && !trackItem.source.isLiveStream()) {
                        url = trackItem.url;
                        if (audioCacheService != null) {
                            audioCacheService.enqueue(url);
                        } else {
                            Intent downloadIntent = new Intent("com.dorvavex.bstgwanja.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", url);
                            downloadIntent.putExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case 13:
                // Cancel a queued or running download.
                if (playlist != null && audioCacheService != null) {
                    trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        url = trackItem.url;
                        if (audioCacheService.cacheMap != null && url != null && url.length() > 0) {
                            CacheItem.Status status = audioCacheService.cacheMap.getStatus(url);
                            // Only queued or running downloads are cancelled. The timestamp and
                            // cache file name travel with the cancel so the downloader can tell
                            // which request it applies to.
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                                Intent cancelIntent = new Intent("com.dorvavex.bstgwanja.FileDownloader.action.CANCEL", null,
                                        audioCacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", url);
                                cancelIntent.putExtra("com.dorvavex.bstgwanja.extra.TIMESTAMP", System.currentTimeMillis());
                                cancelIntent.putExtra("com.dorvavex.bstgwanja.extra.AUDIO_CACHE_FILENAME", audioCacheService.currentFile);
                                audioCacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                break;
            case 14:
            case 15:
                playTrackAt(playlistIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause playback of this track.
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case 17:
                // Hit "stop" on the service
                if (audioService != null && playlist != null && playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(playlistIndex)) {
                    audioService.startIndex = 0;
                    audioService.prepare(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case 18:
                // Reset the track's progress to the start.
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.canPlayItem(playlistIndex)) {
                        audioService.startIndex = 0;
                        audioService.prepare(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUrl(playlistIndex), 0);
                        }
                        needRefresh = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUrl(playlistIndex), 0);
                        needRefresh = true;
                    }
                    if (needRefresh) {
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file.
                if (playlist != null) {
                    trackItem = playlist.getItem(playlistIndex);
                    if (trackItem != null) {
                        url = trackItem.url;
                        if (audioCacheService != null) {
                            audioCacheService.delete(url);
                        } else {
                            Intent deleteIntent = new Intent("com.dorvavex.bstgwanja.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", url);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Creates the activity.
     *
     * @param savedInstanceState a bundle containing state info
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio457504_activity_title);

        // Inflate the layout.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Hook up the PLAY and PAUSE buttons.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Hook up the next/prev icons.
        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        // Hook up the shuffle and repeat icons.
        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Get the view and set it to use a layout manager.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // Get the activity index.
        if (activityIndex == -1) {
            String[] activityClasses = getResources().getStringArray(R.array.activity_000_classes);
            String className = this.getClass().getName();
            String basePathname = this.getPackageName() + ".";
            int index = -1;
            for (int i = 0; i < activityClasses.length; ++i) {
                String fullName = basePathname + activityClasses[i];
                if (className.equals(fullName)) {
                    index = i;
                    break;
                }
            }
            activityIndex = index;
        }

        // Handle our instance state.
        boolean gettingTrackInfo = false;
        // Restores track-info and refresh state after recreation. A saved pending item means a
        // lookup was running, which later lifts the playlist age limit.
        if (savedInstanceState != null) {
            // Handle track info.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Scan our intent for an arg telling us if we need to autoplay.
        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no track requested. Any other value is played once the playlist and the
            // service are both ready.
            pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // Make sure we have a playlist, or else start loading it.
        if (Audio457504_PlaylistManager.isLoadingOrExpanding(this)) {
            // We're in the process of loading or expanding the playlist. We'll pick up the result via
            // a broadcast.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.hasSavedState(this);
                needRefreshAction = playlistExpandable;
            }
            if (Audio457504_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        } else {
            // We have to create the playlist. If it's expandable, load it.
            playlistExpandable = Playlist.hasSavedState(this);
            if (playlistExpandable) {
                // Show a Refresh menu item.
                needRefreshAction = true;

                // If we're showing or getting track info, don't limit the age of the saved playlist.
                loadPlaylistFile((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
            } else {
                // Create a static playlist and show it.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio457504/playlist_884738_367906_457504";
                builder.loadMode = Playlist.Builder.LoadMode.DEFAULT;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio457504_track_files),
                        resources.getStringArray(R.array.Audio457504_track_titles),
                        resources.getStringArray(R.array.Audio457504_track_descriptions),
                        resources.getStringArray(R.array.Audio457504_track_types));
                builder.source = Playlist.Source.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        }

        // Set the volume control stream of this activity to "music".
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load ads.
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAd();

        // Save our rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Apply the theme's colors.
        applyThemeColors(-1);
    }

    /**
     * Creates a dialog.
     *
     * @param id the dialog ID
     * @return the dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                // Track info dialog.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                dialog = builder.setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                // Progress dialog shown while getting track info.
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Kill the task if it's running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called to set up the options menu.
     *
     * @param menu the menu we're creating
     * @return true to show the menu, false not to
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu from XML
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                share.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Set up the Refresh item.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Called when ads are loaded.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAd();
    }

    /**
     * Called when the activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        // Cancel the track info task if we have one.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles selected items from the options menu.
     *
     * @param item the item selected
     * @return true if we handled the command, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleType;
        Playlist.RepeatMode repeatType;
        Intent intent;
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Show a toast saying there is no current track.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // Reload the playlist.
                savePlaylistPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatType = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatType, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatType = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatType, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatType = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatType, null);
                    handled = true;
                }
                break;
            case R.id.share:
                // Share text comes from the service's track title and URL when it has a track.
                // Otherwise it uses our playlist's current item. If both are empty it falls back
                // to the activity title.
                String track = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getTrackTitle();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track += currentItem.url;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    track = describeTrack(playlist.getCurrentItem());
                }
                if (track.length() == 0) {
                    String title = ActivityTitles.getTitle(this, activityIndex);
                    track = getString(R.string.listening_to, title);
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                shuffleType = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleType, null);
                break;
            case R.id.shuffle_mode_on:
                shuffleType = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleType, null);
                break;
            case R.id.stop:
                // Stop the file.
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            default:
                break;
        }
        // Shuffle items leave handled false, so they also pass on to the superclass after being
        // applied.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position when pausing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaylistPosition();
        configurationChanging = false;
    }

    /**
     * Prepares a dialog to be displayed.
     *
     * @param id     the dialog ID
     * @param dialog the dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView textView;
        switch (id) {
            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    // Display the title.
                    textView = trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Display the artist.
                    View titleView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    textView = trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display the album.
                    titleView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display the year.
                    titleView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display shoutcast metadata if we have it.
                    titleView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Display the description.
                    titleView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (titleView != null) {
                            titleView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll is applied after the dialog has been laid
                                // out. Before that, the view has no height to scroll in.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (titleView != null) {
                            titleView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3:
                // Start the task that gets the track info for the pending item.
                AudioItem trackItem = pendingTrackItem;
                if (trackItem != null) {
                    // For a live stream the station page is fetched only when its URL differs from
                    // the last stored error HTML. Otherwise the info is shown at once without
                    // metadata.
                    if (trackItem.source.isLiveStream()) {
                        if (isNewErrorHtml(trackItem.url)) {
                            pendingTrackItem = trackItem;
                            HtmlTrackInfoCallback htmlCallback = new HtmlTrackInfoCallback(this, trackItem);
                            HtmlTrackInfoTask htmlTask = new HtmlTrackInfoTask(htmlCallback);
                            trackInfoTask = htmlTask;
                            htmlTask.execute(new String[]{trackItem.url});
                        } else {
                            showTrackInfo(trackItem, ShoutcastMetadata.empty());
                        }
                    } else {
                        pendingTrackItem = trackItem;
                        TrackInfoCallback callback = new TrackInfoCallback(this, trackItem);
                        if (trackItem.isAssetTrack()) {
                            AssetTrackInfoTask assetTask = new AssetTrackInfoTask(callback);
                            trackInfoTask = assetTask;
                            try {
                                String url = trackItem.url;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset tracks are opened at folder/url, or at url alone when the
                                // playlist has no folder.
                                String fullName = folder != null && !"".equals(folder) ? folder + "/" + url : url;

                                AssetManager assetManager = getAssets();
                                AssetFileDescriptor afd = assetManager.openFd(fullName);
                                assetTask.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TrackInfoFailedRunnable(this, trackItem));
                                }
                            }
                        } else {
                            TrackInfoLoader loaderTask = new TrackInfoLoader(callback);
                            trackInfoTask = loaderTask;
                            loaderTask.execute(new String[]{trackItem.url});
                        }
                    }
                } else {
                    // With no pending item there is nothing to look up, so the track-info state is
                    // cleared on the handler instead.
                    if (handler != null) {
                        handler.post(new ClearTrackInfoRunnable(this));
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Called to prepare the options menu.
     *
     * @param menu the menu
     * @return true to set up the menu, false otherwise
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the selected playlist mode.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                int resId = getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem checkMenuItem = subMenu.findItem(resId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }

        // Check the selected repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int resId = R.id.repeat_mode_off;
                Playlist.RepeatMode type = getSavedRepeatMode();
                switch (type) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkMenuItem = subMenu.findItem(resId);
                if (checkMenuItem != null) {
                    checkMenuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Callback for the result from requesting the storage permission for setting sounds.
     *
     * @param requestCode  Request code we provided in the request.
     * @param permissions  Permissions we asked for.
     * @param grantResults Flag for whether we got them.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(permissionValue, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        permissionRequestCode = -1;
        permissionValue = -1;
    }

    /**
     * Handles a restart after the activity has been brought back.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // If the playlist is expandable, expand it or load it as needed.
        if (playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio457504_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Just do a timed reload.
                loadPlaylistFile(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks the activity as being recreated for a configuration change.
     *
     * @return the retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to save the activity state.
     *
     * @param outState a bundle where we can save state variables
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Handle track info.
        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Get the player type from prefs.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the audio service.
        if (!serviceBound && !serviceBindPending) {
            serviceBindPending = true;
            Intent serviceIntent = new Intent("com.dorvavex.bstgwanja.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audio service receiver if we don't have it yet.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.bstgwanja.broadcast.STATE_CHANGED");
            filter.addAction("com.dorvavex.bstgwanja.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.dorvavex.bstgwanja.broadcast.POSITION_CHANGED");
            filter.addAction("com.dorvavex.bstgwanja.broadcast.TRACK_CHANGED");
            filter.addAction("com.dorvavex.bstgwanja.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Create the Set Ringtone receiver if we don't have it already.
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.bstgwanja.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.dorvavex.bstgwanja.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        // Create the playlist manager receiver if we don't have it already.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Refresh the Play/Pause button based on the player state.
        refreshControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Save the playlist unless the playlist manager is busy with it.
        if (playlistExpandable && !Audio457504_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if (cacheServiceBound) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Do local view cleanup so we don't have leaks.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    /**
     * Applies the toolbar swatch colors.
     *
     * @param color32     the background color for the music controls, or -1 for none.
     * @param mainColor32 the highlight color.
     */
    @Override
    protected void onToolbarSwatchReady(int color32, int mainColor32) {
        // If this is a new value, set the tint on the layout.
        if (color32 != -1) {
            this.toolbarColor = color32;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(mainColor32);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets the content view.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for the "ringtone set" and "error" broadcasts from the SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.dorvavex.bstgwanja.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.dorvavex.bstgwanja.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receiver for Playlist Manager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // If we have a playlist, hook it to the audio service.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist loaderPlaylist = Audio457504_PlaylistManager.getCurrentPlaylist();
                if (loaderPlaylist != null) {
                    playlist = loaderPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Preserve the current playlist position if possible.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Set the shuffle and repeat icon state.
                    updateShuffleAndRepeatIcons();

                    // Save the playlist.
                    savePlaylist();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Not found: expand the playlist.
                expandPlaylist();
            } else if ("com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a load, except the result is not saved again, since the manager
                // already saved it. The refresh animation stops whatever the outcome.
                boolean setPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().matches(playlist));
                Playlist.RepeatMode repeat = getSavedRepeatMode();
                Playlist.ShuffleMode shuffle = getSavedShuffleMode();
                Playlist loaderPlaylist = Audio457504_PlaylistManager.getCurrentPlaylist();
                if (loaderPlaylist != null) {
                    playlist = loaderPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;

                    // Preserve the current playlist position if possible.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();

                    // Set the shuffle and repeat icon state.
                    updateShuffleAndRepeatIcons();

                    if (setPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                hideRefreshItem();
            } else if (!"com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.dorvavex.bstgwanja.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    boolean isError = false;
                    switch (ps) {
                        case ERROR_EXPANDING:
                            isError = true;
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                    if (isError) {
                        hideRefreshItem();
                    }
                }
            }
        }
    }

    /**
     * Cache service receiver class.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles broadcasts events from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If we're not bound to the audio service for this playlist, don't get into it.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.dorvavex.bstgwanja.broadcast.STATE_CHANGED".equals(action)) {
                // Display the paused/playing/whatever state.
                String stateName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.STATE");
                // valueOf throws if the STATE extra is missing or names an unknown state.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getTrackTitle());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Refresh the list so it reflects the new state.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.dorvavex.bstgwanja.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the displayed position.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.dorvavex.bstgwanja.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormat.format(position));
                }
            } else if ("com.dorvavex.bstgwanja.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track text if we didn't stop.
                String text = intent.getStringExtra("com.dorvavex.bstgwanja.extra.NOW_PLAYING_TEXT");
                // An empty text shows "no track". A non-empty text is blanked while the service is
                // stopped, so the title does not read as playing.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.dorvavex.bstgwanja.broadcast.TRACK_CHANGED".equals(action)
                    && "com.dorvavex.bstgwanja.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.dorvavex.bstgwanja.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * An async task that brings the cache state of the playlist's tracks in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Audio457504 activity;

        /**
         * Checks each track of the playlist against the cache and the player state.
         *
         * @param params unused
         * @return true if the list needs to be redrawn
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            Playlist currentPlaylist = activity.playlist;
            boolean notify = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                String state = Environment.getExternalStorageState();
                boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Check the current auto-cache mode so we know which items to queue.
                boolean isAutoCache = StorageUtils.isAutoCacheEnabled();

                if (activity.audioService != null) {
                    // When the service is on another playlist, an empty item stands in as the
                    // current item, so no row of this list is marked as playing.
                    boolean isPlayingThisList = activity.playlist.matches(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isPlayingThisList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.url;
                        // Rows are matched by file name, compared case-insensitively, not by the
                        // full URL.
                        boolean isEqual = currentItem != null && item.url != null && currentItem.url != null
                                && AudioCacheService.fileNameOf(item.url).equalsIgnoreCase(AudioCacheService.fileNameOf(currentItem.url));

                        // Update pinned or downloaded items whose files have appeared or gone.
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // A pinned item loses its flag when storage is unavailable or its file
                            // is gone. A downloaded item is flagged when its file exists and reset
                            // to NONE when it does not.
                            if (cacheItem.pinned) {
                                if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    notify = true;
                                }
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                                notify = true;
                            }

                            CacheItem.Status status = cacheItem.status;

                            // Enqueue the item if we're configured for auto-caching and it's cacheable.
                            if (isAutoCache && status == CacheItem.Status.QUEUED) {
                                if (item.isCacheable() && !item.source.isLiveStream()) {
                                    activity.audioCacheService.enqueue(item.url);
                                }
                            } else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
                                    && (!isPlayingThisList || !isEqual)) {
                                activity.audioCacheService.setItemStatus(url, CacheItem.Status.STOPPED);
                                notify = true;
                            }
                        }

                        // If we're playing this list and this is the current item, take the state from the service.
                        if (isPlayingThisList && isEqual) {
                            CacheItem.Status newStatus;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newStatus = CacheItem.Status.STREAMING;
                                } else {
                                    newStatus = CacheItem.Status.PLAYING;
                                }
                            } else if (activity.audioService.isPaused()) {
                                newStatus = CacheItem.Status.PAUSED;
                            } else {
                                continue;
                            }
                            activity.audioCacheService.setItemStatus(url, newStatus);
                            notify = true;
                        }
                    }
                } else {
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        // Update pinned or downloaded items whose files have appeared or gone.
                        String url = item.url;
                        if (activity.audioCacheService.hasItem(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (cacheItem.pinned) {
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(url, false);
                            } else if (cacheItem.status == CacheItem.Status.DOWNLOADED) {
                                if (externalStorageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(url, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.Status.NONE);
                                }
                            } else {
                                continue;
                            }

                            notify = true;
                        }
                    }
                }
            }

            // True means at least one cache entry changed and the list needs redrawing.
            return notify;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Redraws the list if anything changed.
         *
         * @param retVal true if the list needs to be redrawn
         */
        @Override
        protected void onPostExecute(Boolean retVal) {
            // No redraw after cancellation or when the view is gone.
            if (!isCancelled() && retVal && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
