package com.ElsaBex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.core.content.ContextCompat;
import java.util.Timer;
import java.util.TimerTask;

public class ACTPlayerActivity extends Activity implements View.OnClickListener {

    /**
     * State is kept in static fields, so it is shared by all instances and survives activity
     * recreation within the same process.
     */
    static private Uri lVideoIdUri;
    private static boolean playCompleted = true;
    String currentTimeLine, totalTimeLength;

    private static int closeSec;

    private static int seekToSec;

    private static int lowStream = 2;

    private static boolean abilityYouTubeService = false;

    private static boolean toastShowACTorAPI = false;

    private static Bundle bundle;
    private static Intent mIntent;

    private static boolean tryAPIifACTfail = true;
    private static boolean callIntoPlayer = false;
    private static boolean returnMainActivity = false;

    private static int orgFavorHeart;
    private static int favorHeart = -1;

    private static boolean singleRepeatPlay = false;
    private static boolean recordOn = false;
    private static boolean playingRecOn = false;

    private static boolean onLineSong = false;

    private static boolean displayOn = true;
    private static boolean lockPlaybackView = false;

    private static boolean aPntMoving;
    /**
     * -123 is the unset value for the A practice point; valid points are 0 or above.
     */
    private static int aPntPractice = -123;
    private static int bPntPractice;
    private static int pntAdder;
    private static RelativeLayout.LayoutParams params;

    private static String artistName = "";
    private static String songName = "";
    private static String songId = "";

    private static Bitmap album;

    private static boolean callerResult;

    private static boolean syncPlayRecordFile;
    private static String calledFrom = "";
    String recCurrentTimeLine, recTotalTimeLength;
    protected ProgressBar mProgressBar;
    private static RelativeLayout blackRelLayout;
    protected Timer controllerBarTimer;
    private SeekBar playbackSeekBar, recPlaybackSeekBar;
    private RelativeLayout relativeLayoutPlaySeekBar;
    private TextView aPntTextView, bPntTextView;
    private ImageButton playButton;
    private ImageButton dspOffButton;
    private LinearLayout linearLayoutControllerButtons;
    private ImageButton lockButton;
    private MyCustomRelativeLayout relativeLayoutPlayerBase;
    private ImageButton backButton;
    private ImageButton prevSongButton;
    private ImageButton rewindButton;
    private ImageButton forwardButton;
    private ImageButton nextSongButton;
    private ImageButton recordButton;
    private ImageButton playrecButton;
    private ImageButton favorHeartButton;
    private ImageButton singleRepeatButton;
    private ImageButton syncPlayButton;
    private ImageButton abPracticeButton;
    private static VideoView actVideoView;
    private static MediaPlayer recMp;
    private SystemUiHider mSystemUiHider;

