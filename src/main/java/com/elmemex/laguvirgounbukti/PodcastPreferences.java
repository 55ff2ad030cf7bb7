/*
 * Reads the player type from the default shared preferences; the class has no instances.
 */
package com.elmemex.laguvirgounbukti;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings kept in the app's default preferences.
 */
final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * STREAM unless a player type name is stored under "player_type".
     */
    static PlayerType getPlayerType(Context context) {
        // Enum.valueOf throws IllegalArgumentException when the stored string names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
