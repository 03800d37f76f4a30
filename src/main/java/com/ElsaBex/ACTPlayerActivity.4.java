package com.ElsaBex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 * @see SystemUiHider
 */

public class ACTPlayerActivity extends Activity implements View.OnClickListener {

    /**
     * These fields are static, so they outlive a single activity instance within the process.
     * onSaveInstanceState covers only part of them.
     */
    private static boolean reCreateAfterSystemDestroy = false;
    private static boolean playORpause = true;
    private static boolean returnMainActivity = false;
    private static boolean syncPlayRecordFile = false;
    private static boolean displayOn = true;
    private static boolean recordOn = false, isRecording = false;
    private static boolean playingRecOn = false;
    private static boolean playingRecOnActivityPause = false;
    private static int pausePositionOfRecMp = 0;
    private static boolean backgroundPlay = false;
    private static int closeSec = 0;
    protected Timer closeTimer;
    private static Uri lVideoIdUri;
    private static boolean singleRepeatPlay = false;
    /**
     * -1 means no position has been saved yet. onResume seeks only when this is 0 or more.
     */
    private static int stopPosition = -1;
    private static int favorHeart = -1;
    private static boolean callIntoPlayer = false;
    private static int failedRetry = 0;

    public static boolean alreadyDestroy = true;

    protected Timer playbackSeekBarTimer;
    protected Timer controllerBarTimer;
    protected Timer recPlaybackSeekBarTimer;
    protected Timer recordSeekBarTimer;

    private static int recStartTimeLine = 0;
    private static int recordStartPoint = 0;
    private static int recordStartPointDeviation = 0;
    private static DisplayMetrics dm = new DisplayMetrics();
    private PopupWindow mPopupWindow;
    private LinearLayout linearLayoutTubeController;

    private ImageButton abPracticeButton, rewindButton, forwardButton, favorHeartButton, recordButton, playrecButton;
    private TextView timeLengthTextView;
    String totalTimeLength;

    private SystemUiHider mSystemUiHider;
    protected ProgressBar mProgressBar;
    private SeekBar playbackSeekBar;
    private static int serviceDisconnectTimer = 0;
    private static Bitmap album;
    private static String songName = "", artistName = "";

    private static VideoView actVideoView;

    private MediaRecorder mediaRecorder;
    private static MediaPlayer recMp;

    private static NotificationManager notificationManager;

