package com.dorvavex.bstgwanja;

/**
 * A SHOUTcast station's status: listeners, bit rate and the song playing.
 */
public class ShoutcastMetadata {
    private static final ShoutcastMetadata EMPTY = new ShoutcastMetadata();

    int currentListeners;
    int online;
    int peakListeners;
    int maxListeners;
    int uniqueListeners;
    int bitrate;
    String title;

    /** The one instance that stands for no metadata. */
    public static ShoutcastMetadata empty() {
        return EMPTY;
    }

    /** The song playing, or "". */
    public String getDescription() {
        // Never returns null.
        return title != null ? title : "";
    }
}
