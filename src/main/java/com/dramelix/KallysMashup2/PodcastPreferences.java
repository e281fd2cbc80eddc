package com.dramelix.KallysMashup2;

import android.content.Context;

/**
 * Player settings of the audio screen.
 */
public class PodcastPreferences {
    /**
     * The audio screen streams its tracks through AudioService, the one player there is.
     */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
