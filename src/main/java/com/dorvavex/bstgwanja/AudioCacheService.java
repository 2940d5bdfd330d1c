/*
 * Keeps a registry of per-cache-file audio download maps (AudioCacheMap), treats one of them as
 * the current map, and runs downloads, deletions, loads and saves by starting other services
 * (FileDownloader, AudioCacheLoader, AudioCacheSaver, AudioCacheUpdater) and reacting to their
 * local broadcasts. Public methods and onStartCommand actions start the work, and the four inner
 * receivers registered in onCreate take the results back, update the current map and re-announce
 * them as AudioCache.broadcast intents. pendingFiles and activeCount track downloads in flight:
 * each one started keeps the foreground notification, and when the count reaches zero the map is
 * saved if it changed and the notification is dropped. loadingFile and savingFile stop the same
 * file being loaded or saved twice at once. onCreate must have run before anything that
 * broadcasts, because it sets the broadcaster.
 */
package com.dorvavex.bstgwanja;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements CacheEventSink so that callers holding that type can drive downloads and read item
 * state, while the service owns all the bookkeeping about which downloads are still active.
 */
public class AudioCacheService extends Service implements CacheEventSink {

    /**
     * Static registry of maps keyed by cache file name, shared by every instance of the service
     * and by code that reads it through getCache. It stays null until the first putCache creates
     * it as a ConcurrentHashMap.
     */
    static private Map<String,AudioCacheMap> caches = null;

    /**
     * Each receiver field is non-null only while that receiver is registered: onCreate registers
     * it when the field is null, and onDestroy unregisters it and clears the field.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;

    /**
     * Attached to every map this service selects or merges, so that a deletion done inside a map
     * is reported the same way as one started by delete(): a DELETED broadcast on success, or an
     * ERROR broadcast carrying a localized message that names the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public void onDeleteResult(String fromUri, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(fromUri, path);
            } else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    // map where current file cache is stored
    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    // Name of the file currently stored in cacheMap
    String currentFile = "";

    // File we are currently loading
    private String loadingFile;

    // File we are currently saving
    private String savingFile;

    // File waiting to be loaded once the current save has finished
    private String queuedFile = "";

    /**
     * Set on every item status change and on every completed load; hasChanged compares it with
     * lastSaveTime.
     */
    private long lastActivityTime;

    /**
     * Set only when the saver reports SAVED for the file in savingFile, which marks all earlier
     * activity as saved.
     */
    private long lastSaveTime;

    /**
     * URIs whose download is in flight. It is created lazily and set back to null whenever the
     * last entry is removed, so every reader must allow for null, as isPending does.
     */
    private Set<String> pendingFiles;

    /**
     * Number of downloads started by download() that have not yet finished, been cancelled or
     * failed. The receivers clamp it at zero, and reaching zero ends foreground mode.
     */
    private int activeCount;

    /**
     * Built once and reused, so progress updates change the same builder that download() used to
     * enter the foreground.
     */
    private NotificationCompat.Builder notificationBuilder;

    // Broadcast listeners
    LocalBroadcastManager broadcaster;

    /**
     * Optional outside listener that itemListener calls after broadcasting; while it is null,
     * status changes are only broadcast.
     */
    private CacheEventSink.StatusListener statusListener;

    /**
     * Set as the statusListener of every map the service makes current, so each status change in
     * the current map marks activity and reaches broadcast clients.
     */
    private CacheEventSink.StatusListener itemListener = new CacheEventSink.StatusListener() {
        @Override
        public void onStatusChange(String fileName, CacheItem.Status status) {

            // Stamping the time makes hasChanged true until a later save completes, which is what
            // lets saveIfChanged pick up status-only changes.
            lastActivityTime = System.currentTimeMillis();

            // Always re-broadcast a status change
            Intent intent = new Intent();
            intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.dorvavex.bstgwanja.extra.STATUS", status.name());
            intent.putExtra("com.dorvavex.bstgwanja.extra.FILE", fileName);
            broadcaster.sendBroadcast(intent);

            if(statusListener != null){
                statusListener.onStatusChange(fileName, status);
            }
        }
    };

