package com.ElsaBex;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;

public class ACTPlayerActivity extends Activity implements View.OnClickListener {

    private TextView timeLineTextView;
    private TextView timeLengthTextView;
    private SeekBar playbackSeekBar;
    private TextView songinfoTextView;
    private Toast toast;
    protected ProgressBar mProgressBar;
    private static VideoView actVideoView = null;
    private RelativeLayout relativeLayoutPlaySeekBar;
    private RelativeLayout relativeLayoutRecSeekBar;
    private LinearLayout linearLayoutControllerButtons;
    private LinearLayout linearLayoutTubeController;
    private LinearLayout linearLayoutSeekBar;
    private RelativeLayout relativeLayoutSyncPlay;
    private MyCustomRelativeLayout relativeLayoutPlayerBase;
    private PopupWindow mPopupWindow;
    private ImageButton playButton;
    private ImageButton forwardButton;
    private ImageButton nextSongButton;
    private ImageButton rewindButton;
    private ImageButton prevSongButton;
    private ImageButton lockButton;
    private ImageButton dspOffButton;
    private ImageButton unlockButton;
    private ImageButton syncPlayButton;
    private ImageButton singleRepeatButton;
    private ImageButton abPracticeButton;
    private ImageButton favorHeartButton;
    private TextView aPntTextView;
    private TextView bPntTextView;
    /**
     * -123 is the marker for "no A-B practice set". Code elsewhere tests for exactly -123, or for
     * >= 0 meaning an A point exists.
     */
    private static int aPntPractice = -123;
    private static int bPntPractice;
    private static RelativeLayout.LayoutParams params;
    private static boolean aPntMoving = false;
    private static int pntAdder;
    public static String youTubeFmtQuality= "144";
    private static int lowStream = 2;
    private static DisplayMetrics dm = new DisplayMetrics();
    private static boolean abilityYouTubeService;
    private static YtFile streamYT;
    private static HashMap<String, YtFile> videoURLs;
    private static RelativeLayout blackRelLayout;
    private static Window mywindow;
    private static WindowManager.LayoutParams lp;
    private static boolean showCfmPlayQuality = true;
    private static boolean tryAPIifACTfail = true;
    private static boolean testAPIafterACT;
    private static boolean onLineSong;

    private static boolean lockPlaybackView;
    private static boolean displayOn = true;
    private static long lastBlackRelLayoutClickDownMS = 0;
    private static long lastPlayerClickDownMS = 0;
    private static long lastToCurrentPlayerClickTimes = 0;

    private static MediaPlayer recMp;
    private static boolean isRecording = false;
    private static int recStartTimeLine = 0;
    private static int recordStartPoint = 0;
    private static int recordStartPointDeviation = 0;
    private static boolean appearPlayrecButton = false;
    private static int recordLength = 0;
    private static String recFileName = "";

    private static int showAlert = 0;
    private static boolean singleRepeatPlay;
    private static boolean syncPlayRecordFile;
    private static boolean backgroundPlay;

    private static int seekToSec;
    private static int closeSec;

    private static String sdCardPath;
    private static String toPath;
    private static File recordFile;

    private static String calledFrom = "";
    private static boolean callIntoPlayer;
    private static boolean returnMainActivity;

    private static Intent mIntent;
    private static Bundle bundle;

    private static String songName = "";
    private static String artistName = "";
    private static String songId = "";
    private static int favorHeart = -1;
    private static int orgFavorHeart;
    private static Bitmap album;
    /**
     * This static field copies MainActivity.mMediaSession once, when this class is initialised. A
     * later reassignment in MainActivity is not seen here.
     */
    private static MediaSession mMediaSession = MainActivity.mMediaSession;
    private static NotificationManager notificationManager;
    private static Uri lVideoIdUri;
    private static int stopPosition = -1;
    private static int failedRetry = 0;
    private static boolean toastShowACTorAPI;

    public static boolean alreadyDestroy = true;
    private static boolean reCreateAfterSystemDestroy;
    public static final boolean sendLog = false;

