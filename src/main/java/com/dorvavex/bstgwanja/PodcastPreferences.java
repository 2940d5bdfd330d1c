/*
 * Reads the player type, kept by enum name under "player_type" in the default preferences; STREAM
 * when unset, and valueOf throws for a name PlayerType lacks.
 */
package com.dorvavex.bstgwanja;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the default preferences.
 */
public final class PodcastPreferences {
    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
