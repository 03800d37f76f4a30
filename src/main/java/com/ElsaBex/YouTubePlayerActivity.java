/*
 * Plays one video through the YouTube player service and hands a result bundle back to whichever
 * player started it. onCreate reads the caller's extras into fields and starts initializing a
 * full-screen YouTubePlayerView. The outcome arrives later through the listener callbacks.
 * Initialization failure, the end of the video, a player error and back all end in exitWith.
 * exitWith writes the result keys onto the launching intent and finishes. The caller's
 * callerResult together with this player's result code decides which failedOnACTorAPI text the
 * caller sees.
 */
package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

/**
 * The "API" player that ACTPlayerActivity and URLPlayerActivity fall back to: it plays the video
 * id given as intent data through the YouTube player service from seekToSec, and returns the
 * keys the players read.
 */
public class YouTubePlayerActivity extends Activity implements YouTubePlayer.OnInitializedListener,
        YouTubePlayer.PlayerStateChangeListener {

    static final String DEVELOPER_KEY = "";

    /**
     * Kept so that exitWith returns the caller's own intent, whose data and extras stay beside the
     * result keys.
     */
    private Intent mIntent;
    private String songId = "";
    /**
     * Tells whether the calling player succeeded; exitWith pairs it with this player's result to
     * build the failedOnACTorAPI text.
     */
    private boolean callerResult;
    private boolean displayOn = true;
    private boolean lockPlaybackView;
    /**
     * The start offset in seconds; it stays 0 when the extra is absent.
     */
    private int seekToSec;
    private int favorHeart = -1;
    private int orgFavorHeart = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView below, or the window refuses the
        // feature.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mIntent = getIntent();
        Bundle bundle = mIntent.getExtras();
        // A launch without extras keeps the field defaults. A bundle that lacks "songId" sets
        // songId to null, because getString has no default here.
        if (bundle != null) {
            songId = bundle.getString("songId");
            callerResult = bundle.getBoolean("callerResult");
            displayOn = bundle.getBoolean("displayOn", true);
            lockPlaybackView = bundle.getBoolean("lockPlaybackView");
            seekToSec = bundle.getInt("seekToSec");
            favorHeart = bundle.getInt("favorHeart", -1);
            orgFavorHeart = bundle.getInt("orgFavorHeart", -1);
        }
        YouTubePlayerView playerView = new YouTubePlayerView(this);
        setContentView(playerView);
        // Initialization is asynchronous; its result comes back through onInitializationSuccess or
        // onInitializationFailure.
        playerView.initialize(DEVELOPER_KEY, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer player, boolean wasRestored) {
        player.setPlayerStateChangeListener(this);
        // The intent's data is the bare video id, and loadVideo takes milliseconds, so seekToSec
        // 30 starts at 30000. When the service restored the player itself, loading again is
        // skipped. Without data nothing loads, and only back or an error ends the activity.
        if (!wasRestored && mIntent.getData() != null) player.loadVideo(mIntent.getData().toString(), seekToSec * 1000);
    }

    @Override
    public void onInitializationFailure(YouTubeInitializationResult result) {
        // Failure of the player service means the video was not played, so the caller gets
        // RESULT_CANCELED.
        exitWith(RESULT_CANCELED, false);
    }

    @Override
    public void onVideoEnded() {
        // Reaching the end of the video is the only path that reports playCompleted true.
        exitWith(RESULT_OK, true);
    }

    @Override
    public void onError(YouTubePlayer.ErrorReason reason) {
        exitWith(RESULT_CANCELED, false);
    }

    @Override
    public void onBackPressed() {
        // Leaving with back counts as a pass (RESULT_OK) but as an unfinished play.
        exitWith(RESULT_OK, false);
    }

    /** RESULT_OK when this player played the video, RESULT_CANCELED when the service couldn't. */
    private void exitWith(int resultCode, boolean playCompleted) {
        // Example: the caller failed (callerResult false) and this player returns RESULT_OK, which
        // gives "ACT Fail but API Pass".
        String failedOnACTorAPI = resultCode == RESULT_OK ? (callerResult ? "Both Pass" : "ACT Fail but API Pass")
                : (callerResult ? "ACT Pass but API Fail" : "Both Fail");
        Bundle bundle = new Bundle();
        bundle.putBoolean("playCompleted", playCompleted);
        // 0 asks the caller to move to neither the previous nor the next song.
        bundle.putInt("moveToPrevNext", 0);
        bundle.putBoolean("displayOn", displayOn);
        // -1 tells the caller that the heart is unchanged.
        bundle.putInt("favorHeart", (favorHeart != orgFavorHeart) ? favorHeart : -1);
        bundle.putString("songId", songId);
        bundle.putBoolean("lockPlaybackView", lockPlaybackView);
        bundle.putString("failedOnACTorAPI", failedOnACTorAPI);
        // putExtras merges into the launch intent, so these keys replace the caller's values for
        // the same keys.
        mIntent.putExtras(bundle);
        setResult(resultCode, mIntent);
        finish();
    }
}
