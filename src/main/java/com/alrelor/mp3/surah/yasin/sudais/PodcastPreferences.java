/*
 * Answers the player-type question with a fixed value, so the context is never read.
 */
package com.alrelor.mp3.surah.yasin.sudais;

import android.content.Context;

/**
 * The player settings. The app plays streams only, and has no setting to choose otherwise.
 */
public class PodcastPreferences {

    /** The player type: STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
