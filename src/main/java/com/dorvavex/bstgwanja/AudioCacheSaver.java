/*
 * Writes the registered AudioCacheMap named by the FILENAME extra to the private app file of that
 * name. It then broadcasts a local action ending in SAVED or ERROR with the file name attached.
 * ERROR covers both a name that is not registered and a failed write. startInForeground is shared
 * with AudioCacheUpdater; on Android O and later it puts the service into the foreground with a
 * download notification on each start.
 */
package com.dorvavex.bstgwanja;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes a cache map from AudioCacheService's registry to its cache file.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.dorvavex.bstgwanja.AudioCacheSaver.broadcast.";
    static final String EXTRA_FILENAME = "com.dorvavex.bstgwanja.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** A service started with startForegroundService must enter the foreground at once. */
    static void startInForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Uses the fixed id R.id.audio_download_notification and the "audio_cache" channel.
            // Below O this method does nothing.
            service.startForeground(R.id.audio_download_notification,
                    new NotificationCompat.Builder(service, "audio_cache")
                            .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                            .setSmallIcon(android.R.drawable.stat_sys_download_done)
                            .build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Called before super queues the intent, so the service enters the foreground on every
        // start.
        startInForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                map.save(this, fileName);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name is copied into the reply, while the loader and updater forward every
        // extra of the request.
        reply.putExtra(EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
