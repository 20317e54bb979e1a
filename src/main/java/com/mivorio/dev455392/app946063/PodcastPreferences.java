/*
 * Reads the podcast player type from the app's default shared preferences and falls back to STREAM
 * when nothing is stored.
 */
package com.mivorio.dev455392.app946063;

import android.content.Context;
import android.preference.PreferenceManager;

/** The podcast settings, kept in the app's default preferences. */
public final class PodcastPreferences {
    static final String PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /** The stored player type; STREAM when none is stored. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException when the stored text names no PlayerType
        // constant.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
