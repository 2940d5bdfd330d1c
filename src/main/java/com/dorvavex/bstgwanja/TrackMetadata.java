package com.dorvavex.bstgwanja;

/**
 * Tags of a track; null when a tag is unknown.
 */
public class TrackMetadata {
    String artist;
    String album;
    /**
     * Kept as the tag's text, not parsed.
     */
    String year;
}
