package com.dorvavex.bstgwanja;

/**
 * Receives a track's tags, or null when they could not be read.
 */
public interface TrackMetadataListener {
    /**
     * Null means the lookup failed, not that the track has no tags.
     */
    void onTrackMetadata(TrackMetadata metadata);
}
