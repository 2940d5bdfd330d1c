package com.dorvavex.bstgwanja;

/**
 * What the audio cache knows of one track, keyed by its URL.
 */
public class CacheItem {
    public enum Status {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /** The key: the track's URL. */
    String fileName;
    /** Where the downloaded file is, or "". */
    String path = "";
    Status status = Status.NONE;
    /** True while the downloaded file is held. */
    boolean pinned;
    int progress;

    CacheItem(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Copies every field, so changes to the copy leave the original as it was.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        path = other.path;
        status = other.status;
        pinned = other.pinned;
        progress = other.progress;
    }

    /**
     * Default fields: status NONE, path empty, not pinned, progress 0.
     */
    public static CacheItem empty() {
        return new CacheItem("");
    }
}
