package com.dorvavex.bstgwanja;

/**
 * Observes changes of the audio cache.
 */
public interface CacheObserver {
}