    private void initVideoViewListener() {
        actVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer videoPlayer) {
                if (actVideoView != null){ // 判別避免結束此頁時發生錯誤
                    mProgressBar.setVisibility(View.GONE);
                    logMsg("actVideoView is onPrepared");
                    // The controller popup is built only on the first prepare. Later prepares
                    // reuse it.
                    if (mPopupWindow == null) {
                        logMsg("Init PopupWindow of Controller Bar");
                        initPopuptWindow();
                    }
                    serviceDisconnectTimer = 0;
                    getTimesText();
                    timeLengthTextView.setText(totalTimeLength);

                    // The seek bar range is the duration in ms, which matches the positions used
                    // for seeking.
                    playbackSeekBar.setMax(actVideoView.getDuration());
                    playbackSeekBarTimerThread(500, 1000);

                    if (playORpause) {
                        //播放
                        logMsg("Loaded then Replay");
                        playerPlay(true);
                        // syncPlayRecordFile is set by onResume after a system re-create. It is
                        // consumed once here, so recording playback starts only after the video is
                        // prepared and playing.
                        if (syncPlayRecordFile) {
                            syncPlayRecordFile = false;
                            playrecOnOff(true);
                        } else if (recordOn) {
                            // Starts the recorder only if it is not already running and the video
                            // is actually playing.
                            if (!isRecording && mediaRecorder != null && actVideoView.isPlaying()) {
                                isRecording = true;
                                try {
                                    mediaRecorder.start();
                                    recordSeekBarTimerThread(1000, 1000);
                                    showToast((String) getText(R.string.recordStart), true);
                                    // Stored in units of 10 ms. For example, position 12345 ms is
                                    // kept as 1234 and logged as 12340.
                                    recStartTimeLine = actVideoView.getCurrentPosition() / 10;
                                    logMsg("Record is started at " + recStartTimeLine * 10);
                                } catch (Exception e) {
                                    showToast((String) getText(R.string.recordStartFailedMsg), true);
                                    logMsg("Recorder Failed!");
                                    e.printStackTrace();

                                    // On a start failure, both buttons are disabled and the
                                    // recorder is released and nulled, and the flags are cleared.
                                    // This stops any later prepare from trying to start it again.
                                    playrecButton.setEnabled(false);
                                    recordButton.setEnabled(false);
                                    mediaRecorder.release();
                                    mediaRecorder = null;
                                    recordOn = false;
                                    isRecording = false;
                                    recordButton.setImageResource(recordOn ? R.drawable.recon : R.drawable.recoff);
                                }
                            }
                            // Resumes the recording-playback player only once the video has passed
                            // its start offset. For example, 2000 + 5000 + 150 means it resumes
                            // after 7150 ms. A looping recMp is never restarted here.
                            if (actVideoView.getCurrentPosition() > (pausePositionOfRecMp + recordStartPoint + recordStartPointDeviation) && recMp != null && !recMp.isLooping()) {
                                recMp.start();
                                logMsg("Resume recordMP Playback");
                            }
                        }
                    } else {
                        //暫停
                        logMsg("Loaded but Pause");
                        playerPlay(false);
                    }
                }
            }
        });

        actVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer videoPlayer) {
                // Single repeat rewinds and restarts instead of leaving the player.
                if (singleRepeatPlay) {
                    logMsg("\tVideo Ended and Request for Single Repeat");
                    actVideoView.seekTo(0);
                    actVideoView.start();
                } else {
                    logMsg("Video Playback Completed per Listener");
                    exitOnWellPlayback(0);
                }
            }
        });

        actVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logMsg("Video Playback Error per Listener: " + what + "," + extra);
                // Resets the player before the retry reloads the same URI.
                mp.reset();
                // Only one retry is made. failedRetry is incremented before retrying, so the next
                // error goes to exitOnErrorAlert.
                if (failedRetry <= 0) {
                    failedRetry++;
                    logMsg("Video Playback Error Previously, retry playYoutubeVideo(" + lVideoIdUri.toString() + ")");
                    playYoutubeVideo(lVideoIdUri.toString());
                } else {
                    exitOnErrorAlert();
                }
                // Returning true marks the error as handled, so the completion listener is not
                // invoked for it.
                return true;
            }
        });
    }

    private void setCloseTimer() {
        // A closeSec of zero or less means no auto-close. Otherwise the delay is in ms, so 90 s
        // gives 90000 ms.
        if (closeSec > 0) {
            closeTimer = new Timer();
            closeTimer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // cancel() here resolves to the enclosing TimerTask, because Runnable
                            // has no cancel method.
                            cancel();
                            logMsg("Video Playback Completed per closeSec Timer");
                            if (actVideoView != null && actVideoView.isPlaying()){
                                actVideoView.pause();
                            }
                            exitOnWellPlayback(0);
                        }
                    });
                }
            }, closeSec * 1000); // close after 'closeSec'
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        logMsg("===== Save Instance State =====");
        savedState.putBoolean("backgroundPlay", backgroundPlay);
        savedState.putBoolean("playORpause", playORpause);
        savedState.putBoolean("displayOn", displayOn);

        savedState.putInt("stopPosition", stopPosition);
        savedState.putInt("favorHeart", favorHeart);
        savedState.putBoolean("singleRepeatPlay", singleRepeatPlay);
        savedState.putBoolean("syncPlayRecordFile", syncPlayRecordFile);
        // Saved as true if recording playback is running now or was stopped by onPause, so either
        // case is restored.
        savedState.putBoolean("playingRecOnActivityPause", (playingRecOn || playingRecOnActivityPause));
        savedState.putInt("recordStartPointDeviation", recordStartPointDeviation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        logMsg("===== Restore Instance State =====");
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedState != null) {
            // Marks a system re-create, so onResume defers recording playback until the video is
            // prepared.
            reCreateAfterSystemDestroy = true;
            backgroundPlay = savedState.getBoolean("backgroundPlay");
            playORpause = savedState.getBoolean("playORpause");
            displayOn = savedState.getBoolean("displayOn");
            stopPosition = savedState.getInt("stopPosition");
            favorHeart = savedState.getInt("favorHeart");
            singleRepeatPlay = savedState.getBoolean("singleRepeatPlay");
            syncPlayRecordFile = savedState.getBoolean("syncPlayRecordFile");
            playingRecOnActivityPause = savedState.getBoolean("playingRecOnActivityPause");
            recordStartPointDeviation = savedState.getInt("recordStartPointDeviation");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Trigger the initial hide() shortly after the activity has been
        // created, to briefly hint to the user that UI controls
        // are available.
        delayedHide(100);
    }

    @Override
    public void onResume() {
        super.onResume();
        // These flags are cleared on every resume. onPause reads them to decide whether to arm the
        // alarm.
        callIntoPlayer = false;
        returnMainActivity = false;
        notificationManager.cancel(0);
        notificationManager.cancel(1);

        // In background play onPause never paused the video, so resume only re-shows the system UI
        // and hides it again.
        if (backgroundPlay) {
            logMsg("===== ACT Player Resume (Keep Play) =====");
            mSystemUiHider.show();
            delayedHide(100);
        } else {
            logMsg("===== ACT Player Resume =====");
            // 確保在resume時取消計時
            Intent intent = new Intent(this, AlarmProcedure.class);
            intent.putExtra("msg", "ALARM_TRIGGER");
            AlarmProcedure.cancelAlarmTimer(this, 1, intent);

            setMediaSessionAndCallBack();
            new Timer().schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sendMediaInfo(
                                    3,
                                    songName,
                                    artistName + "（" + (String) getText(R.string.app_name) + "）",
                                    album, 0, 0, 0, 0);
                        }
                    });
                }
            }, 1);
            // A non-null mPopupWindow means the video was prepared at least once, so there is a
            // position to seek to.
            if (mPopupWindow != null && actVideoView != null && stopPosition >= 0) {
                actVideoView.seekTo(stopPosition);
                if (playORpause) {
                    serviceDisconnectTimer = 0;
                    playbackSeekBarTimerThread(500, 1000);
                    logMsg("Resume the playback and Play since " + Integer.toString(stopPosition));
                    playerPlay(true);
                } else {
                    logMsg("Resume the playback but Pause at " + Integer.toString(stopPosition));
                    playerPlay(false);
                }
            }
            if (!displayOn) {
                displayOnOff(false,false);
            }
            delayedHide(100);

            // After a re-create, playback of the recording waits for onPrepared via
            // syncPlayRecordFile. Otherwise it restarts at once. The flag is cleared so this
            // happens only once per pause.
            if (playingRecOnActivityPause){
                if (reCreateAfterSystemDestroy){
                    syncPlayRecordFile = true;
                } else {
                    playrecOnOff(true);
                    recPlaybackSeekBarTimerThread(500, 1000);
                }
                playingRecOnActivityPause = false;
            }
        }
    }

    @Override
    public void onPause() {
        if (backgroundPlay) {
            logMsg("===== ACT Player Pause (Keey Play) =====");
        } else {
            logMsg("===== ACT Player Pause =====");
            // Recording is stopped when the activity pauses and is not restarted by onResume.
            if (recordOn){
                recordOnOff(false);
            }
            if (actVideoView != null) {
                playbackSeekBarTimerThread(500, 1000);
                // Captured before pausing, so onResume can seek back to the same point.
                stopPosition = actVideoView.getCurrentPosition();
                actVideoView.pause();

                sendMediaInfo(
                        2,
                        songName,
                        artistName + "（" + (String) getText(R.string.app_name) + "）",
                        album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0);
            }

            // 'Stop' Timer when 'Not Resume' for short time
            if (closeTimer != null) {
                closeTimer.cancel();
                closeTimer = null;
            }
            if (controllerBarTimer != null) {
                controllerBarTimer.cancel();
                controllerBarTimer = null;
            }
            if (playbackSeekBarTimer != null) {
                playbackSeekBarTimer.cancel();
                playbackSeekBarTimer = null;
            }
            if (recPlaybackSeekBarTimer != null){
                recPlaybackSeekBarTimer.cancel();
                recPlaybackSeekBarTimer = null;
            }
            if (recordSeekBarTimer != null){
                recordSeekBarTimer.cancel();
                recordSeekBarTimer = null;
            }
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }

            // The recording playback is stopped here but remembered, so onResume can restart it.
            if (playingRecOn) {
                playrecOnOff(false);
                playingRecOnActivityPause = true;
            }
            // 離開播放頁時，3秒後觸發鬧鐘計時
            if (!returnMainActivity && !callIntoPlayer) {
                Intent intent = new Intent(this, AlarmProcedure.class);
                intent.putExtra("msg", "ALARM_TRIGGER");
                AlarmProcedure.setAlarmTimer(this, 1, System.currentTimeMillis() + 3000, intent);
            }
        }

        // super.onPause is called last, after all timers and players are stopped.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logMsg("===== ACT Player Destroy =====");

        if (playbackSeekBarTimer != null) {
            playbackSeekBarTimer.cancel();
            playbackSeekBarTimer = null;
        }
        if (recPlaybackSeekBarTimer != null){
            recPlaybackSeekBarTimer.cancel();
            recPlaybackSeekBarTimer = null;
        }
        if (recordSeekBarTimer != null){
            recordSeekBarTimer.cancel();
            recordSeekBarTimer = null;
        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
        if (mSystemUiHider != null) {
            mSystemUiHider = null;
        }
        // This is set only here, so other code can tell that the player has gone.
        alreadyDestroy = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logMsg("===== Configuration Changed ===== (Orientation{1:P,2:L}: " + Integer.toString(newConfig.orientation) + ")");
        // Refreshes the shared metrics for the new orientation before the controller bar is laid
        // out again.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        controllerBarTimerDelay(100);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.GONE);
            if (rewindButton != null) rewindButton.setVisibility(View.GONE);
            if (forwardButton != null) forwardButton.setVisibility(View.GONE);
            // In portrait the heart and record-playback buttons take turns. The heart is shown
            // only when record playback is hidden.
            if (playrecButton != null) {
                if (playrecButton.getVisibility() == View.VISIBLE) {
                    favorHeartButton.setVisibility(View.GONE);
                } else {
                    favorHeartButton.setVisibility(View.VISIBLE);
                }
            } else if (favorHeartButton != null) {
                favorHeartButton.setVisibility(View.VISIBLE);
            }
            if (linearLayoutTubeController != null) {
                // Portrait removes the right padding that landscape adds.
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), 0, linearLayoutTubeController.getPaddingBottom());
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // In rotation mode 2, reaching landscape locks the player to sensor landscape.
            if (MainActivity.rotationMode == 2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.VISIBLE);
            if (rewindButton != null) rewindButton.setVisibility(View.VISIBLE);
            if (forwardButton != null) forwardButton.setVisibility(View.VISIBLE);
            if (favorHeartButton != null) favorHeartButton.setVisibility(View.VISIBLE);
            if (linearLayoutTubeController != null) {
                // Right padding of 23 dp converted to px and truncated. For example, density 2.0
                // gives 46 px.
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), (int) (23f * (this.getResources().getDisplayMetrics().density)), linearLayoutTubeController.getPaddingBottom());
            }
        }
    }
}
