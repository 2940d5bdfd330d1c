package com.dorvavex.bstgwanja;

/**
 * How the player gets its audio.
 */
public enum PlayerType {
    /**
     * The only type, so every player streams.
     */
    STREAM
}
