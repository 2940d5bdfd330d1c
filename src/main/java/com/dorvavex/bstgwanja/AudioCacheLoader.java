/*
 * Handles each request by reading the cache file named in the FILENAME extra into an
 * AudioCacheMap. The map is registered with AudioCacheService under that same name. The outcome is
 * broadcast locally as an action ending in LOADED, FILE_NOT_FOUND or ERROR.
 */
package com.dorvavex.bstgwanja;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into AudioCacheService's registry.
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.dorvavex.bstgwanja.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheService.putCache(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(BROADCAST + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request, including the file name, go into the reply so receivers can
        // match it to their request.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
