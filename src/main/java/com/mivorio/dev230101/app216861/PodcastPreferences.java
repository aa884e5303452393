/*
 * Reads the chosen player type from the app's default shared preferences, where it is kept by enum
 * name, and uses STREAM when none is stored.
 */
package com.mivorio.dev230101.app216861;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;

public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context).getString("player_type", PlayerType.STREAM.name());
        return PlayerType.valueOf(name);
    }
}
