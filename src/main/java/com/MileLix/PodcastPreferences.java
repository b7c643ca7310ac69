package com.MileLix;

import android.content.Context;

public class PodcastPreferences {

    /** The player type to use. Streaming is the only one. */
    public static PlayerType getPlayerType(Context context) {
        // Always STREAM, whatever the context.
        return PlayerType.STREAM;
    }
}
