package com.renvovik.jassbajwa;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Reads the user's audio preferences from the default shared preferences.
 */
public final class PodcastPreferences {
    private static final String KEY_PLAYER_TYPE = "player_type";

    /** The preferred player type, stored under "player_type" by name; STREAM when unset or unknown. */
    public static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_PLAYER_TYPE, PlayerType.STREAM.name());
        try {
            // An unknown stored name falls back to STREAM instead of throwing
            // IllegalArgumentException.
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
