/*
 * Stand-in for the YouTube player service, which is the YouTube app and can't run here: its
 * availability check. The stand-in player below is always there.
 */
package com.google.android.youtube.player;

import android.content.Context;

public class YouTubeApiServiceUtil {
    public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
        return YouTubeInitializationResult.SUCCESS;
    }
}
