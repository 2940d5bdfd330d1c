/*
 * Marks one URL as downloaded in a given cache file by setting its path, pinned flag and
 * DOWNLOADED status, then saves the whole map back to that file. It prefers the map registered
 * with AudioCacheService, so that copy and the file stay in step. Otherwise it loads the file, or
 * starts an empty map when no file exists. The result is broadcast locally as SAVED or ERROR with
 * every extra of the request.
 */
package com.dorvavex.bstgwanja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file other than the current one.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.dorvavex.bstgwanja.AudioCacheUpdater.broadcast.";
    private static final String EXTRA = "com.dorvavex.bstgwanja.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFile = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.getCache(cacheFile);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, cacheFile);
                } catch (FileNotFoundException e) {
                    // A missing file is not an error: a new, unregistered map is created and saved
                    // holding just this entry.
                    map = new AudioCacheMap(null);
                }
            }
            map.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(key, true);
            // The status is set last, so a status listener on a registered map sees the path and
            // pinned flag already in place.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.save(this, cacheFile);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
