package com.ElsaBex;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Timer;
import java.util.TimerTask;

public class ACTPlayerActivity extends Activity implements View.OnClickListener {
    /**
     * These fields are static, so their state outlives a single activity instance.
     */
    private static int aPntPractice=-123, bPntPractice;
    private static int serviceDisconnectTimer, serviceDisconnectTimeoutPeriod=-1;

    private SeekBar playbackSeekBar;
    public static String youTubeFmtQuality = "144";
    private static boolean toastShowACTorAPI = false;
    private static boolean playCompleted = true;

    private static int failedRetry = 0;
    private static Uri lVideoIdUri;

    protected Timer playbackSeekBarTimer, recPlaybackSeekBarTimer, recordSeekBarTimer;
    private static int recordStartPoint = 0, recordStartPointDeviation = 0, recordLength = 0;
    private static boolean isRecording = false;
    private static MediaPlayer recMp;
    private static VideoView actVideoView;
    private static boolean playingRecOn = false;

    private SeekBar recPlaybackSeekBar;
    private TextView recTimeLengthTextView;
    private static String artistName = "", songName = "";
    private static Bitmap album;
    String lastTimeLine, currentTimeLine;

    /**
     * Any previous timer is cancelled so only one tick loop runs. A zero start or period only
     * cancels and clears the field.
     */
    private void playbackSeekBarTimerThread(int startMiliSec, int timeUpdateMiliSec) {
        // Synchronization of Video Play MP Player with Recording Player
        if (playbackSeekBarTimer != null) {
            playbackSeekBarTimer.cancel();
        }
        if (startMiliSec != 0 && timeUpdateMiliSec != 0) {
            playbackSeekBarTimer = new Timer();
            playbackSeekBarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Timer ticks run on a background thread, and views and players are only
                    // touched on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (actVideoView != null && actVideoView.isPlaying()) {
                                if (playbackSeekBar != null) {
                                    // This is the A-B practice loop. Once the video reaches
                                    // bPntPractice it jumps back to aPntPractice. A negative
                                    // aPntPractice, such as the initial -123, turns the loop off.
                                    if (aPntPractice>=0 && bPntPractice <= actVideoView.getCurrentPosition())
                                        actVideoView.seekTo(aPntPractice);
                                }
                                getTimesText();
                                if (playbackSeekBar != null) {
                                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                                    if (playingRecOn && recMp != null) {
                                        // The recording is aligned to the video at offset
                                        // recordStartPoint + recordStartPointDeviation. For
                                        // example, with a start of 30000 and a deviation of 500,
                                        // video at 31000 maps to recording position 500. The
                                        // recording stays in range from 2000 ms before the offset
                                        // until the offset plus the recording's duration.
                                        if (actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) < recMp.getDuration()
                                                && actVideoView.getCurrentPosition() + 2000 >= recordStartPoint + recordStartPointDeviation) {
                                            if (recMp.isPlaying()) {
                                                // The recording is only re-seeked when drift reaches
                                                // 200 ms, so small jitter does not cause a seek on
                                                // every tick.
                                                if (Math.abs(actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) - recMp.getCurrentPosition()) >= 200) {
                                                    logMsg("Seek recordMP to " + (actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation)) + " (current recMP is at " + String.valueOf(recMp.getCurrentPosition()) + ")");
                                                    // Inside the 2000 ms lead-in the computed position
                                                    // is negative, so it is clamped to 0.
                                                    recMp.seekTo(actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) >= 0 ? actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) : 0);
                                                    if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(recMp.getCurrentPosition());
                                                }
                                            }
                                        } else {
                                            // Video position is outside the recorded range; check again shortly
                                            new Timer().schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // This re-checks 50 ms later with a tighter 1000 ms
                                                            // lead. Only if the video is still outside the
                                                            // window is recording playback switched off and
                                                            // recMp released.
                                                            if (actVideoView != null && recMp != null && (actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) >= recMp.getDuration() || actVideoView.getCurrentPosition() + 1000 < recordStartPoint + recordStartPointDeviation)) {
                                                                logMsg("Record Play is Seek Over (" + actVideoView.getCurrentPosition() + "-(" + recordStartPoint + "+" + recordStartPointDeviation + ") (current recMP is at " + String.valueOf(recMp.getCurrentPosition()) + " Duration is " + recMp.getDuration() + ")");
                                                                playingRecOn = false;
                                                                recMp.seekTo(0);
                                                                if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(0);
                                                                playrecOnOff(false);
                                                                if (recMp != null) {
                                                                    recMp.release();
                                                                    recMp = null;
                                                                }
                                                            }
                                                        }
                                                    });
                                                }
                                            }, 50);
                                            logMsg("Record Play is POSSIBLLY (retry later in few ms) Seek Over (" + actVideoView.getCurrentPosition() + "-(" + recordStartPoint + "+" + recordStartPointDeviation + ") (current recMP is at " + String.valueOf(recMp.getCurrentPosition()) + " Duration is " + recMp.getDuration() + ")");
                                        }
                                    }
                                }
                                // Toast Notification
                                if (toastShowACTorAPI) {
                                    // The toast shows during the first second of each 10 s block.
                                    // For example, 20500 % 10000 = 500 shows it, while 25000 does
                                    // not.
                                    if (actVideoView.getCurrentPosition() % 10000 <= 1000) {
                                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        showToast("Currently Playing by ACT (NT-" + Integer.toString(tm.getNetworkType()) + ", " + youTubeFmtQuality + "p)", true);
                                    }
                                }
                            }
                            // Service disconnection detection: counts ticks while the timeline does not advance
                            if (serviceDisconnectTimeoutPeriod != -1) {
                                if (!lastTimeLine.equals(currentTimeLine)) {
                                    // The playing state at speed 1.0 is reported only when
                                    // recovering from a stall, so it is not resent on every normal
                                    // tick.
                                    if (serviceDisconnectTimer > 0 && actVideoView != null)
                                        sendMediaInfo(3, songName, artistName + "（" + (String) getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0L, 1.0f);
                                    serviceDisconnectTimer = 0;
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    lastTimeLine = currentTimeLine;
                                } else {
                                    logMsg("System in Waiting for " + Integer.toString(serviceDisconnectTimer) + " sec");
                                    // The stalled state at speed 0.0 is reported once, on the
                                    // first stalled tick.
                                    if (serviceDisconnectTimer == 0 && actVideoView != null)
                                        sendMediaInfo(3, songName, artistName + "（" + (String) getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0L, 0.0f);
                                    serviceDisconnectTimer++;
                                    // The screen is kept on while stalled and the flag is cleared
                                    // once the timeline moves again.
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                                // A timeline that has been shown but then stalls past the period
                                // ends playback. cancel() stops this TimerTask so no further ticks
                                // run the exit path.
                                if (!"".equals(currentTimeLine) && serviceDisconnectTimer > serviceDisconnectTimeoutPeriod) {
                                    cancel();
                                    // Force pause Video first if service clean Disconnect
                                    if (actVideoView != null && actVideoView.isPlaying()) actVideoView.pause();
                                    exitOnErrorAlert();
                                } else if ("".equals(currentTimeLine) && serviceDisconnectTimer > 15) {
                                    // When Video Player goes Wrong
                                    if (failedRetry < 5) {
                                        // An empty timeline means playback never started. After
                                        // more than 15 such ticks, playback is restarted from
                                        // lVideoIdUri, at most 5 times, and then the activity
                                        // gives up with the error alert.
                                        failedRetry++;
                                        serviceDisconnectTimer = 0;
                                        logMsg("Video Playback Error Previously per closeSec Timer, retry " + failedRetry + "'th playYoutubeVideo(" + String.valueOf(lVideoIdUri) + ")");
                                        if (actVideoView != null)
                                            actVideoView.stopPlayback();
                                        playYoutubeVideo(lVideoIdUri.toString());
                                    } else {
                                        cancel();
                                        exitOnErrorAlert();
                                    }
                                }
                            }
                        }
                    });
                }
            }, startMiliSec, timeUpdateMiliSec);
        } else {
            logMsg("SeekBar on Cancel");
            playbackSeekBarTimer = null;
        }
    }

    /**
     * Each tick adds one to recordLength, which is shown as whole seconds. The display is accurate
     * only with a 1000 ms period. Cancelling resets the length to 0.
     */
    private void recordSeekBarTimerThread(int startMiliSec, int timeUpdateMiliSec) {
        if (recordSeekBarTimer != null) {
            recordSeekBarTimer.cancel();
        }
        if (startMiliSec != 0 && timeUpdateMiliSec != 0) {
            recordSeekBarTimer = new Timer();
            recordSeekBarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (isRecording) {
                                try {
                                    recordLength++;
                                    // Exceptions are caught so that a missing view does not kill
                                    // the timer thread.
                                    recTimeLengthTextView.setText(formatTime(recordLength * 1000));
                                } catch (Exception e) {
                                    Log.e("API Player", "Got Exception Error on recPlaybackSeekBarTimer, Possiblly recPlaybackSeekBar is Null!");
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }, startMiliSec, timeUpdateMiliSec);
        } else {
            logMsg("Record TextView thread on Cancel");
            recordSeekBarTimer = null;
            recordLength = 0;
        }
    }

    /**
     * Same cancel-then-reschedule pattern as the other timers. Zero arguments only stop it.
     */
    private void recPlaybackSeekBarTimerThread(int startMiliSec, int timeUpdateMiliSec) {
        if (recPlaybackSeekBarTimer != null) {
            recPlaybackSeekBarTimer.cancel();
        }
        if (startMiliSec != 0 && timeUpdateMiliSec != 0) {
            recPlaybackSeekBarTimer = new Timer();
            recPlaybackSeekBarTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (recMp != null) {
                                try {
                                    if (recMp.isPlaying()) {
                                        getRecTimesText();
                                        if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(recMp.getCurrentPosition());
                                        // While the recording plays, the stall counter is held at
                                        // 0, so stall detection never fires during recording
                                        // playback.
                                        serviceDisconnectTimer = 0;
                                    }
                                } catch (Exception e) {
                                    Log.e("API Player", "Got Exception Error on recPlaybackSeekBarTimer, Possiblly recPlaybackSeekBar is Null!");
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }, startMiliSec, timeUpdateMiliSec);
        } else {
            logMsg("RecPlaybackSeekBar thread on Cancel");
            recPlaybackSeekBarTimer = null;
        }
    }

    /**
     * The video is paused before exiting, and playCompleted is cleared so the exit is treated as
     * not a natural finish.
     */
    private void exitPlayback() {
        logMsg("Back key is pressed, Immediately Finished");
        if (actVideoView != null && actVideoView.isPlaying()) actVideoView.pause();
        playCompleted = false;
        exitOnWellPlayback(0);
    }

}
