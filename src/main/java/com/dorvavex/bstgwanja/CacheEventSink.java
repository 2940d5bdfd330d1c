package com.dorvavex.bstgwanja;

/**
 * Receives the audio cache's events.
 */
public interface CacheEventSink {
    interface StatusListener {
        /**
         * Gets the cache key of the track and the status it now has.
         */
        void onStatusChange(String fileName, CacheItem.Status status);
    }
}
