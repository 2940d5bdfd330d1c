/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread. Each
 * state change is stored in shared preferences, and results go out as local broadcasts. The static
 * currentPlaylist is the shared hand-off: a load sets it, an expand reads and replaces it, and a
 * save writes it to private storage. Cancel intents are caught in onStartCommand on the main
 * thread, which flags the running loader or builder for the worker to see. The static helpers read
 * the stored status, so callers can check progress without a service instance.
 */
package com.dorvavex.bstgwanja;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvavex.bstgwanja.Playlist.PlaylistBuilder;
import com.dorvavex.bstgwanja.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio457504_PlaylistManager extends IntentService {
	/**
	 * Mirrors the last value passed to setStatus; broadcasts copy its name into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Holds the current load or save job so onStartCommand and onDestroy can cancel it from the
	 * main thread; volatile makes those writes visible to the worker thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared in this class, so every later load or expand
	 * handled by the same instance takes its cancelled branch.
	 */
	private volatile boolean cancelled;
	/**
	 * Static, so it outlives the service instance and is what getCurrentPlaylist returns to other
	 * classes.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcastManager;

	public final static String EXTRA_FILENAME = "com.dorvavex.bstgwanja.PlaylistManager.extra.FILENAME";
	public final static String EXTRA_PLAYLIST_ID = "com.dorvavex.bstgwanja.PlaylistManager.extra.PLAYLIST_ID";
	public final static String EXTRA_MAX_AGE_MILLISECS = "com.dorvavex.bstgwanja.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public final static String EXTRA_FILES_RES_ID = "com.dorvavex.bstgwanja.PlaylistManager.extra.FILES_RES_ID";
	public final static String EXTRA_TITLES_RES_ID = "com.dorvavex.bstgwanja.PlaylistManager.extra.TITLES_RES_ID";
	public final static String EXTRA_DESCRIPTIONS_RES_ID = "com.dorvavex.bstgwanja.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public final static String EXTRA_TRACK_TYPES_RES_ID = "com.dorvavex.bstgwanja.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public final static String EXTRA_SAVE_AFTER_EXPANDING = "com.dorvavex.bstgwanja.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public final static String EXTRA_STATUS = "com.dorvavex.bstgwanja.PlaylistManager.extra.STATUS";
	/**
	 * Also used as the shared-preferences file name and, with a trailing dot, as the prefix for
	 * every action and broadcast string below.
	 */
	private final static String ACTION_PLAYLIST_MANAGER = "com.dorvavex.bstgwanja.Audio457504.PlaylistManager";
	private final static String PREF_PLAYLIST_STATUS = "STATUS";
	//Action
	public final static String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	/**
	 * getActionPrefix can run during static initialisation because ACTION_PLAYLIST_MANAGER is a
	 * compile-time constant, so BROADCAST_ERROR becomes
	 * "com.dorvavex.bstgwanja.Audio457504.PlaylistManager.broadcast.ERROR".
	 */
	public final static String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	public final static String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
	public final static String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	public final static String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";
	public final static String ACTION_PLAYLIST_LOAD = getActionPrefix() + "action.LOAD";
	public final static String ACTION_PLAYLIST_EXPAND = getActionPrefix() + "action.EXPAND";
	public final static String ACTION_PLAYLIST_SAVE = getActionPrefix() + "action.SAVE";
	public final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	public Audio457504_PlaylistManager() {
		super("Audio457504_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist; without this extra the load
	 * would use the one-day default.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_PLAYLIST_LOAD, null,
				context, Audio457504_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Sends the current status name so receivers can tell a cancel from a failure; a null filename
	 * or id is left out of the intent.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Falls back to UNKNOWN when nothing has been stored yet; Enum.valueOf throws
	 * IllegalArgumentException if the stored string is not a constant name.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				ACTION_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			if (preferences.contains(PREF_PLAYLIST_STATUS)) {
				playlistStatus = PlaylistStatus.valueOf(preferences.getString(
						PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return playlistStatus;
	}
	
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStoredStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING) || (playlistStatus == PlaylistStatus.EXPANDING);
    }

	static void setCurrentPlaylist(Playlist playlist) {
		Audio457504_PlaylistManager.currentPlaylist = playlist;
	}

	public static String getActionPrefix() {
        return (ACTION_PLAYLIST_MANAGER + ".");
    }

	/**
	 * onHandleIntent only runs after onCreate, so broadcastManager is set before any broadcast is
	 * sent.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * The loader is left alone while status is SAVING, so a write in progress is not marked
	 * cancelled; a pending or running builder is always cancelled.
	 */
	@Override
	public void onDestroy() {
		if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.state == PlaylistLoader.LoadState.PENDING) || (loader.state == PlaylistLoader.LoadState.RUNNING))) {
			  loader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if ((expander != null) && ((expander.state == PlaylistBuilder.BuildState.PENDING) || (expander.state == PlaylistBuilder.BuildState.RUNNING))) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * LOAD skips the outer if and runs the code after it; EXPAND and SAVE return inside it. Any
	 * other action is ignored, including CANCEL, which onStartCommand already handled.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		  if (intent == null) {
				return;
			}
		String action = intent.getAction();
	     if (!ACTION_PLAYLIST_LOAD.equals(action))
		    {
			     if (ACTION_PLAYLIST_EXPAND.equals(action)) {
					// EXPANDING is stored before the null check, so isExpanding reports true
					// briefly even when there is no playlist, until ERROR_EXPANDING replaces it.
					setStatus(PlaylistStatus.EXPANDING);
					// A local copy keeps this run on one playlist, even though currentPlaylist is
					// replaced further down.
					Playlist activePlaylist = currentPlaylist;
					if(activePlaylist != null){
					String playlistId = activePlaylist.id;
					Playlist expandedPlaylist = null;
					boolean saveAfterExpanding = false;
					// Each resource ID defaults to 0 when its extra is missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent
							.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and ends
					// in ERROR_SAVING.
					if (!"".equals(filename)) {
						if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)){
							saveAfterExpanding = true;
						}
					}
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, activePlaylist.id);
					} else {
						Resources resources = getResources();
						if (resources != null) {
							// The builder takes its id, type and metadata from the active
							// playlist, and the four arrays are added in a single addTracks call
							// before build.
							expander = new PlaylistBuilder(activePlaylist.id, activePlaylist.type);
							String[] files;
							String[] titles;
							String[] descriptions;
							String[] trackTypes;
							expander.title = activePlaylist.title;
							expander.description = activePlaylist.description;
							expander.author = activePlaylist.author;
							expander.artwork = activePlaylist.artwork;
							files = resources
									.getStringArray(filesResId);
							titles = resources
									.getStringArray(titlesResId);
							descriptions = resources
									.getStringArray(descriptionsResId);
							trackTypes = resources
									.getStringArray(trackTypesResId);
							expandedPlaylist = expander
									.addTracks(files, titles, descriptions, trackTypes)
									.build();
						}
					}
					// Checked after building because a cancel from onStartCommand can arrive while
					// build is running.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else {
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							// AudioService gets the playlist as it was before expansion;
							// currentPlaylist is only replaced afterwards.
							AudioService.onPlaylistExpanded(activePlaylist);
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replaced before the broadcast, so a receiver calling
							// getCurrentPlaylist sees the expanded playlist.
							currentPlaylist = expandedPlaylist;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcastManager.sendBroadcast(expandedIntent);
							// The save runs after the EXPANDED broadcast, so receivers see
							// EXPANDED first and then SAVED or an error.
							if (saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
					}
					else
					{
						// With no current playlist, the error broadcast carries neither a filename
						// nor an id.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, null);
					}
					return;
				} else if (ACTION_PLAYLIST_SAVE.equals(action)) {
					setStatus(PlaylistStatus.SAVING);
					// Passes currentPlaylist as it is; savePlaylist itself turns a null playlist
					// or filename into ERROR_SAVING.
					savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
					return;
				}
				// cancel requests are handled in onStartCommand
				return;
			}
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// defaults to one day
			long fileAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			// A null or empty filename goes straight to ERROR_LOADING without creating a loader.
			if ((filename != null) && (!"".equals(filename))) {
				Playlist loadedPlaylist = loadPlaylist(filename,
						fileAge);
				// The result is dropped if the service flag, the loader or any builder left from
				// an earlier expand in this instance is cancelled.
				if (!cancelled
						&& ((loader == null) || !loader.isCancelled())
						&& ((expander == null) || !expander.isCancelled())) {
					if (loadedPlaylist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent
								.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Set before the broadcast so receivers can read it straight away.
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID,
								loadedPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					} else {
						// Here the status is NOT_FOUND, STALE or ERROR_LOADING, and EXTRA_STATUS
						// tells receivers which.
						Intent notLoadedIntent = new Intent();
						notLoadedIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						notLoadedIntent
								.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(EXTRA_STATUS,
								status.name());
						notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(notLoadedIntent);
					}
				} else {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
	}

	/**
	 * Wraps the playlist in a new PlaylistLoader and writes it to app-private storage through
	 * openFileOutput. Every failure path and every invalid input falls through to ERROR_SAVING and
	 * an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist != null) && (filename != null) && (!"".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new PlaylistLoader(playlist);
			try {
				loader.state = PlaylistLoader.LoadState.RUNNING;
				DataOutputStream stream = null;
				// The inner catch marks the loader FAILED and rethrows to the outer catch. The
				// finally block flushes and then closes the stream, and close still runs if flush
				// throws.
				try {
					stream = new DataOutputStream(new BufferedOutputStream(
							openFileOutput(filename, Context.MODE_PRIVATE)));
					loader.write(stream);
					loader.state = PlaylistLoader.LoadState.COMPLETED;
				} catch (IOException e) {
					loader.state = PlaylistLoader.LoadState.FAILED;
					throw e;
				} finally {
					if (stream != null) {
						try {
							stream.flush();
						} finally {
							stream.close();
						}
					}
				}
				// Success returns early, so the error lines at the end run only on null input, an
				// empty filename or an IOException.
				setStatus(PlaylistStatus.SAVED);
				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(savedIntent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously, so getStoredStatus sees the new value as soon as this method
	 * returns.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(
				ACTION_PLAYLIST_MANAGER, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor edit = preferences.edit();
			if (edit != null) {

				edit.putString(PREF_PLAYLIST_STATUS, playlistStatus.name());
				edit.commit();
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel can reach a job that
	 * onHandleIntent is running. The cancel intent still goes to super and is later ignored by
	 * onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled = true;
			if (loader != null) {
				loader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The clock is read before loading, so age counts from the start of the call. With a max age
	 * of 86400000 and a file timestamp 90000000 ms old, age is over the limit, the status becomes
	 * STALE and null is returned. A negative age also counts as stale, and a max age of zero or
	 * less skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
		loader = new PlaylistLoader();
		Playlist playlist = null;
		try {
			long currentTimeMillis = System.currentTimeMillis();
			loader.load(this, filename);
			// If the load was cancelled, status stays LOADING and null is returned; onHandleIntent
			// then sees loader.isCancelled and records CANCELLED_LOADING.
			if (!loader.isCancelled()) {
			if (loader.state != PlaylistLoader.LoadState.FAILED) {
				long age = currentTimeMillis
						- loader.timestamp;
				if (maxAgeMilliseconds > 0
						&& (age < 0 || age > maxAgeMilliseconds)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(loader,
							this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is told before the loaded broadcast goes out.
					AudioService.onPlaylistLoaded(playlist);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
}
