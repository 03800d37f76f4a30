package com.ElsaBex;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class URLPlayerActivity extends Activity implements View.OnClickListener {
    protected Timer closeTimer;
    protected Timer controllerBarTimer;
    protected Timer playbackSeekBarTimer;
    protected Timer recordSeekBarTimer;
    protected Timer recPlaybackSeekBarTimer;

    private LinearLayout linearLayoutTubeController;

    private static VideoView actVideoView;
    private SeekBar playbackSeekBar;
    private SeekBar recPlaybackSeekBar;

    private LinearLayout linearLayoutControllerButtons;
    private ImageButton abPracticeButton;
    private TextView aPntTextView, bPntTextView;
    private ImageButton prevSongButton;
    private ImageButton rewindButton;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton favorHeartButton;
    private ImageButton nextSongButton;
    private ImageButton dspOffButton;
    private ImageButton lockButton;
    private ImageButton recordButton, playrecButton;
    private ImageButton singleRepeatButton;
    private ImageButton backButton;
    /**
     * Shared by all instances and refreshed on every configuration change.
     */
    private static DisplayMetrics dm = new DisplayMetrics();
    private static String songName = "", artistName = "";
    private static Bitmap album;
    private ImageButton syncPlayButton;
    private PopupWindow mPopupWindow;

    private static boolean lockPlaybackView = false;
    private static boolean singleRepeatPlay = false;
    private static boolean backgroundPlay = false;
    private static boolean displayOn = true;
    private static boolean recordOn = false;
    private static boolean playingRecOn = false;
    private static boolean playingRecOnActivityPause = false;
    /**
     * true resumes playing in onResume, false resumes paused at stopPosition.
     */
    private static boolean playORpause = true;
    private static boolean callIntoPlayer = false;
    private static boolean returnMainActivity = false;
    private static boolean reCreateAfterSystemDestroy = false;
    private static boolean syncPlayRecordFile = false;
    /**
     * Starts at -1, so the first heart tap gives 0; after that it cycles 0..9.
     */
    private static int favorHeart = -1;
    private static int closeSec = 0;
    /**
     * -1 means no saved position; onResume seeks only when this is 0 or more.
     */
    private static int stopPosition = -1;
    /**
     * Rewind and forward reset this to the same value while hiding the A/B labels, so keep the
     * initial value and those resets identical.
     */
    private static int aPntPractice = 0 - 123;

    private static NotificationManager notificationManager;
    private SystemUiHider mSystemUiHider;

    private static int serviceDisconnectTimer = 0;
    private static int recordStartPointDeviation = 0;
    /**
     * Set true again in onDestroy; it also starts true.
     */
    public static boolean alreadyDestroy = true;

    /**
     * Runs only when closeSec is positive and fires once after closeSec * 1000 ms, e.g. 90 gives
     * 90000 ms. The product is an int, so closeSec must stay at or below 2147483 to keep the delay
     * positive.
     */
    private void setCloseTimer() {
        if (closeSec > 0) {
            closeTimer = new Timer();
            closeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {// UI Thread Process
                        public void run() {
                            // Inside the Runnable this cancel() resolves to the enclosing
                            // TimerTask, not to closeTimer.
                            cancel(); // Stop Close Timer
                            logMsg("Video Playback Completed per closeSec Timer");
                            if (actVideoView != null && actVideoView.isPlaying()) {
                                actVideoView.pause();
                            }
                            exitOnWellPlayback(0);
                        }
                    });
                }
            }, (closeSec * 1000)); // Video Play Completed Timer
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        logMsg("===== Save Instance State =====");
        savedInstanceState.putBoolean("backgroundPlay", backgroundPlay);
        savedInstanceState.putBoolean("playORpause", playORpause);
        savedInstanceState.putBoolean("displayOn", displayOn);
        savedInstanceState.putInt("stopPosition", stopPosition);
        savedInstanceState.putInt("favorHeart", favorHeart);
        savedInstanceState.putBoolean("singleRepeatPlay", singleRepeatPlay);
        savedInstanceState.putBoolean("syncPlayRecordFile", syncPlayRecordFile);
        // The OR keeps the flag true whether the state is saved while recording playback still
        // runs or after onPause has already stopped it and set playingRecOnActivityPause.
        savedInstanceState.putBoolean("playingRecOnActivityPause", playingRecOn || playingRecOnActivityPause);
        savedInstanceState.putInt("recordStartPointDeviation", recordStartPointDeviation);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logMsg("===== Restore Instance State =====");
        if (savedInstanceState != null) {
            // Marks a restore, so onResume sets syncPlayRecordFile instead of restarting recording
            // playback directly.
            reCreateAfterSystemDestroy = true;
            backgroundPlay = savedInstanceState.getBoolean("backgroundPlay");
            playORpause = savedInstanceState.getBoolean("playORpause");
            displayOn = savedInstanceState.getBoolean("displayOn");
            stopPosition = savedInstanceState.getInt("stopPosition");
            favorHeart = savedInstanceState.getInt("favorHeart");
            singleRepeatPlay = savedInstanceState.getBoolean("singleRepeatPlay");
            syncPlayRecordFile = savedInstanceState.getBoolean("syncPlayRecordFile");
            playingRecOnActivityPause = savedInstanceState.getBoolean("playingRecOnActivityPause");
            recordStartPointDeviation = savedInstanceState.getInt("recordStartPointDeviation");
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Hides the system UI shortly after creation.
        delayedHide(100);
    }

    @Override
    // At the moment UI visible and user can interact with
    public void onResume() {
        super.onResume();
        callIntoPlayer = false;
        returnMainActivity = false;
        notificationManager.cancel(0);
        notificationManager.cancel(1);
        // Only the system UI is reshown briefly and hidden again, since playback never stopped.
        if (backgroundPlay) {
            logMsg("===== URL Player Resume (Keep Play) =====");
            mSystemUiHider.show();
            delayedHide(100);
        } else {
            logMsg("===== URL Player Resume =====");
            // Cancels the alarm onPause schedules; the class, the "msg" extra and request code 1
            // must match the setAlarmTimer call there.
            Intent intent = new Intent(this, AlarmProcedure.class);
            intent.putExtra("msg", "ALARM_TRIGGER");
            AlarmProcedure.cancelAlarmTimer(this, 1, intent);
            setMediaSessionAndCallBack();
            // Posted to the UI thread 1 ms later, after setMediaSessionAndCallBack has run;
            // duration and position are sent as 0 here.
            Timer startTimer = new Timer();
            startTimer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {// UI Thread Process
                        public void run() {
                            sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                                    artistName + "（" + getText(R.string.app_name) + "）",
                                    album, 0, 0, 0, 0.0f);
                        }
                    });
                }
            }, 1);// 1 msec
            // The position captured in onPause is reapplied only when the popup and video view
            // exist.
            if (mPopupWindow != null && actVideoView != null && stopPosition >= 0) {
                actVideoView.seekTo(stopPosition);
                if (playORpause) {
                    // Reset the disconnect counter before playback restarts.
                    serviceDisconnectTimer = 0; // Reset
                    playbackSeekBarTimerThread(500, 1000);// 0.5 sec,1.0 sec
                    logMsg(
                            "Resume the playback and Play since " + Integer.toString(stopPosition));
                    playerPlay(true);// true:Start
                } else {
                    logMsg(
                            "Resume the playback but Pause at " + Integer.toString(stopPosition));
                    playerPlay(false);// false:Pause
                }
            }
            // Reapplies the display-off choice the user made before pausing.
            if (!displayOn) {
                displayOnOff(false, false);
            }
            delayedHide(100);
            // After a restore, recording playback is left to the syncPlayRecordFile path;
            // otherwise it restarts here. Either way the flag is consumed.
            if (playingRecOnActivityPause) {
                if (reCreateAfterSystemDestroy) {
                    syncPlayRecordFile = true;
                } else {
                    playrecOnOff(true);// true:Start
                    recPlaybackSeekBarTimerThread(500, 1000);// 0.5 sec,1 sec
                }
                playingRecOnActivityPause = false;
            }
        }
    }

    @Override
    public void onPause() {
        // In background play nothing is paused or cancelled, and no alarm is scheduled.
        if (backgroundPlay) {
            logMsg("===== URL Player Pause (Keey Play) =====");
        } else {
            logMsg("===== URL Player Pause =====");
            // Recording is stopped and is not resumed by onResume; only recording playback is.
            if (recordOn) recordOnOff(false);// false:Stop
            if (actVideoView != null) {
                playbackSeekBarTimerThread(500, 1000);// 0.5 sec,1 sec
                // Read before pause() so onResume can seek back to the exact point.
                stopPosition = actVideoView.getCurrentPosition();
                actVideoView.pause();
                sendMediaInfo(PlaybackStateCompat.STATE_PAUSED, songName,
                        artistName + "（" + getText(R.string.app_name) + "）",
                        album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0.0f);
            }
            // Each timer is nulled after cancel because other code, e.g. the controller bar checks
            // in onClick, treats null as not running.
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
            if (recPlaybackSeekBarTimer != null) {
                recPlaybackSeekBarTimer.cancel();
                recPlaybackSeekBarTimer = null;
            }
            if (recordSeekBarTimer != null) {
                recordSeekBarTimer.cancel();
                recordSeekBarTimer = null;
            }
            if (mPopupWindow != null && mPopupWindow.isShowing()) mPopupWindow.dismiss();
            // Recording playback is stopped but flagged, so onResume or a restored state can start
            // it again.
            if (playingRecOn) {
                playrecOnOff(false);// false:Stop
                playingRecOnActivityPause = true;
            }
            // The alarm fires 3 s after pausing unless the user went back to MainActivity or into
            // a player; onResume cancels it if the activity returns first.
            if (!returnMainActivity && !callIntoPlayer) { // Schedule the AlarmProcedure trigger
                Intent intent = new Intent(this, AlarmProcedure.class);
                intent.putExtra("msg", "ALARM_TRIGGER");
                AlarmProcedure.setAlarmTimer(this, 1, System.currentTimeMillis() + 3000, intent); // +3.0 sec
            }
        }
        // super.onPause runs last, after the position and flags have been saved.
        super.onPause();
    }

    @Override
    public void onDestroy() {
        logMsg("===== URL Player Destroy =====");
        if (playbackSeekBarTimer != null) {
            playbackSeekBarTimer.cancel();
            playbackSeekBarTimer = null;
        }
        if (recPlaybackSeekBarTimer != null) {
            recPlaybackSeekBarTimer.cancel();
            recPlaybackSeekBarTimer = null;
        }
        if (recordSeekBarTimer != null) {
            recordSeekBarTimer.cancel();
            recordSeekBarTimer = null;
        }
        if (mPopupWindow != null && mPopupWindow.isShowing()) mPopupWindow.dismiss();
        if (mSystemUiHider != null) {
            mSystemUiHider = null;
        }
        // Marks this instance as gone for code that checks the public flag.
        alreadyDestroy = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logMsg("===== Configuration Changed ===== (Orientation{1:P,2:L}: " + Integer.toString(newConfig.orientation) + ")");
        // Refreshes the shared static metrics for the new orientation.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        controllerBarTimerDelay(100);
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.GONE);
            if (rewindButton != null) rewindButton.setVisibility(View.GONE);
            if (forwardButton != null) forwardButton.setVisibility(View.GONE);
            // In portrait the heart button yields its place to the recording playback button when
            // that one is visible.
            if (playrecButton != null) {
                if (playrecButton.getVisibility() == View.VISIBLE)
                    favorHeartButton.setVisibility(View.GONE);
                else
                    favorHeartButton.setVisibility(View.VISIBLE);
            } else {
                if (favorHeartButton != null)
                    favorHeartButton.setVisibility(View.VISIBLE);
            }
            if (linearLayoutTubeController != null)
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), 0, linearLayoutTubeController.getPaddingBottom());
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // When MainActivity.rotationMode is 2, reaching landscape limits further rotation to
            // the two landscape orientations.
            if (MainActivity.rotationMode == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.VISIBLE);
            if (rewindButton != null) rewindButton.setVisibility(View.VISIBLE);
            if (forwardButton != null) forwardButton.setVisibility(View.VISIBLE);
            if (favorHeartButton != null) favorHeartButton.setVisibility(View.VISIBLE);
            // Landscape adds 23 dp of right padding converted to pixels, e.g. density 2.0 gives 46
            // px; portrait sets it back to 0.
            if (linearLayoutTubeController != null)
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), (int) (23f * getResources().getDisplayMetrics().density), linearLayoutTubeController.getPaddingBottom());
        }
    }

    @Override
    public void onClick(View v) {
        // 0 means the view matched no button, and the switch then does nothing.
        int nextIntentCode = 0;
        if (v == prevSongButton) nextIntentCode = 1;
        else if (v == rewindButton) nextIntentCode = 2;
        else if (v == playButton) nextIntentCode = 3;
        else if (v == forwardButton) nextIntentCode = 4;
        else if (v == nextSongButton) nextIntentCode = 5;
        else if (v == dspOffButton) nextIntentCode = 6;
        else if (v == favorHeartButton) nextIntentCode = 7;
        else if (v == singleRepeatButton) nextIntentCode = 8;
        else if (v == recordButton) nextIntentCode = 9;
        else if (v == playrecButton) nextIntentCode = 10;
        else if (v == lockButton) nextIntentCode = 15;
        else if (v == backButton) nextIntentCode = 16;
        switch (nextIntentCode) {
            case 1:
                moveToPrevious();
                break;
            case 2:
                // While the controller bar timer runs, its hide delay is extended to 2 s;
                // otherwise the bar is shown.
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                if (actVideoView != null) {
                    // Seeks 15000 ms back, e.g. from 40000 ms to 25000 ms.
                    actVideoView.seekTo(actVideoView.getCurrentPosition() - 15000);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                            artistName + "（" + getText(R.string.app_name) + "）",
                            album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
                    // Any seek clears the A-B practice points and restores the A-B button icon.
                    aPntPractice = 0 - 123;
                    bPntTextView.setVisibility(View.INVISIBLE);
                    aPntTextView.setVisibility(View.INVISIBLE);
                    abPracticeButton.setImageResource(R.drawable.abpractice);
                }
                break;
            case 3:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                if (actVideoView != null) {
                    if (actVideoView.isPlaying()) {
                        // Both branches report STATE_PLAYING; only the speed differs, 0.0f before
                        // pausing and 1.0f before starting.
                        sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                                artistName + "（" + getText(R.string.app_name) + "）",
                                album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0.0f);
                        playerPlay(false);// false:Pause
                        showInterstitialAds();
                    } else {
                        sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                                artistName + "（" + getText(R.string.app_name) + "）",
                                album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
                        playerPlay(true);// true:Start
                    }
                }
                break;
            case 4:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                if (actVideoView != null) {
                    // Seeks 15000 ms forward, e.g. from 40000 ms to 55000 ms.
                    actVideoView.seekTo(actVideoView.getCurrentPosition() + 15000);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                            artistName + "（" + getText(R.string.app_name) + "）",
                            album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
                    aPntPractice = 0 - 123;
                    bPntTextView.setVisibility(View.INVISIBLE);
                    aPntTextView.setVisibility(View.INVISIBLE);
                    abPracticeButton.setImageResource(R.drawable.abpractice);
                }
                break;
            case 5:
                moveToNext();
                break;
            case 6:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                displayOn = !displayOn;
                dspOffButton.setImageResource(displayOn ? R.drawable.backlighton : R.drawable.backlightoff);
                displayOnOff(displayOn, true);
                break;
            case 7:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                // Wraps from 9 back to 0.
                favorHeart++;
                if (favorHeart > 9) favorHeart = 0;
                refreshFavorHeart(favorHeart);
                break;
            case 8:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                singleRepeatPlay = !singleRepeatPlay;
                singleRepeatButton.setImageResource(singleRepeatPlay ? R.drawable.singlerepeat : R.drawable.singleunrepeat);
                break;
            case 9:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                // Recording toggles only with RECORD_AUDIO granted; otherwise a dialog offers the
                // app's settings page.
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    recordOnOff(!recordOn);// Toggle recording
                } else {
                    // Permission missing: offer to open the app's settings page
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
                    alertDialog.setTitle(R.string.doubleCheckRecordPermissionTitle)
                            .setPositiveButton(R.string.buttonOK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent applicationDetailsSettingsIntent = new Intent(
                                            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                            Uri.fromParts("package", URLPlayerActivity.this.getPackageName(), null));
                                    // Added because the settings screen is started from inside a
                                    // dialog click callback.
                                    applicationDetailsSettingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(applicationDetailsSettingsIntent);
                                }
                            }).setMessage(R.string.doubleCheckRecordPermissionMessage);
                    AlertDialog alert = alertDialog.show();
                    alert.show();
                }
                break;
            case 10:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                playrecOnOff(!playingRecOn);// Process false:Stop => true:Start, Process true:Start => false:Stop
                break;
            case 15:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                // The lock state is static, so it persists across instances in the process.
                lockPlaybackView = !lockPlaybackView;
                proceedLockButton(lockPlaybackView);
                break;
            case 16:
                exitPlayback();
                break;
        }
    }

    /**
     * Locking hides the controller buttons and disables both seek bars and the sync button; every
     * view is null-checked, so this is harmless before the views exist.
     */
    private void proceedLockButton(boolean lockOn) {
        if (lockButton != null) {
            lockButton.setImageResource(lockOn ? R.drawable.lock : R.drawable.unlock);
        }
        if (linearLayoutControllerButtons != null)
            linearLayoutControllerButtons.setVisibility(lockOn ? View.GONE : View.VISIBLE);
        if (playbackSeekBar != null)
            playbackSeekBar.setEnabled(!lockOn);
        if (recPlaybackSeekBar != null)
            recPlaybackSeekBar.setEnabled(!lockOn);
        if (syncPlayButton != null)
            syncPlayButton.setEnabled(!lockOn);
    }
}
