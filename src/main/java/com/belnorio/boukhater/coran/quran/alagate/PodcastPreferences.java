package com.belnorio.boukhater.coran.quran.alagate;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback preferences.
 */
public final class PodcastPreferences
{
    private PodcastPreferences()
    {
    }

    /**
     * The "player_type" preference, STREAM when it is not set.
     */
    public static PlayerType getPlayerType(final Context context)
    {
        final String name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString("player_type", PlayerType.STREAM.name());
        // valueOf throws IllegalArgumentException when the stored name matches no constant, so
        // renaming a PlayerType constant breaks saved preferences.
        return PlayerType.valueOf(name);
    }
}