    private static boolean wifiConnect;
    private static int qualityYT;
    private static int serviceDisconnectTimeoutPeriod = -1;
    private final int serviceDisconnectTimeoutSetting = 60;
    private static int serviceDisconnectTimer;

    protected String mVideoId = null;
    String playerState = "UNINITIALIZED";

    private static boolean playCompleted = true;
    private static boolean playORpause = true;
    private static final int RESULT_NATIVEPLAYBACK = 0;
    String lastTimeLine = "";
    String currentTimeLine = "";
    String totalTimeLength = "";
    String recCurrentTimeLine = "";
    String recTotalTimeLength = "";
    private int systemBacklightValue = 230;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    private static final int HIDER_FLAGS = 6;

    private static TranslateAnimation animIn, animOut;
    protected Timer closeTimer,postExitTimer, controllerBarTimer, playbackSeekBarTimer, recordSeekBarTimer, recPlaybackSeekBarTimer;

    private static boolean recordOn = false;
    private static boolean playingRecOn = false;

    private static int pausePositionOfRecMp = 0;
    private static boolean playingRecOnActivityPause = false;
    private static boolean callerResult;
    private MediaRecorder mediaRecorder;
    private static AudioManager mAudioManager;
    /**
     * Step size in milliseconds for the recording sync offset, and the divisor for the step count
     * shown.
     */
    private final int grade = 300;

    private ImageButton recordButton;
    private ImageButton playrecButton;
    private SeekBar recPlaybackSeekBar;
    private TextView recTimeLineTextView;
    private TextView recTimeLengthTextView;
    private TextView syncPlayTextView;