    @Override
    public void onClick(View v) {
        // Codes 11 to 14 are unused; the switch below handles only the codes assigned here.
        int buttonPressed = 0;

        if (v == prevSongButton) buttonPressed = 1;
        else if (v == rewindButton) buttonPressed = 2;
        else if (v == playButton) buttonPressed = 3;
        else if (v == forwardButton) buttonPressed = 4;
        else if (v == nextSongButton) buttonPressed = 5;
        else if (v == dspOffButton) buttonPressed = 6;
        else if (v == favorHeartButton) buttonPressed = 7;
        else if (v == singleRepeatButton) buttonPressed = 8;
        else if (v == recordButton) buttonPressed = 9;
        else if (v == playrecButton) buttonPressed = 10;
        else if (v == lockButton) buttonPressed = 15;
        else if (v == backButton) buttonPressed = 16;

        switch (buttonPressed) {
            case 1:
                moveToPrevious();
                break;
            case 2:
                // Every control press keeps the controller bar up: a running timer is extended by
                // 2 s, otherwise the bar is shown.
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                if (actVideoView != null) {
                    int tmpCurMS = actVideoView.getCurrentPosition();
                    // Rewind jumps back 15 s from the current position.
                    int tmpTKT = tmpCurMS - 15000;
                    actVideoView.seekTo(tmpTKT);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(3, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
                    // Any seek clears the A-B practice marks, since they would no longer match the
                    // position.
                    aPntPractice = -123;
                    bPntTextView.setVisibility(View.INVISIBLE);
                    aPntTextView.setVisibility(View.INVISIBLE);
                    abPracticeButton.setImageResource(R.drawable.abpractice);
                }
                break;
            case 3:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                if (actVideoView != null) {
                    if (actVideoView.isPlaying()) {
                        // The last argument is 0 on the pause path and 1 on the resume path.
                        sendMediaInfo(3, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0);
                        playerPlay(false);
                    } else {
                        sendMediaInfo(3, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
                        playerPlay(true);
                    }
                }
                break;
            case 4:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                if (actVideoView != null) {
                    int tmpCurMS = actVideoView.getCurrentPosition();
                    // Equals current position + 15000, e.g. 30000 becomes 45000.
                    int tmpTKT = 20000 + (tmpCurMS - 5000);
                    actVideoView.seekTo(tmpTKT);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(3, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
                    aPntPractice = -123;
                    bPntTextView.setVisibility(View.INVISIBLE);
                    aPntTextView.setVisibility(View.INVISIBLE);
                    abPracticeButton.setImageResource(R.drawable.abpractice);
                }
                break;
            case 5:
                moveToNext();
                break;
            case 6:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                if (!displayOn) {
                    displayOn = true;
                } else {
                    displayOn = false;
                }
                dspOffButton.setImageResource(displayOn ? R.drawable.backlighton : R.drawable.backlightoff);
                displayOnOff(displayOn, true);
                break;
            case 7:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                // Cycles 0 to 9 and wraps to 0; from the initial -1 the first press gives 0.
                favorHeart++;
                if (favorHeart > 9)
                    favorHeart = 0;
                refreshFavorHeart(favorHeart);
                break;
            case 8:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                if (!singleRepeatPlay) {
                    singleRepeatPlay = true;
                } else {
                    singleRepeatPlay = false;
                }
                singleRepeatButton.setImageResource(singleRepeatPlay ? R.drawable.singlerepeat : R.drawable.singleunrepeat);
                break;
            case 9:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                /* check android run time permission then process record on/off request */
                boolean hasRecordPermission = (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                if (hasRecordPermission)
                    recordOnOff(recordOn ? false : true);
                else {
                    // Without the microphone permission the user is sent to this app's settings
                    // page instead of recording.
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.doubleCheckRecordPermissionTitle).setPositiveButton(R.string.buttonOK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Intent intentToSettingMP =
                                            new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.fromParts("package", getPackageName(), null));
                                    // Needed because the settings screen is started in its own
                                    // task.
                                    intentToSettingMP.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(intentToSettingMP);
                                }
                            }
                    ).setMessage(R.string.doubleCheckRecordPermissionMessage);
                    AlertDialog twoButtonDialog = builder.show();
                    twoButtonDialog.show();
                }
                break;
            case 10:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                playrecOnOff(playingRecOn ? false : true);
                break;
            case 16:
                exitPlayback();
                break;
            case 15:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                // The toggle is stored in the static field; the parameter of proceedLockButton
                // shadows it.
                lockPlaybackView = (lockPlaybackView ? false : true);
                proceedLockButton(lockPlaybackView);
                break;
        }
    }

    /**
     * Locking hides the controller buttons and disables both seek bars and the sync button. The
     * lock and back buttons stay usable.
     */
    private void proceedLockButton(boolean lockPlaybackView) {
        if (lockButton != null)
            lockButton.setImageResource(lockPlaybackView ? R.drawable.lock : R.drawable.unlock);
        if (linearLayoutControllerButtons != null)
            linearLayoutControllerButtons.setVisibility(lockPlaybackView ? View.GONE : View.VISIBLE);
        if (playbackSeekBar != null) {
            playbackSeekBar.setEnabled(lockPlaybackView ? false : true);
        }
        if (recPlaybackSeekBar != null)
            recPlaybackSeekBar.setEnabled(lockPlaybackView ? false : true);
        if (syncPlayButton != null) syncPlayButton.setEnabled(lockPlaybackView ? false : true);
    }

