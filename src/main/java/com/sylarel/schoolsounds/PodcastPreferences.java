/*
 * Reads the player type from the app's default shared preferences under the key player_type.
 */
package com.sylarel.schoolsounds;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Player settings in the app's default preferences.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /**
     * The stored player type, STREAM when none is stored.
     */
    public static PlayerType getPlayerType(final Context context) {
        // valueOf needs the stored text to be an exact constant name; any other stored text throws
        // IllegalArgumentException instead of falling back to STREAM.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                                      .getString("player_type", PlayerType.STREAM.name()));
    }
}