    View.OnTouchListener  abPracticeButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(actVideoView !=null && playbackSeekBar !=null) switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        aPntMoving = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Pressing while playing with an A point set clears the A-B practice.
                        // Otherwise the B marker is placed if none exists and the A point starts
                        // moving. aPntMoving stays true until ACTION_UP.
                        if (actVideoView.isPlaying() && aPntPractice >= 0) { //abPracticing
                            aPntPractice = -123;
                            bPntTextView.setVisibility(View.INVISIBLE);
                            aPntTextView.setVisibility(View.INVISIBLE);
                            abPracticeButton.setImageResource(R.drawable.abpractice);
                        } else {
                            if (actVideoView.isPlaying()) playerPlay(false);
                            // The B marker is placed only on the first press; later presses keep B
                            // and only restart the A movement.
                            if (aPntPractice == -123) {
                                bPntPractice = actVideoView.getCurrentPosition();
                                int[] location = new int[2];
                                relativeLayoutPlaySeekBar.getLocationOnScreen(location);
                                int[] location1 = new int[2];
                                playbackSeekBar.getLocationOnScreen(location1);
                                params = new RelativeLayout.LayoutParams((int) (18 * getResources().getDisplayMetrics().density), (int) (18 * getResources().getDisplayMetrics().density));
                                // The marker sits at the seek bar's offset within the play bar,
                                // plus its left padding, plus a share of the padded width equal to
                                // bPntPractice / max. The multiply runs before the divide so
                                // integer division does not round the ratio down to 0. Example:
                                // width 1000, left padding 20, max 200000 and position 50000 give
                                // 960 * 50000 / 200000 = 240, plus 20, plus the offset.
                                params.leftMargin = ((location1[0] - location[0]) + (playbackSeekBar.getPaddingLeft()) + (playbackSeekBar.getWidth() - playbackSeekBar.getPaddingLeft() - playbackSeekBar.getPaddingLeft()) * (bPntPractice) / (playbackSeekBar.getMax()));
                                bPntTextView.setLayoutParams(params);
                                bPntTextView.setVisibility(View.VISIBLE);
                                bPntTextView.invalidate();
                                abPracticeButton.setImageResource(R.drawable.abpracticing);
                                abPracticeButton.invalidate();
                            }
                            // pntAdder must be set before moveABpoint() runs.
                            pntAdder = 1000;
                            moveABpoint();
                            aPntMoving = true;
                        }
                        break;
                }
            // Every event is consumed, including when either view is null, so no click listener
            // fires for this button.
            return true;
        }
    };

    View.OnLongClickListener favorHeartButtonLongClickListener =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A long press always sets favorHeart to 0, whatever its current value.
                    favorHeart = 0;
                    refreshFavorHeart(favorHeart);
                    return true;
                }
            }
            ;
    private ImageButton backButton;
    View.OnTouchListener  actVideoViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    long currentPlayerTimeMillis = System.currentTimeMillis();
                    // Hidden gesture: lastPlayerClickDownMS is only reset by a tap that falls
                    // outside the window, so every counted tap must land in the top-left fifth of
                    // the screen within 3000 ms of the first tap. The first tap sets the count to
                    // 0 and taps 2 to 9 raise it to 8, so the tenth tap shows the toast.
                    if (currentPlayerTimeMillis - lastPlayerClickDownMS < 3000 && event.getX() < (dm.widthPixels / 5) && event.getY() < (dm.heightPixels / 5)) {
                        if (lastToCurrentPlayerClickTimes >= 8) {
                            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                            showToast("Currently Playing by ACT (NT-" + Integer.toString(telephonyManager.getNetworkType()) + ", " + youTubeFmtQuality + "p)", true);
                            lastToCurrentPlayerClickTimes = 0;
                        } else
                            lastToCurrentPlayerClickTimes++;
                    } else {
                        lastPlayerClickDownMS = currentPlayerTimeMillis;
                        lastToCurrentPlayerClickTimes = 0;
                    }
                    break;
                case MotionEvent.ACTION_DOWN:
                    // While the controller bar timer is running, a touch only extends it;
                    // otherwise the bar is shown.
                    if(controllerBarTimer != null) controllerBarTimerDelay(1000);
                    else appearControllerBar(true);
                    break;
            }
            // Returning false lets the VideoView still receive and handle the touch.
            return false;
        }
    };

    MediaPlayer.OnCompletionListener mpRecCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer2) {
            logMsg("Record File is Played Completed");
            playingRecOn = false;
            // The finished player is rewound, then released and set to null, so the next playback
            // must create a new recMp.
            if (mediaPlayer2 != null) mediaPlayer2.seekTo(0);
            if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(0);
            playrecOnOff(false);
            if (recMp != null) {
                recMp.release();
                recMp = null;
            }
        }
    };

    MediaRecorder.OnInfoListener recordListener =
            new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // When the record reaches the max duration, stop record
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        logMsg("Record is reaching the max duration, stop record!");
                        // Only stops while a recording is marked as on, so a stop is not run
                        // twice.
                        if (recordOn) {
                            recordOnOff(false);
                        }
                    }
                }
            };

    View.OnTouchListener  syncPlayButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Any touch on the sync button keeps the controller bar visible for another 2000 ms,
            // or shows it.
            if(controllerBarTimer != null) controllerBarTimerDelay(2000);
            else appearControllerBar(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    if (event.getX() < (syncPlayButton.getWidth() / 2) && recordStartPointDeviation < 3000)
                        recordStartPointDeviation = (recordStartPointDeviation += grade) >= 3000 ? -2700 : recordStartPointDeviation;
                    if (event.getX() > (syncPlayButton.getWidth() / 2) && recordStartPointDeviation > -3000)
                        recordStartPointDeviation = (recordStartPointDeviation -= grade) <= -3000 ? 2700 : recordStartPointDeviation;
                    logMsg("record Start Point is shifted for " + recordStartPointDeviation + "ms");

                    // A positive deviation is shown with a minus sign as a count of grade steps,
                    // so 900 shows "-3" and -600 shows "+2".
                    if(recordStartPointDeviation>0) {
                        showToast((String) getText(R.string.syncPlayRecordSlow) + "-" + Math.abs(recordStartPointDeviation / grade), true);
                        syncPlayTextView.setText("-" + Math.abs(recordStartPointDeviation / grade));
                        syncPlayTextView.setTextColor(0xFF7777FF);
                    } else if (recordStartPointDeviation<0) {
                        showToast((String) getText(R.string.syncPlayRecordFast) + "+" + Math.abs(recordStartPointDeviation / grade), true);
                        syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / grade));
                        syncPlayTextView.setTextColor(0xFFFF7777);
                    }
                    else {
                        showToast((String) getText(R.string.syncPlayRecordNoChange) + "+" + Math.abs(recordStartPointDeviation / grade), true);
                        syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / grade));
                        syncPlayTextView.setTextColor(0xFF777777);
                    }
                    break;
                }
            }
            // All events are consumed, so only ACTION_UP changes the offset.
            return true;
        }
    };

    Handler mHideHandler = new Handler();
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSystemUiHider !=null) mSystemUiHider.hide();
            // Orientation is requested again after the system UI is hidden, and only on API 18 and
            // above. rotationMode 1 gives portrait, 2 gives sensor landscape, anything else
            // unspecified.
            if (Build.VERSION.SDK_INT >= 18) {
            if(MainActivity.rotationMode==1) ACTPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if(MainActivity.rotationMode==2) ACTPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else ACTPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };
    private SystemUiHider mSystemUiHider;
    SeekBar.OnSeekBarChangeListener playbackSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // This also runs on programmatic setProgress calls, so the time label follows the
            // timer updates as well as dragging.
            timeLineTextView.setText(formatTime(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (actVideoView != null) {
                // Seeking happens only when the finger is lifted, not on every progress change.
                // The media session is then updated with rate 1.0 when playing and 0.0 when
                // paused.
                actVideoView.seekTo(seekBar.getProgress());
                if (actVideoView.isPlaying())
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + (String) getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, (float) 1.0);
                else
                    sendMediaInfo(PlaybackState.STATE_PAUSED, songName, artistName + "（" + (String) getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, (float) 0.0);
            }
        }
    };

    View.OnTouchListener playbackSeekBarTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(controllerBarTimer != null) controllerBarTimerDelay(2000);
                    // Any touch on the playback seek bar cancels A-B practice. Returning false
                    // lets the seek bar still handle the drag.
                    aPntPractice = -123;
                    bPntTextView.setVisibility(View.INVISIBLE);
                    bPntTextView.invalidate();
                    aPntTextView.setVisibility(View.INVISIBLE);
                    aPntTextView.invalidate();
                    abPracticeButton.setImageResource(R.drawable.abpractice);
                    abPracticeButton.invalidate();
                    return false;
                }
            };

    SeekBar.OnSeekBarChangeListener recPlaybackSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            recTimeLineTextView.setText(formatTime(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Seeking the recording moves the video only while both are playing, keeping the two
            // in step.
            if(recMp !=null){
                recMp.seekTo(seekBar.getProgress());
                if (actVideoView != null && actVideoView.isPlaying() && recMp.isPlaying()) {
                    // The recording position is mapped onto video time as recording position plus
                    // recordStartPoint plus recordStartPointDeviation. The video only seeks when
                    // that time is earlier than its current position and not negative. Example:
                    // 5000 + 20000 - 300 = 24700, so a video at 30000 seeks back to 24700.
                    if (((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) < actVideoView.getCurrentPosition())
                            && ((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) >= 0))
                        actVideoView.seekTo((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) >= 0 ? (recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) : 0);
                    if(playbackSeekBar !=null)
                        playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                }
            }
        }
    };

    View.OnTouchListener recPlaybackSeekBarTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the recording seek bar only extends the controller bar timer.
                    // Returning false keeps normal seek handling.
                    if(controllerBarTimer != null) controllerBarTimerDelay(2000);
                    return false;
                }
            };

    View.OnTouchListener popupWindowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Touches on the popup go to the black overlay when it is visible, otherwise to the
            // video view. Returning false leaves the event unconsumed by the popup.
            if(blackRelLayout.getVisibility()==View.VISIBLE ) {
                if (blackRelLayout != null) blackRelLayout.dispatchTouchEvent(event);
            }
            else if(actVideoView !=null)
                actVideoView.dispatchTouchEvent(event);
            return false;
        }
    };

    View.OnKeyListener popupWindowKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            // Key events on the popup are routed to the same handler as the activity's key
            // handling.
            return(proceedKeyDown(keyCode,event));
        }
    };
}