    private void moveABpoint() {
        if (controllerBarTimer != null)
            controllerBarTimerDelay(2000);
        else
            appearControllerBar(true);

        // -123 marks the A point as unset
        if (aPntPractice == -123)
            aPntPractice = bPntPractice - pntAdder;
        else if (aPntPractice > 0)
            aPntPractice = aPntPractice - pntAdder;
        else if (aPntPractice == 0) {
            aPntPractice = -123;
        }
        if (aPntPractice != -123) {
            // Clamp so a step past the start lands on 0 rather than a negative position.
            aPntPractice = (aPntPractice < 0) ? 0 : aPntPractice;

            int[] locPlaySeekBarLayer = new int[2];
            relativeLayoutPlaySeekBar.getLocationOnScreen(locPlaySeekBarLayer);
            int x = locPlaySeekBarLayer[0];

            int[] locPlaySeekBar = new int[2];
            playbackSeekBar.getLocationOnScreen(locPlaySeekBar);
            int xSeek = locPlaySeekBar[0];
            int shiftL = 18;
            // Marker size is 18dp converted to pixels with the screen density.
            params = new RelativeLayout.LayoutParams((int) (18 * this.getResources().getDisplayMetrics().density), (int) (18 * this.getResources().getDisplayMetrics().density));
            // The marker's left margin is measured from the seek bar's parent layer. It adds the
            // seek bar's offset within that layer, its left padding and the point's share of the
            // track width, then subtracts the 18dp marker width. For example, with width 1000px,
            // left padding 20, max 200000, A at 100000 and density 2, the share is 960 * 100000 /
            // 200000 = 480. The margin is then offset + 20 + 480 - 36.
            params.leftMargin = xSeek - x + playbackSeekBar.getPaddingLeft() + (playbackSeekBar.getWidth() - playbackSeekBar.getPaddingLeft() - playbackSeekBar.getPaddingLeft()) * aPntPractice / playbackSeekBar.getMax() - (int) (shiftL * this.getResources().getDisplayMetrics().density);
            aPntTextView.setLayoutParams(params);
            aPntTextView.setVisibility(View.VISIBLE);
            aPntTextView.invalidate();
            // Playback jumps to the new A point on every step, so the user hears where it is.
            actVideoView.seekTo(aPntPractice);
            playbackSeekBar.setProgress(actVideoView.getCurrentPosition());

            // keep moving the A point, faster each step, while it is held
            Timer aPntTimer = new Timer();
            // One-shot step after 100 ms, posted to the UI thread because it touches views.
            // Repetition continues only while aPntMoving is set and A is not unset.
            aPntTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ACTPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Inside the Runnable this resolves to the enclosing TimerTask's
                            // cancel(), so that task never runs again.
                            cancel();
                            // Each step widens the jump by 150 ms, so holding the point
                            // accelerates it.
                            pntAdder = pntAdder + 150;
                            if (aPntMoving && aPntPractice >= 0)
                                moveABpoint();
                        }
                    });
                }
            }, 100);

        } else {
            aPntMoving = false;
            bPntTextView.setVisibility(View.INVISIBLE);
            bPntTextView.invalidate();
            aPntTextView.setVisibility(View.INVISIBLE);
            aPntTextView.invalidate();
            abPracticeButton.setImageResource(R.drawable.abpractice);
            abPracticeButton.invalidate();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return proceedKeyDown(keyCode, event);
    }

    /**
     * Hours appear only when non-zero, e.g. 125000 gives "02:05" and 3723000 gives "1:02:03".
     */
    private String formatTime(int milliseconds) {
        String newStr = "";
        int seconds = milliseconds / 1000;
        int minutes = seconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        seconds = seconds % 60;
        if (hours == 0) {
            newStr = String.format("%02d:%02d", minutes, seconds);
        } else {
            newStr = hours + ":" + String.format("%02d:%02d", minutes, seconds);
        }
        return newStr;
    }

    /**
     * When the view is null the previously formatted strings are reused; before any update they
     * are null and format as "null".
     */
    private String getTimesText() {
        if (actVideoView != null) {
            int currentPosition = actVideoView.getCurrentPosition();
            int totalDuration = actVideoView.getDuration();
            currentTimeLine = formatTime(currentPosition);
            totalTimeLength = formatTime(totalDuration);
        }
        return String.format("(%s/%s)", currentTimeLine, totalTimeLength);
    }

    private String getRecTimesText() {
        if (recMp != null) {
            int currentPosition = recMp.getCurrentPosition();
            int totalDuration = recMp.getDuration();
            recCurrentTimeLine = formatTime(currentPosition);
            recTotalTimeLength = formatTime(totalDuration);
        }
        return String.format("(%s/%s)", recCurrentTimeLine, recTotalTimeLength);
    }

    /**
     * Order matters: the video view is raised first, then the progress bar, then the black cover.
     * The cover therefore sits on top, but starts hidden.
     */
    private void setupView() {
        relativeLayoutPlayerBase = (MyCustomRelativeLayout) findViewById(R.id.relativeLayoutPlayerBase);

        actVideoView = (VideoView) findViewById(R.id.act_videoView);
        relativeLayoutPlayerBase.setVisibility(View.VISIBLE);

        relativeLayoutPlayerBase.setEventListener(
                new MyCustomRelativeLayout.IMyEventListener() {
                    @Override
                    public void onEventOccurred() {
                        appearControllerBar(true);
                        // SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices keep
                        // their orientation behaviour.
                        if (Build.VERSION.SDK_INT >= 18) {
                            ACTPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        }
                    }
                });

        actVideoView.bringToFront();
        appearControllerBar(false);

        mProgressBar = new ProgressBar(this);
        mProgressBar.setIndeterminate(true);
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBar.setEnabled(true);
        RelativeLayout.LayoutParams progbarparams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        progbarparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mProgressBar.setLayoutParams(progbarparams);
        relativeLayoutPlayerBase.addView(mProgressBar);
        mProgressBar.bringToFront();

        // Full-screen black layer that can cover the video; it stays GONE until shown.
        blackRelLayout = new RelativeLayout(this);
        blackRelLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams blackRelLayoutPrm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutPlayerBase.addView(blackRelLayout, blackRelLayoutPrm);
        blackRelLayout.bringToFront();
        blackRelLayout.setVisibility(View.GONE);
    }

    /**
     * moveDirec is -1 for previous, 1 for next and is returned to the caller as moveToPrevNext.
     * The caller's bundle and mIntent must already be non-null.
     */
    private void exitOnWellPlayback(int moveDirec) {
        if (mSystemUiHider != null) mSystemUiHider.show();
        bundle.putString("failedOnACTorAPI", "Pass");
        returnMainActivity = true;
        bundle.putBoolean("playCompleted", playCompleted);
        bundle.putInt("moveToPrevNext", moveDirec);
        bundle.putBoolean("displayOn", displayOn);
        // favorHeart is reported only when it differs from the starting value; -1 means unchanged.
        bundle.putInt("favorHeart", (favorHeart != orgFavorHeart) ? favorHeart : -1);
        bundle.putString("songId", songId);
        bundle.putBoolean("lockPlaybackView", lockPlaybackView);
        // The final failedOnACTorAPI value depends on the caller: non-API callers get "Pass", and
        // API callers get a combined result using callerResult.
        if (!"API".equals(calledFrom))
            bundle.putString("failedOnACTorAPI", "Pass");
        else
            bundle.putString("failedOnACTorAPI", callerResult ? "Both Pass" : "API Fail but ACT Pass");
        mIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }

    /**
     * Stops playback and drops the view reference before deciding the outcome. It either hands
     * over to the API player or returns RESULT_CANCELED with a failure tag.
     */
    private void exitOnErrorAlert() {
        if (mSystemUiHider != null) mSystemUiHider.show();
        returnMainActivity = true;
        try {
            if (actVideoView != null) {
                actVideoView.pause();
                actVideoView = null;
            }
            if (!"API".equals(calledFrom)) {
                bundle.putString("failedOnACTorAPI", "ACT Fail");
                // The API fallback runs only when both the fallback option and the service are
                // available; otherwise the failure is returned directly.
                if (tryAPIifACTfail && abilityYouTubeService) {
                    // Guards against launching the fallback player a second time if this error
                    // path runs again.
                    if (!callIntoPlayer) {
                        logMsg("ACT playback failed, try API playback");
                        // The video id is the text after the last '=' in the URI, e.g.
                        // "...watch?v=abc" gives "abc". With no '=', lastIndexOf gives -1, so the
                        // whole string is used.
                        Intent newActIntent = new Intent(null, Uri.parse(lVideoIdUri.toString().substring(lVideoIdUri.toString().lastIndexOf("=") + 1)), this, YouTubePlayerActivity.class);
                        Bundle tmpBundle = new Bundle();
                        tmpBundle.putInt("showAlert", 1);
                        tmpBundle.putBoolean("showCfmPlayQuality", false);
                        tmpBundle.putInt("seekToSec", seekToSec);
                        tmpBundle.putInt("closeSec", closeSec);
                        tmpBundle.putInt("lowStream", lowStream);
                        tmpBundle.putBoolean("displayOn", displayOn);
                        tmpBundle.putBoolean("abilityYouTubeService", abilityYouTubeService);
                        tmpBundle.putBoolean("toastShowACTorAPI", toastShowACTorAPI);
                        tmpBundle.putString("calledFrom", "ACT");
                        tmpBundle.putBoolean("callerResult", false);
                        tmpBundle.putString("artistName", artistName);
                        tmpBundle.putString("songName", songName);
                        tmpBundle.putString("songId", songId);
                        tmpBundle.putBoolean("syncPlayRecordFile", syncPlayRecordFile);
                        tmpBundle.putInt("favorHeart", favorHeart);
                        // The fallback player is told not to fall back again, so a failure there
                        // ends the chain instead of bouncing between players.
                        tmpBundle.putBoolean("tryAPIifACTfail", false);
                        tmpBundle.putBoolean("testAPIafterACT", false);
                        tmpBundle.putBoolean("onLineSong", onLineSong);
                        tmpBundle.putBoolean("recordOn", recordOn);
                        tmpBundle.putBoolean("playingRecOn", playingRecOn);
                        tmpBundle.putBoolean("singleRepeatPlay", singleRepeatPlay);
                        tmpBundle.putInt("orgFavorHeart", orgFavorHeart);
                        tmpBundle.putBoolean("lockPlaybackView", lockPlaybackView);
                        // Set before launching so a repeated error callback sees the player
                        // already started.
                        callIntoPlayer = true;
                        newActIntent.putExtras(tmpBundle);
                        startActivityForResult(newActIntent, 0);
                    }
                } else {
                    mIntent.putExtras(bundle);
                    setResult(Activity.RESULT_CANCELED, mIntent);
                    finish();
                }
            } else {
                // When called from the API player, the tag combines that player's earlier result
                // with this failure.
                bundle.putString("failedOnACTorAPI", callerResult ? "API Pass but ACT Fail" : "Both Fail");
                mIntent.putExtras(bundle);
                setResult(Activity.RESULT_CANCELED, mIntent);
                finish();
            }
        } catch (Exception ECForShowingErrorMsg) {
            logMsg("Failed on Showing Error Message !\n" + ECForShowingErrorMsg);
        }
    }

    /**
     * Request code 0 is the fallback player started from exitOnErrorAlert. Its returned state
     * replaces this activity's state and is passed on unchanged to this activity's own caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                Bundle mBundle = null;
                int moveToPrevNext = 0;
                String failedOn = "";
                if (data != null)
                    mBundle = data.getExtras();
                // Missing extras leave the current static values in place, and failedOn stays
                // empty.
                if (mBundle != null) {
                    try {
                        playCompleted = mBundle.getBoolean("playCompleted");
                        moveToPrevNext = mBundle.getInt("moveToPrevNext");
                        displayOn = mBundle.getBoolean("displayOn");
                        favorHeart = mBundle.getInt("favorHeart");
                        songId = mBundle.getString("songId");
                        lockPlaybackView = mBundle.getBoolean("lockPlaybackView");
                        failedOn = mBundle.getString("failedOnACTorAPI");
                        logMsg("YouTube ACT Play Returned: playCompleted=" + Boolean.toString(playCompleted) + " moveToPrevNext=" + Integer.toString(moveToPrevNext) + " DisplayOn=" + Boolean.toString(displayOn) + " favorHeart=" + Integer.toString(favorHeart) + " failedOnACTorAPI=" + failedOn);
                    } catch (Exception e4mBundleGetBoolean) {
                        logMsg("Bundle Retrieve Failed !");
                        e4mBundleGetBoolean.printStackTrace();
                    }
                }
                // A fresh bundle is built so the caller receives exactly the values returned by
                // the fallback player.
                bundle = new Bundle();
                bundle.putBoolean("playCompleted", playCompleted);
                bundle.putInt("moveToPrevNext", moveToPrevNext);
                bundle.putBoolean("displayOn", displayOn);
                bundle.putInt("favorHeart", favorHeart);
                bundle.putString("songId", songId);
                bundle.putBoolean("lockPlaybackView", lockPlaybackView);
                bundle.putString("failedOnACTorAPI", failedOn);
                mIntent.putExtras(bundle);

                // This activity always finishes here; RESULT_OK is forwarded only when the
                // fallback player returned OK with data.
                if (resultCode == Activity.RESULT_OK && data != null) {
                    logMsg("Successfully open YouTubePlayer activity");
                    setResult(Activity.RESULT_OK, mIntent);
                    finish();
                } else {
                    logMsg("Fail to open YouTubePlayer activity");
                    setResult(Activity.RESULT_CANCELED, mIntent);
                    finish();
                }
                break;
        }
    }

    private void moveToPrevious() {
        logMsg("Move to Previous Song");
        exitOnWellPlayback(-1);
    }

    private void moveToNext() {
        logMsg("Move to Next Song");
        exitOnWellPlayback(1);
    }

}
