package com.selvilia.bird.sounds.appsmix;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's player settings, read from the default shared preferences. */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    public static PlayerType getPlayerType(Context context) {
        return PlayerType.valueOf(PreferenceManager.getDefaultSharedPreferences(context)
                .getString("player_type", PlayerType.STREAM.name()));
    }
}