    /**
     * ArraySet ignores duplicates, so re-adding a URI (for example on a DOWNLOADING broadcast)
     * leaves a single entry.
     */
    private void addPending(String fileName)
    {
        if (pendingFiles == null)
            pendingFiles = new ArraySet<>();
        pendingFiles.add(fileName);
    }

    /**
     * Null-safe for both the set and the name, because pendingFiles is null whenever nothing is
     * pending.
     */
    final boolean isPending(String fileName)
    {
        return (pendingFiles != null && fileName != null && pendingFiles.contains(fileName));
    }

    /**
     * Plain queueing: no forced re-download, no autoplay and no intent to fire on completion.
     */
    public final boolean enqueue(String fileName)
    {
        return download(fileName, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, when it is already cached with its file
     * present (after an ALREADY_IN_CACHE broadcast), or after a FileDownloader job is started. It
     * returns false for an empty name, a null map or unavailable storage. Passing force skips the
     * cache check, so an existing entry is downloaded again. Each job that is started raises
     * activeCount by one and puts the service in the foreground.
     */
    public final boolean download(String fileName, boolean force, boolean autoplay, PendingIntent pendingIntent)
    {
        //  If download is already in queue there's nothing more to do
        if (isPending(fileName))
            return true;

        // Remains false when the name is empty or storage is unavailable, so callers can tell that
        // nothing was queued.
        boolean downloadOK = false;
        if (cacheMap != null && fileName != null && fileName.length() > 0) {
            if (!force) {
                if (cacheMap.isCached(fileName)) {
                    String existingPath = cacheMap.getPath(fileName);
                    // A cached entry whose file has disappeared falls through and is downloaded
                    // again instead of being reported as cached.
                    if (new File(existingPath).exists()) {
                        // Nothing to do - already in cache
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                        Intent intent = new Intent();
                        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.ALREADY_IN_CACHE");
                        intent.addCategory("android.intent.category.DEFAULT");
                        intent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", fileName);
                        intent.putExtra("com.dorvavex.bstgwanja.extra.TO_PATH", existingPath);
                        broadcaster.sendBroadcast(intent);
                        return true;
                    }
                }
            }
            if (StorageUtils.isStorageAvailable()) {
                // QUEUED is set before the job starts; FileDownloaderReceiver moves it to
                // DOWNLOADING and then to DOWNLOADED, CANCELLED or ERROR.
                cacheMap.setStatus(fileName, CacheItem.Status.QUEUED);
                File audioDir = new File(cacheMap.getDirectory());
                //noinspection ResultOfMethodCallIgnored
                audioDir.mkdirs();
                // The path is created and stored in the map before the intent is built, so the
                // TO_PATH sent to the downloader matches what the map records.
                String path = cacheMap.createPath(fileName);
                cacheMap.setPath(fileName, path);
                Intent serviceIntent = new Intent(this, FileDownloader.class);
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", fileName);
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.TO_PATH", cacheMap.getPath(fileName));
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.ACCEPT_HEADER", "audio/*");
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY", autoplay);
                // Tags the job with the cache file that was current when it started.
                // FileDownloaderReceiver compares this tag with currentFile to decide whether the
                // result belongs to the current map or must be passed to AudioCacheUpdater.
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.AUDIO_CACHE_FILENAME", currentFile);
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.TIMESTAMP", System.currentTimeMillis());
                if (pendingIntent != null) {
                    serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY_INTENT", pendingIntent);
                }
                serviceIntent.putExtra("com.dorvavex.bstgwanja.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                serviceIntent.putStringArrayListExtra("com.dorvavex.bstgwanja.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // Raised before entering the foreground; every path that removes a pending URI
                // lowers it again, which keeps the count in step with pendingFiles.
                activeCount++;
                Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
                // Uses the same notification id that PROGRESS broadcasts later update, so one
                // notification covers all active downloads.
                startForeground(R.id.audio_download_notification, notification);
                startService(serviceIntent);
                // Adding the URI after the start call is still in time, because the downloader's
                // results arrive later as broadcasts handled on the main thread.
                addPending(fileName);
                downloadOK = true;
            }
        }
        return downloadOK;
    }

    /**
     * Returns true whenever the name is cached in the current map and storage is available, even
     * if the path is empty or the asynchronous deletion later fails. It returns false otherwise. A
     * file that is still present is removed by FileDeleter and reported through its callback; a
     * file already gone only has its entry reset, with no broadcast.
     */
    public final boolean delete(final String fileName)
    {
        if (cacheMap != null && fileName != null && fileName.length() > 0 && StorageUtils.isStorageAvailable()) {
            if (cacheMap.isCached(fileName)) {
                final String path = this.cacheMap.getPath(fileName);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        FileDeleter deleter = new FileDeleter(new FileDeleter.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // On success the entry stays in the map but is marked not
                                    // downloaded and READY, so a later download() fetches it again
                                    // instead of reporting ALREADY_IN_CACHE.
                                    cacheMap.setDownloaded(fileName, false);
                                    cacheMap.setStatus(fileName, CacheItem.Status.READY);
                                    broadcastDeleted(fileName, path);
                                } else {
                                    broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleter.execute(path);
                    } else {
                        // The file is already gone, so the entry is reset at once without a
                        // DELETED broadcast.
                        cacheMap.setDownloaded(fileName, false);
                        cacheMap.setStatus(fileName, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Saves regardless of hasChanged, using the current map under the given name.
     */
    final void save(String fileName)
    {
        startSave(fileName, cacheMap);
    }

    /**
     * Example: activity stamped at 1000 and last save at 900 gives true; after a SAVED received at
     * 1100 it is false until the next status change.
     */
    private boolean hasChanged()
    {
        return lastActivityTime > lastSaveTime;
    }

    private void saveIfChanged()
    {
        if (hasChanged()) {
            startSave(currentFile, cacheMap);
        }
    }

    /**
     * Puts the map into the registry under fileName before starting AudioCacheSaver, because the
     * intent carries only the file name and the map is found through the registry. A second
     * request for the name already being saved is dropped until the saver receiver clears
     * savingFile.
     */
    private void startSave(final String fileName, AudioCacheMap cacheMap)
    {
        if (fileName != null && fileName.length() > 0 && cacheMap != null && !fileName.equals(savingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            putCache(fileName, cacheMap);
            intent.putExtra("com.dorvavex.bstgwanja.extra.FILENAME", fileName);
            savingFile = fileName;
            // From Android 8 on, a service started while the app may be in the background has to
            // go through startForegroundService.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
    }

    /**
     * Requests for the name already loading are dropped; AudioCacheLoaderReceiver clears
     * loadingFile when the load ends. The loaded data comes back by broadcast, not through this
     * call.
     */
    final void loadFile(String fileName)
    {
        if (fileName != null && fileName.length() > 0 && ! fileName.equals(loadingFile)) {
            Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.dorvavex.bstgwanja.extra.FILENAME", fileName);
            loadingFile = fileName;
            startService(intent);
            // Starting the load directly also satisfies any queued request for the same name.
            if (fileName.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Reads the flag that markNotFound writes into the service's private preferences under
     * notfound_ plus the name; it defaults to false and is false for an empty name.
     */
    static boolean isNotFound(Context context, String fileName)
    {
        if (fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                return sp.getBoolean("notfound_"+fileName, false);
            }
        }
        return false;
    }

    /**
     * Reports whether a cache file's map is in the registry or the file was recorded as absent or
     * already merged away.
     */
    static boolean isCacheFileLoaded(Context context, String fileName)
    {
        // For a name that is neither registered nor flagged, for example before its first load,
        // this returns false.
        return getCache(fileName) != null || isNotFound(context, fileName);
    }

    /**
     * Persists the flag read by isNotFound. apply() writes to disk in the background, but the
     * in-memory preferences show the new value at once, so a later isNotFound in the same process
     * sees it.
     */
    private static void markNotFound(Context context, String fileName)
    {
        if (fileName != null && fileName.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_"+fileName, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * This and the following accessors pass straight to the current map. cacheMap is set to null
     * only in onDestroy, after which the setters do nothing and the getters return empty defaults.
     */
    public final void setItemStatus(String fileName, CacheItem.Status status)
    {
        if (cacheMap != null) {
            cacheMap.setStatus(fileName, status);
        }
    }

    public final void setItemFlag(String fileName, boolean value)
    {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fileName, value);
        }
    }

    public final void setProgress(String fileName, int value)
    {
        if (cacheMap != null) {
            cacheMap.setProgress(fileName, value);
        }
    }

    /**
     * Returns CacheItem.empty() as the default when there is no map.
     */
    public final CacheItem getItem(String fileName)
    {
        if (cacheMap != null) {
            return cacheMap.getItem(fileName);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String fileName)
    {
        if (cacheMap != null) {
            return cacheMap.hasItem(fileName);
        }
        return false;
    }

    public final boolean isCached(String fileName)
    {
        if (cacheMap != null) {
            return cacheMap.isCached(fileName);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no map.
     */
    public final String getPath(String fileName)
    {
        if (cacheMap != null) {
            return cacheMap.getPath(fileName);
        }
        return "";
    }

    /**
     * Created on first use with the audio_cache channel that onCreate registers on Android 8 and
     * later. It is ongoing and alerts only once, so the frequent progress rebuilds stay silent.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * When the registry has no map for fileName, an empty placeholder becomes current, is
     * registered under that name, and a load is started; the LOADED broadcast later calls this
     * again with merge set. If the registry entry has been replaced by then, the new map is made
     * current and the entries added to the placeholder meanwhile are merged into it. currentFile
     * is updated in both branches.
     */
    final void selectFile(String fileName, boolean merge)
    {
        AudioCacheMap currItemMap = getCache(fileName);
        // If requested map doesn't exist, we'll have to load it
        if (currItemMap == null) {
            cacheMap = new AudioCacheMap(mapListener); // Start with an empty map until the file has loaded
            cacheMap.statusListener = itemListener;
            putCache(fileName, cacheMap);
            loadFile(fileName);
        } else {
            // A map taken from the registry may have been created elsewhere without listeners, so
            // both are attached before it becomes current.
            currItemMap.listener = mapListener;
            currItemMap.statusListener = itemListener;
            // We want to keep up-to-date cache data if possible
            if (merge) {
                // The outgoing map is passed to the selected map's merge, and nothing is merged
                // when both are the same object.
                if (cacheMap != null && currItemMap != cacheMap) {
                    currItemMap.merge(cacheMap);
                }
            }
            this.cacheMap = currItemMap;
        }
        // Set the current filename
        currentFile = fileName;
    }

    /**
     * Stops treating fileName as the current file. Its map stays in the registry, where a saver
     * that has just been started still reads it.
     */
    final void unloadCacheFile(String fileName)
    {
        // Unloading a name that is not the current one has no effect.
        if (fileName != null && fileName.equals(currentFile)) {
            currentFile = "";
        }
    }

    /**
     * Every broadcast goes through LocalBroadcastManager, so only receivers in this app's process
     * get it, and each carries the DEFAULT category that the filters here also require.
     */
    final void broadcastDownloaded(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvavex.bstgwanja.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.bstgwanja.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", fromUri);
        intent.putExtra("com.dorvavex.bstgwanja.extra.TO_PATH", toPath);
        broadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.bstgwanja.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an empty FILE and no message, so receivers of this form cannot tell which item or
     * operation failed.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.bstgwanja.extra.FILE", "");
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same ERROR action as broadcastError but adds the message and the file or URI
     * involved.
     */
    final void broadcastErrorMessage(String fileName, String errorMessage)
    {
        Intent intent = new Intent();
        intent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.dorvavex.bstgwanja.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.dorvavex.bstgwanja.extra.FILE", fileName);
        broadcaster.sendBroadcast(intent);
    }

    // Broadcast receiver for FileDownloader
    public class FileDownloaderReceiver extends BroadcastReceiver
    {
        public FileDownloaderReceiver() { }

        /**
         * Handles FileDownloader results. Each is applied to the current map only when the job was
         * tagged with the current file or its URI is already in the current map. Finishing,
         * cancelling and failing each remove the URI from pendingFiles and, when the job counted
         * toward activeCount, lower the count and may leave foreground mode.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // This is the currentFile value that download() attached when the job started.
            final String cacheFile = intent.getStringExtra("com.dorvavex.bstgwanja.extra.AUDIO_CACHE_FILENAME");
            // If the downloaded file came from a cache matching the current file, treat it as part of the status of the current file
            boolean isCurrentFile = (cacheFile != null && cacheFile.equals(currentFile));

            if ("com.dorvavex.bstgwanja.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Results for unrelated URIs from other cache files are ignored here and do
                    // not change the current map.
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorvavex.bstgwanja.extra.TO_PATH");
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Marks the URI pending if it was started by another path, but does not
                        // raise activeCount, so the later completion only lowers the count when
                        // the URI also passes the remove test.
                        addPending(fromUri); // Add to queue in case it hasn't been already
                        Intent downloadingIntent = new Intent();
                        downloadingIntent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.DOWNLOADING");
                        downloadingIntent.addCategory("android.intent.category.DEFAULT");
                        downloadingIntent.putExtra("com.dorvavex.bstgwanja.extra.FROM_URI", fromUri);
                        downloadingIntent.putExtra("com.dorvavex.bstgwanja.extra.TO_PATH", toPath);
                        broadcaster.sendBroadcast(downloadingIntent);
                    }
                }
            }
            if ("com.dorvavex.bstgwanja.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Decides whether this completion lowers activeCount: true for jobs tagged
                    // with the current file or still listed as pending.
                    boolean remove = false;
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.dorvavex.bstgwanja.extra.TO_PATH");

                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        // The autoplay intent is fired here only for results applied to the
                        // current map; results for other cache files are fired by
                        // AudioCacheUpdaterReceiver after the updater reports back.
                        if (intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY", false)) {
                            PendingIntent pi = intent.getParcelableExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY_INTENT");
                            if (pi != null) {
                                try {
                                    pi.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // Nothing we can do if this happens
                                }
                            }
                        }

                        // The pending test must come before the removal below, or it would always
                        // be false.
                        if (isCurrentFile || isPending(fromUri)) {
                            remove = true;
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        // Fire off a broadcast right away to inform clients
                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads active the count goes 2 to 1 and the
                        // notification stays; the second completion brings it to 0, which saves
                        // the map if it changed and removes the notification with
                        // stopForeground(true).
                        if (remove) {
                            activeCount--;

                            // Check to see if downloading has finished for now
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }

                    }
                    // If the download belongs to another cache file, let AudioCacheUpdater record it there
                    if (!isCurrentFile) {
                        // This branch runs for every job not tagged with the current file, even
                        // when the block above has already updated the current map because it
                        // holds the same URI, so such a download is recorded in both places.
                        String toPath = intent.getStringExtra("com.dorvavex.bstgwanja.extra.TO_PATH");
                        if (cacheFile != null && cacheFile.length() > 0) {
                            if (fromUri != null && fromUri.length() > 0) {
                                if (toPath != null && toPath.length() > 0) {

                                    Intent updaterServiceIntent = new Intent(
                                            "com.dorvavex.bstgwanja.AudioCacheUpdater.action.SET_DOWNLOADED",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheUpdater.class
                                    );

                                    if (intent != null) {
                                        // Copies the downloader's extras, including the autoplay
                                        // flag and intent, so they travel with the request to
                                        // AudioCacheUpdater.
                                        updaterServiceIntent.putExtras(intent.getExtras());
                                    }

                                    updaterServiceIntent.putExtra("com.dorvavex.bstgwanja.extra.AUDIO_CACHE_FILENAME", cacheFile);
                                    updaterServiceIntent.putExtra("com.dorvavex.bstgwanja.extra.KEY", fromUri);
                                    updaterServiceIntent.putExtra("com.dorvavex.bstgwanja.extra.PATH", toPath);
                                    // Same Android 8 start rule as in startSave.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        AudioCacheService.this.startForegroundService(updaterServiceIntent);
                                    } else {
                                        AudioCacheService.this.startService(updaterServiceIntent);
                                    }
                                }
                            }
                        }
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // Only update the notification if it's the relevant file
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        long progressBytes = intent.getLongExtra("com.dorvavex.bstgwanja.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.dorvavex.bstgwanja.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.dorvavex.bstgwanja.extra.TO_PATH");

                        // The notification shows only the last path segment, for example c.mp3 for
                        // a/b/c.mp3.
                        String title = (toPath != null ? AudioCacheService.fileNameOf(toPath) : "");

                        // Missing byte extras default to 0, and both values are cast to int for
                        // setProgress, which uses its first argument as the maximum and its second
                        // as the current value.
                        Notification notification = getNotificationBuilder()
                            .setContentText(title)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();

                        // Reuses the foreground notification id, so the existing notification is
                        // updated in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.dorvavex.bstgwanja.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // Same bookkeeping as a finished download, but without autoplay, without a
                        // DOWNLOADED broadcast and without handing the result to the updater.
                        cacheMap.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        boolean remove = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            remove = true;
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        if (remove) {
                            activeCount--;

                            // Check to see if downloading has finished for now
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.dorvavex.bstgwanja.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.hasItem(fromUri)) {
                        // A message from the downloader is passed on when present; otherwise the
                        // generic error broadcast is sent.
                        cacheMap.setStatus(fromUri, CacheItem.Status.ERROR);
                        String message = intent.getStringExtra("com.dorvavex.bstgwanja.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            broadcastErrorMessage(fromUri, message);
                        } else {
                            broadcastError();
                        }
                        boolean remove = false;
                        if (isCurrentFile || isPending(fromUri)) {
                            remove = true;
                        }
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        if (remove) {
                            activeCount--;

                            // Check to see if downloading has finished for now
                            if (activeCount <= 0) {
                                activeCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // Broadcast receiver for AudioCacheSaver
    public class AudioCacheSaverReceiver extends BroadcastReceiver
    {
        public AudioCacheSaverReceiver() { }

        /**
         * Applies only to results for the file in savingFile; results for any other name are
         * ignored. Each accepted result, whether saved, cancelled or failed, clears savingFile so
         * a new save can start, and then starts any queued load.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    // The time of receipt becomes the save time, so hasChanged stays false until a
                    // later status change.
                    lastSaveTime = System.currentTimeMillis();
                    // Re-broadcast this to the originator, so the user is notified
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.dorvavex.bstgwanja.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.dorvavex.bstgwanja.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(savedIntent);
                    savingFile = "";
                    // Starts the queued load, if there is one, now that the save is over, and
                    // clears it so it runs only once.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for AudioCacheLoader
    public class AudioCacheLoaderReceiver extends BroadcastReceiver
    {
        public AudioCacheLoaderReceiver() { }

        /**
         * Handles AudioCacheLoader results. With MERGE_AND_DELETE the loaded map is folded into
         * the current one through mergeCache. Otherwise a plain load is applied only when it is
         * for the current file; loads for a file that is no longer current are ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    // Merge loads bypass the currentFile check, because mergeCache itself refuses
                    // to act on the current file.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCache(AudioCacheService.this, fileName)) {
                            lastActivityTime = System.currentTimeMillis();

                            // Broadcast that the file has been loaded
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFile)) {
                        // Looks the name up in the registry again and merges the placeholder map
                        // into whatever is registered there.
                        selectFile(fileName, true);

                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastActivityTime = System.currentTimeMillis();

                        // Broadcast that the file has been loaded
                        broadcastLoaded(fileName);

                        // Cleared last, after the map is current, so a new load of the same name
                        // can start from now on.
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
                // For a merge load, a missing file is flagged so isCacheFileLoaded returns true
                // and the merge is not requested again. For a plain load, only the file being
                // loaded reports an error.
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, fileName);
                } else {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.MERGE_AND_DELETE", false);
                // Failures during merge loads are not reported and do not change loadingFile.
                if (!mergeAndDelete) {
                    if (fileName != null && fileName.equals(loadingFile)) {
                        broadcastError();
                        loadingFile = "";
                    }
                }
            }
        }
    }

    // Broadcast receiver for AudioCacheUpdater, which records downloads for cache files
    // other than the current one.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver
    {
        public AudioCacheUpdaterReceiver() { }

        /**
         * Handles AudioCacheUpdater results for downloads recorded in a cache file other than the
         * current one. When the URI is still pending, the same completion bookkeeping as in
         * FileDownloaderReceiver is applied here. When FileDownloaderReceiver has already removed
         * it, only the DOWNLOADED broadcast is repeated.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dorvavex.bstgwanja.extra.PATH");

                    // Fires the autoplay intent carried by the extras passed to the updater,
                    // because FileDownloaderReceiver does not fire it for results that belong to
                    // other cache files.
                    if (intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY", false)) {
                        PendingIntent pi = intent.getParcelableExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY_INTENT");
                        if (pi != null) {
                            try {
                                pi.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // Nothing we can do if this happens
                            }
                        }
                    }

                    if (isPending(fromUri)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fromUri);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);

                        activeCount--;

                        // Check to see if downloading has finished for now
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Cancelled updates send no broadcast; they only release the pending entry and its
                // share of activeCount.
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    if (isPending(fileName)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fileName);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeCount--;

                        // Check to see if downloading has finished for now
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // Errors here send no broadcast either; they only release the pending entry and
                // its share of activeCount.
                String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.KEY");
                if (fileName != null && fileName.length() > 0) {
                    if (isPending(fileName)) {
                        if (pendingFiles != null) {
                            pendingFiles.remove(fileName);
                            if (pendingFiles.isEmpty()) {
                                pendingFiles = null;
                            }
                        }

                        activeCount--;

                        // Check to see if downloading has finished for now
                        if (activeCount <= 0) {
                            activeCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns null for an empty name and before any map has been registered.
     */
    public static AudioCacheMap getCache(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            if (caches != null) {
                return caches.get(fileName);
            }
        }
        return  null;
    }

    /**
     * Passing a null map removes the entry, and empty names are ignored. Neither null keys nor
     * null values ever reach the ConcurrentHashMap, which rejects both.
     */
    public static void putCache(String fileName, AudioCacheMap cache) {
        if (fileName != null && fileName.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (cache != null) {
                caches.put(fileName, cache);
            } else {
                caches.remove(fileName);
            }
        }
    }

    // Merges a loaded cache file into the current map, then deletes that file
    private static boolean mergeCache(AudioCacheService service, String fileName) {
        // Refuses the current file, so its own map is never merged into itself and then deleted.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(service.currentFile)) {
            AudioCacheMap map = getCache(fileName);
            if (map != null) {
                map.listener = service.mapListener;
                map.statusListener = service.itemListener;
                // The outgoing current map goes into the loaded map's merge, and the loaded map
                // object then becomes the current map.
                if (map != service.cacheMap && service.cacheMap != null) {
                    map.merge(service.cacheMap);
                }
                service.cacheMap = map;
                // Registers the merged map under the current name. When currentFile is empty,
                // putCache ignores this and the map is held only in cacheMap.
                putCache(service.currentFile, service.cacheMap);

                // getFileStreamPath resolves the name inside the app's private files directory;
                // deletion runs asynchronously and its result is ignored.
                File fileStreamPath = service.getFileStreamPath(fileName);
                String absolutePath = fileStreamPath.getAbsolutePath();
                if (fileStreamPath.exists()) {
                    new FileDeleter(new FileDeleter.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // The result of the deletion is not needed
                        }
                    }).execute(absolutePath);
                }
                // Flagging the name keeps isCacheFileLoaded true for it after its registry entry
                // is removed below.
                markNotFound(service, fileName);
                if (caches != null) {
                    caches.remove(fileName);
                }
                // Returns true only when the loaded map was in the registry; otherwise nothing
                // changes.
                return true;
            }
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // broadcaster has to be set first, because registering receivers and every broadcast
        // method depend on it.
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later, notifications need a channel; this one is low importance, hidden
        // on the lock screen, and has no badge, lights or vibration.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Set up a listener for ourselves in order to handle map deletions etc.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replaces a missing map, or the EMPTY constant, with a fresh map before the status
            // listener is attached to it.
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemListener;

        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavex.bstgwanja.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dorvavex.bstgwanja.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dorvavex.bstgwanja.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dorvavex.bstgwanja.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvavex.bstgwanja.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, intentFilter);
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, intentFilter);
            // Resetting savingFile and loadingFile alongside registration means an earlier
            // instance's unfinished save or load does not block new requests.
            savingFile = "";
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, intentFilter);
            loadingFile = "";
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");

            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }

    }

    @Override
    public void onDestroy() {

        // Receivers are removed first, so no result broadcast can reach the service while it is
        // being torn down.
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Save any unsaved changes
        saveIfChanged();

        // Ensure if nothing else that the map gets garbage-collected
        if (cacheMap != null) {
            // Detaching both listeners stops a map still held in the static registry from calling
            // back into this destroyed service.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        // Only the platform default runs; the cache maps are kept.
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Only the platform default runs; the service state is left unchanged.
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the platform to call onRebind when clients bind again later.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Dispatches on the action string; START and SET_ITEM only ensure the service is running.
        // START_NOT_STICKY means the platform does not recreate the service for these commands
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.dorvavex.bstgwanja.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.dorvavex.bstgwanja.AudioCache.action.SAVE_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
            // An empty or missing name falls back to currentFile; if both are empty, save does
            // nothing because startSave rejects empty names.
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.ONLY_IF_CHANGED", false);
            // Example: ONLY_IF_CHANGED false saves every time; with it true, activity at 1000
            // after a save at 900 saves, while no activity since the last save skips it.
            if (!onlyIfChanged || hasChanged()) {
                save(fileName);
            }
        } else if (action.equals("com.dorvavex.bstgwanja.AudioCache.action.LOAD_CACHE")) {
            String fileName = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            // Falls back to currentFile the same way; loadFile ignores an empty name or a name
            // that is already loading.
            loadFile(fileName);
        } else if (action.equals("com.dorvavex.bstgwanja.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.dorvavex.bstgwanja.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.dorvavex.bstgwanja.extra.AUTOPLAY_INTENT");
            // The OVERWRITE extra becomes download()'s force flag, so true re-downloads even a
            // cached file.
            this.download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.dorvavex.bstgwanja.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.dorvavex.bstgwanja.extra.FROM_URI");
            this.delete(fromUri);
        }

        return START_NOT_STICKY;
    }

    /**
     * Returns the text after the last forward slash; a backslash is used only when there is no
     * forward slash. Examples: a/b/c.mp3 gives c.mp3, x\y.ogg gives y.ogg, a\b/c gives c, a name
     * with no separator comes back unchanged, and null gives an empty string.
     */
    public static String fileNameOf(String path)
    {
        String result = "";
        if (path != null) {
            result = path;
            int slash = result.lastIndexOf('/');
            if (slash < 0) {
                slash = result.lastIndexOf('\\');
            }
            if (slash >= 0) {
                result = result.substring(slash + 1);
            }
        }
        return result;
    }
}
