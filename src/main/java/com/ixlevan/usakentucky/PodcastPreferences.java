/*
 * Static reader of playback settings kept in the app's default shared preferences; the private
 * constructor prevents instances.
 */
package com.ixlevan.usakentucky;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
public final class PodcastPreferences {

    /** Preference key of the player type; its value is a {@link PlayerType} name. */
    private static final String PLAYER_TYPE = "player_type";

    private PodcastPreferences() {
    }

    /** @return Whether tracks are played from the cache or as streams; streams unless set. */
    public static PlayerType getPlayerType(Context context) {
        // valueOf throws IllegalArgumentException if the stored string is not a PlayerType name.
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString(PLAYER_TYPE, PlayerType.STREAM.name()));
    }
}
