/*
 * Stand-in for the YouTube player service's player: loadVideo asks the stubs/ YouTube host
 * (youtube.host) for the video and, when the host knows it, reports its end to the listener on
 * the main thread; for a video the host doesn't know or refuses, it reports an error.
 */
package com.google.android.youtube.player;

import android.os.Handler;
import android.os.Looper;

import com.ElsaBex.YouTubeHost;

public class YouTubePlayer {

    public enum ErrorReason {
        NOT_PLAYABLE
    }

    public interface OnInitializedListener {
        void onInitializationSuccess(YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(YouTubeInitializationResult result);
    }

    public interface PlayerStateChangeListener {
        void onVideoEnded();

        void onError(ErrorReason reason);
    }

    private PlayerStateChangeListener listener;

    public void setPlayerStateChangeListener(PlayerStateChangeListener listener) {
        this.listener = listener;
    }

    public void loadVideo(final String videoId, int timeMillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean known;
                try {
                    known = !YouTubeHost.streams(videoId, false).streams.isEmpty();
                } catch (Exception e) {
                    known = false;
                }
                final boolean playable = known;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener == null) return;
                        if (playable) listener.onVideoEnded();
                        else listener.onError(ErrorReason.NOT_PLAYABLE);
                    }
                });
            }
        }).start();
    }
}
