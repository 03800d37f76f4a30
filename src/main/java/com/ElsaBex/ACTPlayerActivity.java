/*
 * Plays a YouTube video full-screen in a VideoView under a popup controller bar, and lets the user
 * record their own voice against it and replay that recording in step with the video. onCreate
 * copies launch extras into static fields, picks the recording folder and file name, and hands the
 * link to YouTubeExtractor; when that yields no streams, YoutubeStreamExtractor is tried instead.
 * Either path picks one URL by network and retry state and starts the VideoView, whose prepared,
 * completion and error listeners take over from there. A repeating playback timer refreshes the
 * seek bar, loops between the A and B points, realigns the recording player with the video and
 * counts stalled ticks toward a retry or an error exit. Finishing writes its outcome into the
 * static bundle attached to mIntent, or a failure may launch YouTubePlayerActivity and forward its
 * result; keys, popup keys and media-session callbacks are mapped mostly onto the same button
 * handlers.
 */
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
import android.Manifest;
import android.annotation.SuppressLint;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.provider.Settings;
import androidx.core.content.ContextCompat;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.TimerTask;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.SparseArray;
import com.ElsaBex.model.YTMedia;
import com.ElsaBex.model.YTSubtitles;
import com.ElsaBex.model.YoutubeMeta;
import java.util.List;
import android.content.res.Configuration;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.graphics.Point;
import android.media.MediaMetadata;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.view.Display;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLConnection;

/**
 * Plays a YouTube link in a VideoView. All state is static, so it outlives any single instance of
 * this activity and carries over between launches.
 *
 * A full-screen activity that shows and hides the system UI (i.e.
 * status bar and navigation/system bar) with user interaction.
 *
 * Full-screen player that maps remote, keyboard and media-session input onto its control buttons
 * and publishes track info to the media session.
 * @see SystemUiHider
 */
public class ACTPlayerActivity extends Activity implements View.OnClickListener {

    private TextView timeLineTextView;
    private TextView timeLengthTextView;
    private SeekBar playbackSeekBar;
    private TextView songinfoTextView;
    private Toast toast;
    protected ProgressBar mProgressBar;
    /**
     * Static, so it is reset to null in onCreate and cleared by exitOnErrorAlert; extraction
     * results, timers and listeners that arrive later test it for null before touching the player.
     */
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
     * Milliseconds of the A point of A-B practice, with -123 meaning no loop. Any value of 0 or
     * more makes the playback timer jump back here once the video reaches bPntPractice.
     */
    private static int aPntPractice = -123;
    /**
     * Video position in milliseconds, captured as the B point when the A-B button is pressed with
     * no A point set; it is the end of the practice loop.
     */
    private static int bPntPractice;
    private static RelativeLayout.LayoutParams params;
    /**
     * True while the A-B button, or the blue remote key that imitates it, is held down; each
     * scheduled step of moveABpoint continues only while it stays true.
     */
    private static boolean aPntMoving = false;
    /**
     * Milliseconds subtracted from the A point on the next move. It starts at 1000 on each press
     * and grows by 150 after every 100 ms step, so the point moves back 1000, 1150, 1300 ms and so
     * on.
     */
    private static int pntAdder;
    /**
     * Height of the chosen stream as text, e.g. "360", set just before playback starts and shown
     * in the quality and network toasts.
     */
    public static String youTubeFmtQuality= "144";
    /**
     * A value of 1 or more, like a wired or WiFi connection, selects the quality order that tries
     * 720 first; 0 selects the order that tries 240 first.
     */
    private static int lowStream = 2;
    private static DisplayMetrics dm = new DisplayMetrics();
    /**
     * Full-screen black layer added on top of the player in setupView and kept GONE there; while
     * it is visible, popup touches are sent to it instead of to the VideoView.
     */
    private static RelativeLayout blackRelLayout;
    private static Window mywindow;
    private static WindowManager.LayoutParams lp;
    private static boolean showCfmPlayQuality = true;
    /**
     * Together with abilityYouTubeService, lets exitOnErrorAlert hand playback to
     * YouTubePlayerActivity instead of finishing with a failure.
     */
    private static boolean tryAPIifACTfail = true;

    private static boolean displayOn = true;
    /**
     * Time of the last finger release on the black layer; a second release within 1000 ms of it
     * clicks the display button.
     */
    private static long lastBlackRelLayoutClickDownMS = 0;
    /**
     * Start of the current run of corner taps on the video. Only a tap that does not count
     * refreshes it, so every counted tap must land within 3000 ms of it.
     */
    private static long lastPlayerClickDownMS = 0;
    /**
     * Number of counted corner taps; once it reaches 8, the next counted tap shows the playback
     * info toast and starts the count over.
     */
    private static long lastToCurrentPlayerClickTimes = 0;

    /**
     * Player for the user's recording. Several methods create and release it, so null means
     * nothing is prepared; it is always opened from toPath plus recFileName.
     */
    private static MediaPlayer recMp;
    /**
     * True only once mediaRecorder.start() has succeeded. recordOn can be true while this is
     * false, when the recorder is prepared but waits for the video to be ready.
     */
    private static boolean isRecording = false;
    /**
     * Video position at the start of recording in units of 10 ms (position / 10). It is written as
     * two bytes, high then low, into the file header and read back by retrieveHeaderOfRecordFile,
     * so values up to 65535 (655350 ms) round-trip.
     */
    private static int recStartTimeLine = 0;
    /**
     * Video position in milliseconds that matches the start of the recording: recStartTimeLine *
     * 10 when the file has a header, otherwise 0. The video is kept at recording position +
     * recordStartPoint + recordStartPointDeviation.
     */
    private static int recordStartPoint = 0;
    /**
     * In milliseconds, moved and shown in steps of grade (300 ms).
     */
    private static int recordStartPointDeviation = 0;
    /**
     * True when a recording file for this song exists or has just been written; initPopuptWindow
     * shows the replay components from it.
     */
    private static boolean appearPlayrecButton = false;
    private static int recordLength = 0;
    /**
     * Built in onCreate from artist and song; the same name is used when writing, rewriting and
     * replaying the recording.
     */
    private static String recFileName = "";

    private static int showAlert = 0;

    private static String sdCardPath;
    private static String toPath;
    private static File recordFile;

    /**
     * Holds "API" when this player was launched by the other player; it picks which
     * failedOnACTorAPI strings go back to the caller.
     */
    private static String calledFrom = "";

    private static String songName = "";
    private static String artistName = "";
    private static String songId = "";
    /**
     * Favourite level 0 to 9 drawn by refreshFavorHeart; the heart button cycles it and the remote
     * colour keys jump between its ranges.
     */
    private static int favorHeart = -1;
    /**
     * Level received at launch. exitOnWellPlayback returns favorHeart only when it differs from
     * this, and -1 otherwise.
     */
    private static int orgFavorHeart;
    private static Bitmap album;
    /**
     * Shared with MainActivity; onCreate copies it again, and setMediaSessionAndCallBack creates
     * one only when it is still null.
     */
    private static MediaSession mMediaSession = MainActivity.mMediaSession;
    private static NotificationManager notificationManager;
    private static Uri lVideoIdUri;
    /**
     * Video position saved in onPause and restored in onResume or by a new playYoutubeVideo run;
     * -1 means nothing saved, and only values above 0 override seekToSec.
     */
    private static int stopPosition = -1;
    /**
     * Count of playback retries. Any nonzero value makes the stream choice skip the 720, 480 and
     * 1080 entries; the error listener allows one retry and the stall check up to five.
     */
    private static int failedRetry = 0;

    /**
     * False from onCreate until onDestroy.
     */
    public static boolean alreadyDestroy = true;
    public static final boolean sendLog = false;

    /**
     * Number of one-second playback ticks with an unchanged time text before the error exit; -1
     * turns the stall check off. onCreate sets it from serviceDisconnectTimeoutSetting, giving
     * about 60 seconds.
     */
    private static int serviceDisconnectTimeoutPeriod = -1;
    private final int serviceDisconnectTimeoutSetting = 60;

    protected String mVideoId = null;
    String playerState = "UNINITIALIZED";

    /**
     * Returned to the caller on exit; exitPlayback clears it, so a user exit is not reported as a
     * finished song.
     */
    private static boolean playCompleted = true;
    /**
     * Last requested state, true for playing. onPrepared and onResume apply it, so a pause made
     * before the stream is ready survives preparation.
     */
    private static boolean playORpause = true;
    /**
     * Request code of the fallback player started by exitOnErrorAlert and matched in
     * onActivityResult.
     */
    private static final int RESULT_NATIVEPLAYBACK = 0;
    /**
     * lastTimeLine and currentTimeLine hold formatted positions that the stall check compares each
     * tick. currentTimeLine stays "" until getTimesText first runs with a VideoView, which the
     * check reads as the stream never having started.
     */
    String lastTimeLine = "";
    String currentTimeLine = "";
    String totalTimeLength = "";
    String recCurrentTimeLine = "";
    String recTotalTimeLength = "";
    /**
     * System brightness from 0 to 255, read in onCreate and each time the display is dimmed, so
     * displayOnOff can restore it; it stays 230 if the setting cannot be read.
     */
    private int systemBacklightValue = 230;
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    private static final boolean TOGGLE_ON_CLICK = true;
    private static final int HIDER_FLAGS = 6;

    private static TranslateAnimation animIn, animOut;
    /**
     * closeTimer, controllerBarTimer and the three seek bar timers are created by their helper
     * methods and cancelled and nulled in onPause and onDestroy; a non-null controllerBarTimer
     * means a hide of the controller bar is pending.
     */
    protected Timer closeTimer,postExitTimer, controllerBarTimer, playbackSeekBarTimer, recordSeekBarTimer, recPlaybackSeekBarTimer;

    private static boolean recordOn = false;
    /**
     * True while the user's recording is being replayed in step with the video.
     */
    private static boolean playingRecOn = false;

    /**
     * Recording position where replay last paused or was started.
     */
    private static int pausePositionOfRecMp = 0;
    /**
     * Set when onPause stopped replay of the recording, so onResume can bring it back; while it is
     * set, playrecOnOff prepares the player without starting it.
     */
    private static boolean playingRecOnActivityPause = false;
    private MediaRecorder mediaRecorder;
    private static AudioManager mAudioManager;
    /**
     * Step in milliseconds for the sync offset: each tap moves recordStartPointDeviation by this,
     * and the label shows the offset divided by it.
     */
    private final int grade = 300;

    private ImageButton recordButton;
    private ImageButton playrecButton;
    private SeekBar recPlaybackSeekBar;
    private TextView recTimeLineTextView;
    private TextView recTimeLengthTextView;
    private TextView syncPlayTextView;

    /**
     * A-B practice. A press while the loop plays clears it. Otherwise the press pauses playback,
     * sets B at the current position if no A exists, and moves A back from B until the finger
     * lifts; pressing again while paused moves an existing A further back.
     */
    View.OnTouchListener  abPracticeButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Always returns true, so the button consumes the whole gesture and never sees a
            // normal click.
            if(actVideoView !=null && playbackSeekBar !=null) switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        aPntMoving = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        // Playing with an A point set means the loop is active, so this press ends
                        // it.
                        if (actVideoView.isPlaying() && aPntPractice >= 0) { //abPracticing
                            aPntPractice = -123;
                            bPntTextView.setVisibility(View.INVISIBLE);
                            aPntTextView.setVisibility(View.INVISIBLE);
                            abPracticeButton.setImageResource(R.drawable.abpractice);
                        } else {
                            // Pausing first keeps the position fixed while B is taken and A is
                            // moved.
                            if (actVideoView.isPlaying()) playerPlay(false);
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
                                // width 1000, padding 20 a side, max 200000 and position 50000 give
                                // 960 * 50000 / 200000 = 240, plus 20, plus the offset.
                                params.leftMargin = ((location1[0] - location[0]) + (playbackSeekBar.getPaddingLeft()) + (int) ((long) (playbackSeekBar.getWidth() - playbackSeekBar.getPaddingLeft() - playbackSeekBar.getPaddingRight()) * (bPntPractice) / (playbackSeekBar.getMax())));
                                bPntTextView.setLayoutParams(params);
                                bPntTextView.setVisibility(View.VISIBLE);
                                bPntTextView.invalidate();
                                abPracticeButton.setImageResource(R.drawable.abpracticing);
                                abPracticeButton.invalidate();
                            }
                            // Each press restarts the step at 1000 ms. aPntMoving is set after
                            // moveABpoint returns, which still works because the next step runs
                            // 100 ms later on the UI thread and reads it then.
                            pntAdder = 1000;
                            moveABpoint();
                            aPntMoving = true;
                        }
                        break;
                }
            return true;
        }
    };

    /**
     * A long press resets the favourite level to 0; returning true consumes the long click, so the
     * normal click does not also raise the level.
     */
    View.OnLongClickListener favorHeartButtonLongClickListener =
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    favorHeart = 0;
                    refreshFavorHeart(favorHeart);
                    return true;
                }
            }
            ;
    private ImageButton backButton;
    /**
     * Counts quick taps in the top-left corner for a hidden info toast and shows or extends the
     * controller bar on each touch; returning false leaves the event to the VideoView.
     */
    View.OnTouchListener  actVideoViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    long currentPlayerTimeMillis = System.currentTimeMillis();
                    // The corner is the left fifth and top fifth of the screen metrics in dm, e.g.
                    // x below 384 and y below 216 on 1920 by 1080. A tap outside it, or more than
                    // 3000 ms after the run started, starts a new run, so the toast takes ten taps
                    // in all.
                    if (currentPlayerTimeMillis - lastPlayerClickDownMS < 3000 && event.getX() < (dm.widthPixels / 5) && event.getY() < (dm.heightPixels / 5)) {
                        if (lastToCurrentPlayerClickTimes >= 8) {
                            // The network type is shown as the raw integer from TelephonyManager,
                            // next to the chosen quality.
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
                    // A pending hide timer means the bar is visible, so it is only kept 1000 ms
                    // longer; otherwise the bar is shown.
                    if(controllerBarTimer != null) controllerBarTimerDelay(1000);
                    else appearControllerBar(true);
                    break;
            }
            return false;
        }
    };

    /**
     * Runs when the recording finishes: the player is rewound, replay is switched off and the
     * player released, so the next start prepares a fresh one.
     */
    MediaPlayer.OnCompletionListener mpRecCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer2) {
            logMsg("Record File is Played Completed");
            // Cleared before playrecOnOff(false) so that call resets the button to the play image.
            playingRecOn = false;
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
                        // Only a recorder that is still on is stopped; recordOnOff(false) then
                        // finalizes and stamps the file just as a user stop does.
                        if (recordOn) {
                            recordOnOff(false);
                        }
                    }
                }
            };

    /**
     * Adjusts the sync offset between recording and video. A release on the left half adds grade,
     * one on the right half subtracts it, and the bar stays up while the button is touched.
     */
    View.OnTouchListener  syncPlayButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Runs for every touch action, so a drag keeps pushing the hide back by 2000 ms.
            if(controllerBarTimer != null) controllerBarTimerDelay(2000);
            else appearControllerBar(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    // Past either end the offset wraps: adding 300 to 2700 gives 3000, which
                    // becomes -2700, and subtracting from -2700 gives -3000, which becomes 2700. A
                    // release exactly on the middle changes nothing.
                    if (event.getX() < (syncPlayButton.getWidth() / 2) && recordStartPointDeviation < 3000)
                        recordStartPointDeviation = (recordStartPointDeviation += grade) >= 3000 ? -2700 : recordStartPointDeviation;
                    if (event.getX() > (syncPlayButton.getWidth() / 2) && recordStartPointDeviation > -3000)
                        recordStartPointDeviation = (recordStartPointDeviation -= grade) <= -3000 ? 2700 : recordStartPointDeviation;
                    logMsg("record Start Point is shifted for " + recordStartPointDeviation + "ms");

                    // The label shows whole steps with the sign flipped, so an offset of 600 shows
                    // "-2" and -900 shows "+3"; the colour tells the direction.
                    if(recordStartPointDeviation>0) {
                        showToast(getText(R.string.syncPlayRecordSlow) + "-" + Math.abs(recordStartPointDeviation / grade), true);
                        syncPlayTextView.setText("-" + Math.abs(recordStartPointDeviation / grade));
                        syncPlayTextView.setTextColor(0xFF7777FF);
                    } else if (recordStartPointDeviation<0) {
                        showToast(getText(R.string.syncPlayRecordFast) + "+" + Math.abs(recordStartPointDeviation / grade), true);
                        syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / grade));
                        syncPlayTextView.setTextColor(0xFFFF7777);
                    }
                    else {
                        showToast(getText(R.string.syncPlayRecordNoChange) + "+" + Math.abs(recordStartPointDeviation / grade), true);
                        syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / grade));
                        syncPlayTextView.setTextColor(0xFF777777);
                    }
                    break;
                }
            }
            // Consumes the touch so the button gets no separate click.
            return true;
        }
    };

    Handler mHideHandler = new Handler();
    /**
     * Hides the system UI and then reapplies the rotation mode, undoing the
     * SCREEN_ORIENTATION_LOCKED set while the UI was shown; mode 1 is portrait, 2 sensor
     * landscape, any other value unspecified.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSystemUiHider !=null) mSystemUiHider.hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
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
            // The time label follows every progress change, including those the playback timer
            // makes.
            timeLineTextView.setText(formatTime(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // The video seeks only when the finger is lifted, so a drag causes a single seek.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (actVideoView != null) {
                actVideoView.seekTo(seekBar.getProgress());
                // The session gets the new position with speed 1 or 0, so controllers show the
                // right state after the jump.
                if (actVideoView.isPlaying())
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
                else
                    sendMediaInfo(PlaybackState.STATE_PAUSED, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0.0f);
            }
        }
    };

    /**
     * Any touch on the playback seek bar cancels A-B practice and hides both markers; returning
     * false lets the SeekBar still handle the drag.
     */
    View.OnTouchListener playbackSeekBarTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(controllerBarTimer != null) controllerBarTimerDelay(2000);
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

    /**
     * Seeking within the recording can move the video back to the matching point but never
     * forward.
     */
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
            if(recMp !=null){
                recMp.seekTo(seekBar.getProgress());
                if (actVideoView != null && actVideoView.isPlaying() && recMp.isPlaying()) {
                    // Example: recording moved to 10000 with start point 5000 and offset 300 gives
                    // 15300; a video at 20000 is sent back to 15300, while a video at 12000 is
                    // left alone and the playback timer then moves the recording to match the
                    // video instead.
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
                    if(controllerBarTimer != null) controllerBarTimerDelay(2000);
                    return false;
                }
            };

    /**
     * Touches on the popup reach what lies under it: the black layer while it is visible, else the
     * VideoView; returning false lets the popup view go on with the event.
     */
    View.OnTouchListener popupWindowTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(blackRelLayout.getVisibility()==View.VISIBLE ) {
                if (blackRelLayout != null) blackRelLayout.dispatchTouchEvent(event);
            }
            else if(actVideoView !=null)
                actVideoView.dispatchTouchEvent(event);
            return false;
        }
    };

    /**
     * Keys received by the popup view use the same mapping as the activity; this listener also
     * gets key-up events, which proceedKeyDown ignores for most keys.
     */
    View.OnKeyListener popupWindowKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            return(proceedKeyDown(keyCode,event));
        }
    };

	/**
	 * Launch options read from the intent extras in onCreate; being static, they keep their values
	 * across instances until the next launch overwrites them.
	 */
	private static boolean onLineSong = false, syncPlayRecordFile = false, toastShowACTorAPI = false, callerResult = false, abilityYouTubeService = false;
	private static boolean singleRepeatPlay = false, testAPIafterACT = false;
	/**
	 * Result bundle. onCreate replaces it with a fresh one and attaches it to mIntent, and the
	 * exit paths fill it before finish().
	 */
	private static Bundle bundle = null;
	/**
	 * When true, the control button row is hidden and both seek bars and the sync button disabled;
	 * the value is returned to the caller and passed to the fallback player.
	 */
	private static boolean lockPlaybackView = false;
	/**
	 * When true, onPause and onResume skip pausing, saving and restoring, so playback goes on
	 * while the activity is in the background.
	 */
	private static boolean backgroundPlay = false;

	/**
	 * Sets up the window, resets the static state, reads launch extras, picks the recording
	 * location, registers the media session and touch handling, then starts stream extraction
	 * together with the playback timer. Code that needs views must run after setupView, and the
	 * popup controls exist only after initPopuptWindow.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player_act_player);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Up to Froyo the player is fixed to landscape; later versions follow
		// MainActivity.rotationMode, 1 for portrait and 2 for sensor landscape, leaving other
		// values at the default.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (MainActivity.rotationMode == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (MainActivity.rotationMode == 2)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		// Screen metrics go into the shared dm for the corner-tap test, the controller animation
		// and the narrow-screen button layout; onConfigurationChanged refreshes them.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (MainActivity.mainContext == null) {
			MainActivity.mainContext = getApplicationContext();
		}

		/*
		 * Get Settings for Brightness
		 */
		mywindow = getWindow();
		// lp is the window attribute object that displayOnOff changes and writes back.
		lp = mywindow.getAttributes();
		try {
			systemBacklightValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		logMsg("===== ACT Player Create =====");
		// Static fields keep values from an earlier instance, so playback, recording and repeat
		// state are reset here before the extras are read.
		alreadyDestroy = false;
		serviceDisconnectTimeoutPeriod = serviceDisconnectTimeoutSetting;
		playCompleted = true;
		playORpause = true;
		stopPosition = -1;
		actVideoView = null;
		mPopupWindow = null;
		singleRepeatPlay = false;
		recordOn = false;
		isRecording = false;
		playingRecOn = false;
		playingRecOnActivityPause = false;
		recordStartPointDeviation = 0;
		mMediaSession = MainActivity.mMediaSession;

		// Extras are read only when saved state has no "selectedMenu" string; onSaveInstanceState
		// here does not store that key.
		final String selectedMenu = savedInstanceState != null ? savedInstanceState.getString("selectedMenu") : null;
		mIntent = getIntent();
		if (selectedMenu == null) {
			bundle = getIntent().getExtras();
			if (bundle != null) {
				try {
					backgroundPlay = bundle.getBoolean("backgroundPlay");
					showAlert = bundle.getInt("showAlert");
					showCfmPlayQuality = bundle.getBoolean("showCfmPlayQuality");
					seekToSec = bundle.getInt("seekToSec");
					closeSec = bundle.getInt("closeSec");
					lowStream = bundle.getInt("lowStream");
					// The defaults matter: the display stays on unless told otherwise, and the
					// artist name is empty rather than null, because the file name code below
					// calls trim() on it.
					displayOn = bundle.getBoolean("displayOn", true);
					abilityYouTubeService = bundle.getBoolean("abilityYouTubeService");
					toastShowACTorAPI = bundle.getBoolean("toastShowACTorAPI");
					calledFrom = bundle.getString("calledFrom");
					callerResult = bundle.getBoolean("callerResult");
					songId = bundle.getString("songId");
					artistName = bundle.getString("artistName", "");
					songName = bundle.getString("songName");
					favorHeart = bundle.getInt("favorHeart");
					syncPlayRecordFile = bundle.getBoolean("syncPlayRecordFile");
					onLineSong = bundle.getBoolean("onLineSong");
					tryAPIifACTfail = bundle.getBoolean("tryAPIifACTfail");
					testAPIafterACT = bundle.getBoolean("testAPIafterACT");
					recordOn = bundle.getBoolean("recordOn");
					playingRecOn = bundle.getBoolean("playingRecOn");
					singleRepeatPlay = bundle.getBoolean("singleRepeatPlay");
					orgFavorHeart = bundle.getInt("orgFavorHeart");
					lockPlaybackView = bundle.getBoolean("lockPlaybackView");
				} catch (Exception e) {
					logMsg("Bundle Retrieve Failed !\n" + e);
				}
			}
		}
		// A fresh result bundle reporting playCompleted false is attached to the launch intent at
		// once, so finishing early still returns that flag.
		bundle = new Bundle();
		bundle.putBoolean("playCompleted",false);
		mIntent.putExtras(bundle);
		// The video link. Its text goes to the extractor, and the part after its last "=" serves
		// as the video id for the thumbnail and for the fallback player.
		lVideoIdUri = getIntent().getData();

		// Views must exist before the UI hider, the black layer's listener and the VideoView's
		// touch listener are set up below.
		setupView();
		// Android 4.1 and 4.1.1 are excluded from the system UI hider
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Build.VERSION.RELEASE.equals("4.1.1") && !Build.VERSION.RELEASE.equals("4.1")) {
			// The hider is created only from Jelly Bean on and not on releases 4.1 and 4.1.1, so
			// mSystemUiHider stays null there and is checked before most uses.
			mSystemUiHider = SystemUiHider.getInstance(ACTPlayerActivity.this, relativeLayoutPlayerBase, HIDER_FLAGS);
			mSystemUiHider.setup();
			mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
				@Override
				public void onVisibilityChange(boolean visible) {
					// When the system bars reappear and the activity is not exiting, the
					// controller bar is shown and the orientation locked until mHideRunnable
					// restores it.
					if (visible && !returnMainActivity) {
						appearControllerBar(true);
						if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // Lock current screen orientation
						}
					}
				}
			});
		}
		// The recording root is the external storage directory when storage is mounted and write
		// permission is granted, otherwise the app's files directory.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			if (ContextCompat.checkSelfPermission(ACTPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				sdCardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
				// A later mounted volume whose path contains "card" replaces that root when its
				// ElsaBex/Rec folder already exists or can be created.
				String lastMountedVolumePath = new StorageList().getlastMountedVolumePath();
				// The last mounted volume is preferred when its ElsaBex/Rec folder exists or
				// can be created.
				if (lastMountedVolumePath != null) {
					File mountVolumePath = new File(lastMountedVolumePath + "/ElsaBex/Rec/");
					if (mountVolumePath.exists()) {
						logMsg("[Player] toPath has existed in Last SD Card Path, keep Storage changed from " + sdCardPath + " to " + lastMountedVolumePath);
						sdCardPath = lastMountedVolumePath;
					} else {
						if (mountVolumePath.mkdirs()) {
							logMsg("[Player] toPath Not existed in Last SD Card Path, Successfully Created and Storage changed from " + sdCardPath + " to " + lastMountedVolumePath);
							sdCardPath = lastMountedVolumePath;
						} else {
							logMsg("[Player] toPath Not existed in Last SD Card Path and Failed Created, keep Storage on orginal detected " + sdCardPath);
						}
					}
				}
			} else {
				sdCardPath = getApplicationContext().getFilesDir().getAbsolutePath();
			}
		} else {
			sdCardPath = getApplicationContext().getFilesDir().getAbsolutePath();
		}
		// toPath always ends in "/ElsaBex/Rec/" under the chosen root, and the folder is created
		// when missing.
		toPath = sdCardPath + "/ElsaBex/Rec/";
		File file = new File(toPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// The name is "artist-song.amr", or "song.amr" when the artist is blank, and characters
		// not allowed in file names are swapped or removed. Example: artist "AC/DC" and song
		// "Live?" give "AC,DC-Live.amr".
		recFileName = artistName + ("".equals(artistName.trim()) ? "" : "-") + songName + ".amr";
		recFileName = recFileName.replace("\\", ",");
		recFileName = recFileName.replace("/", ",");
		recFileName = recFileName.replace(":", "_");
		recFileName = recFileName.replace("*", "_");
		recFileName = recFileName.replace("?", "");
		recFileName = recFileName.replace("<", "(");
		recFileName = recFileName.replace(">", ")");
		recFileName = recFileName.replace("|", "_");
		recFileName = recFileName.replace("\"", "'");
		recordFile = new File(toPath + recFileName);
		// An existing recording makes the replay button appear; a player is opened only to read
		// its length into recTotalTimeLength, and any failure sets both times to "00:00".
		if (recordFile.exists()) {
			appearPlayrecButton = true;
			try {
				recMp = new MediaPlayer();
				recMp.setDataSource(toPath + recFileName);
				recMp.prepare();
				getRecTimesText();
			} catch (Exception e) {
				recCurrentTimeLine = recTotalTimeLength = "00:00";
				logMsg("Get recMp Length is failed on Exception !");
				e.printStackTrace();
			}
		} else
			appearPlayrecButton = false;

		// Released at once because playrecOnOff prepares its own player when the recording is
		// replayed.
		if (recMp != null) {
			recMp.release();
			recMp = null;
		}
		setMediaSessionAndCallBack();

		// A touch shows the controller bar; two releases within a second toggle the display off button
		blackRelLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_UP:
					long currentTime = System.currentTimeMillis();
					if (currentTime - lastBlackRelLayoutClickDownMS < 1000)
						dspOffButton.performClick();
					lastBlackRelLayoutClickDownMS = currentTime;
					break;
				case MotionEvent.ACTION_DOWN:
					if (controllerBarTimer != null) {
						controllerBarTimerDelay(1000); // 再多延遲一秒
					} else {
						appearControllerBar(true);
					}
					// Returning true on ACTION_DOWN is what lets this layer receive the matching
					// ACTION_UP.
					return true;
				}
				return true;
			}
		});

		// The screen stays on from the start; playerPlay and the stall check later add and clear
		// this flag.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Without a link there is nothing to play, so the activity finishes with the result bundle
		// already attached and the default cancelled result code.
		if (lVideoIdUri == null) {
			logMsg("Lack of Video ID !");
			finish();
			return;
		} else {
			// The default art is in place before the thumbnail thread runs, so media info sent
			// early still has an image. The thread fetches the still image for the id after the
			// last "=", e.g. "...?v=abc" uses "abc"; a null from GetURLBitmap leaves album null,
			// and other exceptions restore the default.
			album = BitmapFactory.decodeResource(getResources(),
					R.drawable.elsabex360);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						URL url = new URL("http://img.youtube.com/vi/"+lVideoIdUri.toString().substring(lVideoIdUri.toString().lastIndexOf("=")+1)+"/0.jpg");
						album = GetURLBitmap(url);
					}catch (MalformedURLException e) {
					} catch (Exception e) {
						album = BitmapFactory.decodeResource(getResources(),
								R.drawable.elsabex360);
					}
				}
			});
			thread.start();
			
			// Set only when a link exists, since the branch above finishes without touching the
			// video.
			actVideoView.setOnTouchListener(actVideoViewTouchListener);
		}

		// Counters are cleared and the playback timer started before extraction, so an extraction
		// that never produces a playing video is caught by the timer's empty-time-text check and
		// retried.
		serviceDisconnectTimer = 0;
		failedRetry = 0;
		playbackSeekBarTimerThread(500, 1000);
		playYoutubeVideo(lVideoIdUri.toString());

		// A dimmed display requested at launch is applied now and again once playback starts.
		if (!displayOn)
			displayOnOff(false, false);
		// After 500 ms, when the views are laid out, the popup controls are built and a recording
		// or a replay requested by the extras is started in place of the normal bar.
		final Timer popupWindowsTimer = new Timer();
		TimerTask myPopupWindowsTask = new TimerTask() {
			@Override
			public void run() {
				ACTPlayerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						popupWindowsTimer.cancel(); // 執行完畢後,把自己刪除
						if (recordOn) {
							initPopuptWindow();
							recordOnOff(recordOn);
						} else if (playingRecOn) {
							initPopuptWindow();
							playrecOnOff(playingRecOn);
						}
					}
				});
			}
		};
		popupWindowsTimer.schedule(myPopupWindowsTask, 500);
	}

     private static Intent mIntent = null;
     /**
      * Used only when stopPosition is not above 0, multiplied by 1000 to give milliseconds.
      */
     private static int seekToSec = 0;                  // 起始播放秒數

      /**
       * Height in pixels of the stream chosen last, 0 when nothing matched; copied to
       * youTubeFmtQuality when playback starts.
       */
      private static int qualityYT = 0;                 // YouTube品質
      /**
       * Holds the stream picked on the ACT path. The loops in playYoutubeVideo declare a local of
       * the same name that hides this field only inside each loop body.
       */
      private static YtFile streamYT = null;            // for YouTube

    /**
     * Map from stream height, as text, to stream; a later stream of the same height replaces an
     * earlier one.
     */
    private static HashMap<String, YtFile> videoURLs = null;   // for YouTube

    /**
     * True when the active network is Ethernet, or WiFi is on with a nonzero IP address;
     * recomputed before each stream choice.
     */
    private static boolean wifiConnect = false;         // WIFI網路連線

    /**
     * Resolves the link to stream URLs and starts the VideoView on one of them. It runs from
     * onCreate, the error listener's retry and the stall retry; each run stops a playing video and
     * registers the listeners and a close timer again.
     */
    private void playYoutubeVideo(String youtubeLink) {
        new YouTubeExtractor(this) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                if (videoMeta != null) {
                    logMsg("Retrieve videoId: " + videoMeta.getVideoId());
                    logMsg("Retrieve videoTitle: " + videoMeta.getTitle());
                }

                // The view is null once exitOnErrorAlert has run, so a late extraction result ends
                // in the error exit instead of touching a player.
                if (actVideoView == null) {
                    exitOnErrorAlert();
                    return;
                }

                // A null result from YouTubeExtractor switches to YoutubeStreamExtractor, whose
                // callbacks end either in playback or in exitOnErrorAlert.
                if (ytFiles == null) {
                    // Something went wrong we got no urls. Always check this.
                    logMsg("Video Playback Error Previously via ACT, switch to NV");
                    YoutubeStreamExtractor  ytextractor = new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
                        @Override
                        public void onExtractionDone(List<YTMedia> adativeStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitles, YoutubeMeta ytMetaData) {
                            // Both stream lists must be non-empty to go on, although only the
                            // muxed list, which carries audio and video together, feeds the
                            // choice.
                            if (!adativeStream.isEmpty() && !muxedStream.isEmpty()) {
                                if((actVideoView != null) && (actVideoView.isPlaying())) actVideoView.stopPlayback();

                                String streamUrl = "";
                                logMsg("NV retrieved Streams as following:");
                                HashMap<String, String> ytStreamMap = new HashMap<>();
                                // Only the listed itags map to a height; others leave qualityStr
                                // empty and are skipped, and a later stream of the same height
                                // overwrites the entry.
                                for (YTMedia stream: muxedStream) {
                                    String qualityStr = "";
                                    // Map itag to video height
                                    switch (stream.getItag()) {
                                        case 96:
                                             qualityStr = "1080";
                                            break;
                                        case 22:
                                        case 95:
                                            qualityStr = "720";
                                            break;
                                        case 94:
                                             qualityStr = "480";
                                            break;
                                        case 18:
                                        case 43:
                                        case 93:
                                            qualityStr = "360";
                                            break;
                                        case  5:
                                        case 36:
                                        case 92:
                                            qualityStr = "240";
                                            break;
                                        case 17:
                                        case 91:
                                            qualityStr = "144";
                                            break;
                                    }

                                    if (!"".equals(qualityStr)) {
                                         ytStreamMap.put(qualityStr, stream.getUrl());
                                          logMsg("  itag-" + stream.getItag() + "[" + qualityStr + "] " + ytStreamMap.get(qualityStr));
                                    }
                                }

                                qualityYT = 0;
                                WifiManager wifiManager = (WifiManager) MainActivity.mainContext.getSystemService(WIFI_SERVICE);
                                ConnectivityManager mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                                // Together with lowStream, this network test decides which of the
                                // two preference orders applies.
                                wifiConnect = (mCM.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) ||
                                        (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0);

                                // An empty map leaves streamUrl as "", which leads to the error
                                // exit below.
                                if (ytStreamMap.size() > 0) {
                                    // Order with lowStream of 1 or more, or a fast network: 720,
                                    // 360, 240, 480, 1080, 144. The 720, 480 and 1080 entries need
                                    // failedRetry 0 and a recent enough API level, so after one
                                    // failure a map holding 720 and 360 plays 360. Each failed
                                    // test overwrites streamUrl with the next lookup.
                                    if ((lowStream >= 1) || wifiConnect) {
                                        streamUrl = ytStreamMap.get("720");
                                        if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                            qualityYT = 720;
                                        else {
                                            streamUrl = ytStreamMap.get("360");
                                            if (streamUrl != null)
                                                qualityYT = 360;
                                            else {
                                                streamUrl = ytStreamMap.get("240");
                                                if (streamUrl != null)
                                                    qualityYT = 240;
                                                else {
                                                    streamUrl = ytStreamMap.get("480");
                                                    if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN))
                                                        qualityYT = 480;
                                                    else {
                                                        streamUrl = ytStreamMap.get("1080");
                                                        if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                                            qualityYT = 1080;
                                                        else {
                                                            streamUrl = ytStreamMap.get("144");
                                                            if (streamUrl != null) qualityYT = 144;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Low-stream preference without WiFi
                                        streamUrl = ytStreamMap.get("240");
                                        // Data-saving order: 240 on the first try only, then 360,
                                        // 720, 144, 480, 1080, with the same retry and API limits
                                        // on 720, 480 and 1080.
                                        if ((streamUrl != null) && (failedRetry == 0))
                                            qualityYT = 240;
                                        else {
                                            streamUrl = ytStreamMap.get("360");
                                            if (streamUrl != null)
                                                qualityYT = 360;
                                            else {
                                                streamUrl = ytStreamMap.get("720");
                                                if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                                    qualityYT = 720;
                                                else {
                                                    streamUrl = ytStreamMap.get("144");
                                                    if (streamUrl != null)
                                                        qualityYT = 144;
                                                    else {
                                                        streamUrl = ytStreamMap.get("480");
                                                        if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN))
                                                            qualityYT = 480;
                                                        else {
                                                            streamUrl = ytStreamMap.get("1080");
                                                            if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                                                qualityYT = 1080;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // Start order: set the URI, then listeners and the close timer,
                                // then seek and start; stopPosition above 0 wins over seekToSec,
                                // e.g. seekToSec 30 seeks to 30000. RESULT_OK is set as soon as
                                // playback starts, so a later finish without its own setResult
                                // still reports OK.
                                if (streamUrl != null && !"".equals(streamUrl)) {
                                    logMsg("Play(NV) " + Integer.toString(qualityYT) + "p Video, URL: " + streamUrl);
                                    youTubeFmtQuality = Integer.toString(qualityYT);
                                    Uri uri = Uri.parse(streamUrl);
                                    actVideoView.setVideoURI(uri);
                                    initVideoViewListener();
                                    setCloseTimer();
                                    if (showCfmPlayQuality)
                                        Toast.makeText(getApplicationContext(), youTubeFmtQuality + " p", Toast.LENGTH_LONG).show();
                                    actVideoView.requestFocus();
                                    if (stopPosition > 0)
                                        actVideoView.seekTo(stopPosition);
                                    else
                                        actVideoView.seekTo(seekToSec * 1000);
                                    actVideoView.start();
                                    setResult(RESULT_OK, mIntent);
                                    if (!displayOn) displayOnOff(false, false);
                                }
                                else {
                                    // No acceptable stream URL
                                    logMsg("All URLs are not acceptable URL");
                                    exitOnErrorAlert();
                                }
                                // The return keeps the success path from falling into the
                                // empty-stream error below.
                                return;
                            }
                            if(adativeStream.isEmpty()) logMsg("NV adativeStream is Empty");
                            if(muxedStream.isEmpty()) logMsg("NV muxedStream is Empty");
                            logMsg("Video not found! (ytFiles is null && NV Stream is Empty)");
                            exitOnErrorAlert();
                        }
                        @Override
                        public void onExtractionGoesWrong(final ExtractorException e) {
                            logMsg("NV Extractor goes wrong: " + e.getMessage());
                            exitOnErrorAlert();
                        }
                    });
                    ytextractor.useDefaultLogin().Extract(youtubeLink);
                }
                else {
                    // ACT path: a video left playing by an earlier run is stopped before the
                    // source changes.
                    if ((actVideoView != null) && (actVideoView.isPlaying())) actVideoView.stopPlayback();

                    videoURLs = new HashMap<String, YtFile>();
                    for (int i = 0; i < ytFiles.size(); i++) {
                        YtFile streamYT = ytFiles.get(ytFiles.keyAt(i));
                        // The first pass keeps mp4 streams with a height and an audio bitrate
                        // above -1; if none qualify, the second pass below accepts any container.
                        if ((streamYT.getFormat().getHeight() > -1) && (streamYT.getFormat().getAudioBitrate() > -1) && ("mp4".equals(streamYT.getFormat().getExt()))) {
                            videoURLs.put(Integer.toString(streamYT.getFormat().getHeight()), streamYT);
                            logMsg("[" + streamYT.getFormat().getExt() + "] " + streamYT.getFormat().getHeight() + "p " + streamYT.getFormat().getAudioBitrate() + "Kbps, URL: " + streamYT.getUrl());
                        }
                    }

                    if (videoURLs.isEmpty()) {
                        for (int i = 0; i < ytFiles.size(); i++) {
                            YtFile streamYT = ytFiles.get(ytFiles.keyAt(i));
                            if ((streamYT.getFormat().getHeight() > -1) && (streamYT.getFormat().getAudioBitrate() > -1)) {
                                videoURLs.put(Integer.toString(streamYT.getFormat().getHeight()), streamYT);
                                videoURLs.put(Integer.toString(streamYT.getFormat().getHeight()), streamYT);
                                logMsg("[" + streamYT.getFormat().getExt() + "] " + streamYT.getFormat().getHeight() + "p " + streamYT.getFormat().getAudioBitrate() + "Kbps, URL: " + streamYT.getUrl());
                            }
                        }
                    }

                    // Same preference orders and limits as the NV branch, applied to the videoURLs
                    // map.
                    qualityYT = 0;
                    WifiManager wifiManager = (WifiManager) MainActivity.mainContext.getSystemService(WIFI_SERVICE);
                    ConnectivityManager mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    wifiConnect = (mCM.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) ||
                            (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0);
                    if ((lowStream >= 1) || wifiConnect) {
                        streamYT = videoURLs.get("720");
                        if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                            qualityYT = 720;
                        else {
                            streamYT = videoURLs.get("360");
                            if (streamYT != null)
                                qualityYT = 360;
                            else {
                                streamYT = videoURLs.get("240");
                                if (streamYT != null)
                                    qualityYT = 240;
                                else {
                                    streamYT = videoURLs.get("480");
                                    if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)))
                                        qualityYT = 480;
                                    else {
                                        streamYT = videoURLs.get("1080");
                                        if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                                            qualityYT = 1080;
                                        else {
                                            streamYT = videoURLs.get("144");
                                            if (streamYT != null) qualityYT = 144;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Low-stream preference without WiFi
                        streamYT = videoURLs.get("240");
                        if ((streamYT != null) && (failedRetry == 0))
                            qualityYT = 240;
                        else {
                            streamYT = videoURLs.get("360");
                            if (streamYT != null)
                                qualityYT = 360;
                            else {
                                streamYT = videoURLs.get("720");
                                if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                                    qualityYT = 720;
                                else {
                                    streamYT = videoURLs.get("144");
                                    if (streamYT != null)
                                        qualityYT = 144;
                                    else {
                                        streamYT = videoURLs.get("480");
                                        if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)))
                                            qualityYT = 480;
                                        else {
                                            streamYT = videoURLs.get("1080");
                                            if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                                                qualityYT = 1080;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (streamYT != null) {
                        logMsg("Play " + Integer.toString(qualityYT) + "p Video, URL: " + streamYT.getUrl());
                        youTubeFmtQuality = Integer.toString(qualityYT);
                        // Escaped slashes "\/" in the URL text are turned back into "/" before
                        // parsing.
                        Uri uri = Uri.parse(streamYT.getUrl().replace("\\/","/"));
                        actVideoView.setVideoURI(uri);
                        initVideoViewListener();
                        setCloseTimer();
                        if (showCfmPlayQuality)
                            Toast.makeText(getApplicationContext(), youTubeFmtQuality + " p", Toast.LENGTH_LONG).show();
                        actVideoView.requestFocus();
                        if (stopPosition > 0)
                            actVideoView.seekTo(stopPosition);
                        else
                            actVideoView.seekTo(seekToSec * 1000);
                        actVideoView.start();
                        setResult(RESULT_OK, mIntent);
                        if (!displayOn) displayOnOff(false, false);
                    } else {
                        // No stream with both video and audio
                        logMsg("All URLs are not both Video and Audio co-existed");
                        exitOnErrorAlert();
                    }
                }
            }
        }.execute(youtubeLink);
    }

    /**
     * Set by onRestoreInstanceState; onResume then defers replay of the recording to onPrepared
     * through syncPlayRecordFile.
     */
    private static boolean reCreateAfterSystemDestroy = false;
    /**
     * True once an exit has begun; it stops the system-UI listener from reopening the bar and
     * keeps onPause from setting the alarm.
     */
    private static boolean returnMainActivity = false;
    /**
     * Seconds after which setCloseTimer ends playback; 0 disables it.
     */
    private static int closeSec = 0;
    /**
     * True from launching the fallback player until the next onResume; it blocks a second launch
     * and keeps onPause from setting the alarm.
     */
    private static boolean callIntoPlayer = false;

    /**
     * Playback ticks in a row with an unchanged time text; preparation, a moving timeline and a
     * playing recording reset it to 0.
     */
    private static int serviceDisconnectTimer = 0;

    /**
     * Registers the VideoView callbacks for one playback run: prepared applies the stored play or
     * pause state and starts pending recording work, completion repeats or exits, and error
     * retries once.
     */
    private void initVideoViewListener() {
        actVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer videoPlayer) {
                if (actVideoView != null){ // 判別避免結束此頁時發生錯誤
                    mProgressBar.setVisibility(View.GONE);
                    logMsg("actVideoView is onPrepared");
                    // The popup controls are built here at the latest, because the calls below
                    // need the seek bar and time labels.
                    if (mPopupWindow == null) {
                        logMsg("Init PopupWindow of Controller Bar");
                        initPopuptWindow();
                    }
                    // A fresh stream has arrived, so the stall count starts over and the duration
                    // label is filled.
                    serviceDisconnectTimer = 0;
                    getTimesText();
                    timeLengthTextView.setText(totalTimeLength);

                    // The seek bar max becomes the duration. recordOnOff and playrecOnOff read a
                    // max of 500 or less as the video not being ready, so this line also ends
                    // their waits.
                    playbackSeekBar.setMax(actVideoView.getDuration());
                    playbackSeekBarTimerThread(500, 1000);

                    if (playORpause) {
                        //播放
                        logMsg("Loaded then Replay");
                        playerPlay(true);
                        // A replay requested before the video was ready, by extras or after
                        // recreation, starts now and only once; the flag is cleared first.
                        if (syncPlayRecordFile) {
                            syncPlayRecordFile = false;
                            playrecOnOff(true);
                        } else if (recordOn) {
                            if (!isRecording && mediaRecorder != null && actVideoView.isPlaying()) {
                                isRecording = true;
                                try {
                                    mediaRecorder.start();
                                    recordSeekBarTimerThread(1000, 1000);
                                    showToast((String) getText(R.string.recordStart), true);
                                    recStartTimeLine = actVideoView.getCurrentPosition() / 10;
                                    logMsg("Record is started at " + recStartTimeLine * 10);
                                } catch (Exception e) {
                                    showToast((String) getText(R.string.recordStartFailedMsg), true);
                                    logMsg("Recorder Failed!");
                                    e.printStackTrace();

                                    // A recorder that fails to start is released and recording is
                                    // switched off, with both recording buttons disabled.
                                    playrecButton.setEnabled(false);
                                    recordButton.setEnabled(false);
                                    mediaRecorder.release();
                                    mediaRecorder = null;
                                    recordOn = false;
                                    isRecording = false;
                                    recordButton.setImageResource(recordOn ? R.drawable.recon : R.drawable.recoff);
                                }
                            }
                            // Resumes recMp only once the video is past the matching point: with
                            // pause position 4000, start point 10000 and offset 300, the video
                            // must be beyond 14300.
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
                // With single repeat on, the video restarts from 0 instead of returning to the
                // caller.
                if (singleRepeatPlay) {
                    logMsg("\tVideo Ended and Request for Single Repeat");
                    actVideoView.seekTo(0);
                    actVideoView.start();
                } else {
                    logMsg("Video Playback Completed per Listener");
                    // Direction 0 means neither the previous nor the next song was asked for.
                    exitOnWellPlayback(0);
                }
            }
        });

        actVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logMsg("Video Playback Error per Listener: " + what + "," + extra);
                // The player is reset; one retry re-extracts the link with failedRetry at 1, which
                // steers the choice away from 720, 480 and 1080, and a second error ends in the
                // error exit. Returning true marks the error handled, so the completion listener
                // is not called.
                mp.reset();
                if (failedRetry <= 0) {
                    failedRetry++;
                    logMsg("Video Playback Error Previously, retry playYoutubeVideo(" + lVideoIdUri.toString() + ")");
                    playYoutubeVideo(lVideoIdUri.toString());
                } else {
                    exitOnErrorAlert();
                }
                return true;
            }
        });
    }

    /**
     * Schedules a single end of playback closeSec seconds after start, e.g. 90 gives 90000 ms.
     * Both successful start paths call this, and onPause cancels the timer.
     */
    private void setCloseTimer() {
        if (closeSec > 0) {
            closeTimer = new Timer();
            closeTimer.schedule(new TimerTask() {
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // This cancel() belongs to the TimerTask, since Runnable has none, so
                            // the task does not run again.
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

    /**
     * Saves the state onResume needs after the system recreates the activity; a replay that was
     * running or already stopped by onPause is saved as one flag.
     */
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
        savedState.putBoolean("playingRecOnActivityPause", (playingRecOn || playingRecOnActivityPause));
        savedState.putInt("recordStartPointDeviation", recordStartPointDeviation);
    }

    /**
     * Runs after onCreate, so these values overwrite the resets made there, such as stopPosition
     * -1 and an offset of 0.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        logMsg("===== Restore Instance State =====");
        // Restore UI state from the savedInstanceState.
        // This bundle has also been passed to onCreate.
        if (savedState != null) {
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
        // Coming back clears both exit markers, so a later onPause sets the alarm again.
        callIntoPlayer = false;
        returnMainActivity = false;
        // Closes notifications with ids 0 and 1 before either branch below runs.
        notificationManager.cancel(0);
        notificationManager.cancel(1);

        // Background play was never paused, so only the system bars are shown and hidden again.
        if (backgroundPlay) {
            logMsg("===== ACT Player Resume (Keep Play) =====");
            mSystemUiHider.show();
            delayedHide(100);
        } else {
            logMsg("===== ACT Player Resume =====");
            // 確保在resume時取消計時
            Intent intent = new Intent(this, AlarmProcedure.class);
            intent.putExtra("msg", "ALARM_TRIGGER");
            // Cancels the alarm that onPause set for three seconds after leaving.
            AlarmProcedure.cancelAlarmTimer(this, 1, intent);

            setMediaSessionAndCallBack();
            // Media info is sent 1 ms later on the UI thread, with duration and position 0, so
            // controllers see the song as soon as the session is registered.
            final Timer mediaInfoTimer = new Timer();
            mediaInfoTimer.schedule(new TimerTask() {
                public void run() {
                    mediaInfoTimer.cancel();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            sendMediaInfo(
                                    PlaybackState.STATE_PLAYING,
                                    songName,
                                    artistName + "（" + getText(R.string.app_name) + "）",
                                    album, 0, 0, 0, 0);
                        }
                    });
                }
            }, 1);
            // The saved position is applied only when the popup exists and a position was saved;
            // playORpause then decides between playing and staying paused there.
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

            if (playingRecOnActivityPause){
                // After recreation the video is not prepared yet, so replay waits for onPrepared
                // through syncPlayRecordFile; otherwise it restarts now.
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
        // Background play skips everything here, so playback, timers and the popup keep running.
        if (backgroundPlay) {
            logMsg("===== ACT Player Pause (Keey Play) =====");
        } else {
            logMsg("===== ACT Player Pause =====");
            // Recording is stopped so the file is finalized and stamped before the activity leaves
            // view.
            if (recordOn){
                recordOnOff(false);
            }
            if (actVideoView != null) {
                playbackSeekBarTimerThread(500, 1000);
                // The position is saved for onResume, then the video is paused and the session
                // told.
                stopPosition = actVideoView.getCurrentPosition();
                actVideoView.pause();

                sendMediaInfo(
                        PlaybackState.STATE_PAUSED,
                        songName,
                        artistName + "（" + getText(R.string.app_name) + "）",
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
            // The popup is dismissed here; appearControllerBar shows it again later.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
            }

            // Replay of the recording is stopped but remembered for onResume.
            if (playingRecOn) {
                playrecOnOff(false);
                playingRecOnActivityPause = true;
            }
            // 離開播放頁時，3秒後觸發鬧鐘計時
            if (!returnMainActivity && !callIntoPlayer) {
                Intent intent = new Intent(this, AlarmProcedure.class);
                intent.putExtra("msg", "ALARM_TRIGGER");
                // Leaving the player for anything but a normal exit or the fallback player sets an
                // alarm three seconds later; onResume cancels it if the user comes back.
                AlarmProcedure.setAlarmTimer(this, 1, System.currentTimeMillis() + 3000, intent);
            }
        }

        super.onPause();
    }

    /**
     * Cancels the timer fields and dismisses the popup. Static fields keep their values until the
     * next onCreate resets them.
     */
    @Override
    public void onDestroy() {
        logMsg("===== ACT Player Destroy =====");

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
        if (mSystemUiHider != null) {
            mSystemUiHider = null;
        }
        alreadyDestroy = true;
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        logMsg("===== Configuration Changed ===== (Orientation{1:P,2:L}: " + Integer.toString(newConfig.orientation) + ")");
        // Metrics are refreshed for the new orientation, and the bar is hidden after 100 ms.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        controllerBarTimerDelay(100);
        // Portrait drops A-B, rewind and forward, and also the heart while the replay button is
        // visible; landscape shows them all again with 23 dp of right padding.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.GONE);
            if (rewindButton != null) rewindButton.setVisibility(View.GONE);
            if (forwardButton != null) forwardButton.setVisibility(View.GONE);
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
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), 0, linearLayoutTubeController.getPaddingBottom());
            }
        } else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (MainActivity.rotationMode == 2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.VISIBLE);
            if (rewindButton != null) rewindButton.setVisibility(View.VISIBLE);
            if (forwardButton != null) forwardButton.setVisibility(View.VISIBLE);
            if (favorHeartButton != null) favorHeartButton.setVisibility(View.VISIBLE);
            if (linearLayoutTubeController != null) {
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), (int) (23f * (this.getResources().getDisplayMetrics().density)), linearLayoutTubeController.getPaddingBottom());
            }
        }
    }

    /**
     * Each control maps to a code first and the switch acts on it; a view not listed stays 0 and
     * does nothing. Most cases first show the bar or push its hide back 2000 ms.
     */
    @Override
    public void onClick(View v) {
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
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                if (actVideoView != null) {
                    // Rewind jumps 15 s back, e.g. 45000 becomes 30000; the session is told it is
                    // playing, and A-B practice is cleared because the jump leaves the loop.
                    actVideoView.seekTo(actVideoView.getCurrentPosition() - 15000);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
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
                    // The state sent before toggling is then overwritten by the one playerPlay
                    // sends.
                    if (actVideoView.isPlaying()) {
                        sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0);
                        playerPlay(false);
                    } else {
                        sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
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
                    // Forward jumps 15 s ahead, e.g. 30000 becomes 45000.
                    actVideoView.seekTo(actVideoView.getCurrentPosition() + 15000);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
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

                // Flips the dim-display mode and applies it with force, so turning it on restores
                // the saved brightness even if the window looks unchanged.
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

                // Cycles 0 to 9 and back, e.g. 9 becomes 0; a value of -1 also becomes 0.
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
                // Without the microphone permission the user is sent to this app's settings screen
                // and recording is not toggled.
                if (hasRecordPermission)
                    recordOnOff(!recordOn);
                else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.doubleCheckRecordPermissionTitle).setPositiveButton(R.string.buttonOK,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    final Intent intentToSettingMP =
                                            new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                                    Uri.fromParts("package", getPackageName(), null));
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

                playrecOnOff(!playingRecOn);
                break;
            case 16:
                exitPlayback();
                break;
            case 15:
                if (controllerBarTimer != null)
                    controllerBarTimerDelay(2000);
                else
                    appearControllerBar(true);

                // The lock state flips and the controls follow it through proceedLockButton.
                lockPlaybackView = !lockPlaybackView;
                proceedLockButton(lockPlaybackView);
                break;
        }
    }

    /**
     * Locking hides the control button row and disables both seek bars and the sync button;
     * unlocking reverses each step.
     */
    private void proceedLockButton(boolean lockPlaybackView) {
        if (lockButton != null)
            lockButton.setImageResource(lockPlaybackView ? R.drawable.lock : R.drawable.unlock);
        if (linearLayoutControllerButtons != null)
            linearLayoutControllerButtons.setVisibility(lockPlaybackView ? View.GONE : View.VISIBLE);
        if (playbackSeekBar != null) {
            playbackSeekBar.setEnabled(!lockPlaybackView);
        }
        if (recPlaybackSeekBar != null)
            recPlaybackSeekBar.setEnabled(!lockPlaybackView);
        if (syncPlayButton != null) syncPlayButton.setEnabled(!lockPlaybackView);
    }

    /**
     * Moves the A point back one step, draws its marker and seeks the video there, then schedules
     * the next step 100 ms later while the button is held. With B at 60000, A goes 59000, 57850,
     * 56550, 55100 and so on. Below 0 it stops at 0, and one more step from 0 clears the loop and
     * hides both markers.
     */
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
            // A step that overshoots the start lands on 0, so the next step ends the move.
            aPntPractice = (aPntPractice < 0) ? 0 : aPntPractice;

            int[] locPlaySeekBarLayer = new int[2];
            relativeLayoutPlaySeekBar.getLocationOnScreen(locPlaySeekBarLayer);
            int x = locPlaySeekBarLayer[0];

            int[] locPlaySeekBar = new int[2];
            playbackSeekBar.getLocationOnScreen(locPlaySeekBar);
            int xSeek = locPlaySeekBar[0];
            int shiftL = 18;
            params = new RelativeLayout.LayoutParams((int) (18 * this.getResources().getDisplayMetrics().density), (int) (18 * this.getResources().getDisplayMetrics().density));
            // The marker's left margin is measured from the seek bar's parent layer. It adds the
            // seek bar's offset within that layer, its left padding and the point's share of the
            // track width, then subtracts the 18dp marker width. For example, with width 1000px,
            // padding 20 a side, max 200000, A at 100000 and density 2, the share is 960 * 100000 /
            // 200000 = 480. The margin is then offset + 20 + 480 - 36.
            params.leftMargin = xSeek - x + playbackSeekBar.getPaddingLeft() + (int) ((long) (playbackSeekBar.getWidth() - playbackSeekBar.getPaddingLeft() - playbackSeekBar.getPaddingRight()) * aPntPractice / playbackSeekBar.getMax()) - (int) (shiftL * this.getResources().getDisplayMetrics().density);
            aPntTextView.setLayoutParams(params);
            aPntTextView.setVisibility(View.VISIBLE);
            aPntTextView.invalidate();
            // The video moves to A so the user hears where the loop will start.
            actVideoView.seekTo(aPntPractice);
            playbackSeekBar.setProgress(actVideoView.getCurrentPosition());

            // keep moving the A point, faster each step, while it is held
            final Timer aPntTimer = new Timer();
            aPntTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ACTPlayerActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The timer and its thread end with this one step.
                            aPntTimer.cancel();
                            // The step grows before the next move, which is why each move goes
                            // further back than the last.
                            pntAdder = pntAdder + 150;
                            if (aPntMoving && aPntPractice >= 0)
                                moveABpoint();
                        }
                    });
                }
            }, 100);

        } else {
            // Clearing ends the hold and restores the idle A-B image.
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
     * Splits milliseconds into hours, minutes and seconds; hours appear only when nonzero.
     * Example: 3725000 gives "1:02:05" and 65000 gives "01:05".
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
     * Refreshes currentTimeLine and totalTimeLength from the VideoView; with no view it formats
     * the last values again. The stall check depends on currentTimeLine.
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

    /**
     * Same for the recording player, filling recCurrentTimeLine and recTotalTimeLength.
     */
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
     * Binds the video view, then adds a centred spinner shown until onPrepared and a hidden
     * full-screen black layer; the addView and bringToFront order puts the black layer above
     * everything.
     */
    private void setupView() {
        relativeLayoutPlayerBase = (MyCustomRelativeLayout) findViewById(R.id.relativeLayoutPlayerBase);

        actVideoView = (VideoView) findViewById(R.id.act_videoView);
        relativeLayoutPlayerBase.setVisibility(View.VISIBLE);

        // When the base layout raises its event, the bar is shown and the orientation locked until
        // the hide runnable restores it.
        relativeLayoutPlayerBase.setEventListener(
                new MyCustomRelativeLayout.IMyEventListener() {
                    @Override
                    public void onEventOccurred() {
                        appearControllerBar(true);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            ACTPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                        }
                    }
                });

        actVideoView.bringToFront();
        // mPopupWindow is still null at this point, so nothing is dismissed.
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

        blackRelLayout = new RelativeLayout(this);
        blackRelLayout.setBackgroundColor(Color.BLACK);
        RelativeLayout.LayoutParams blackRelLayoutPrm = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.MATCH_PARENT);
        relativeLayoutPlayerBase.addView(blackRelLayout, blackRelLayoutPrm);
        blackRelLayout.bringToFront();
        blackRelLayout.setVisibility(View.GONE);
    }

    /**
     * Returns success to the caller and finishes. moveDirec -1 asks for the previous song, 1 for
     * the next, 0 for neither.
     */
    private void exitOnWellPlayback(int moveDirec) {
        if (mSystemUiHider != null) mSystemUiHider.show();
        bundle.putString("failedOnACTorAPI", "Pass");
        returnMainActivity = true;
        bundle.putBoolean("playCompleted", playCompleted);
        bundle.putInt("moveToPrevNext", moveDirec);
        bundle.putBoolean("displayOn", displayOn);
        // favorHeart is reported only if the user changed it, else -1; e.g. launched at 3 and left
        // at 3 returns -1.
        bundle.putInt("favorHeart", (favorHeart != orgFavorHeart) ? favorHeart : -1);
        bundle.putString("songId", songId);
        bundle.putBoolean("lockPlaybackView", lockPlaybackView);
        // A launch from the other player reports both results: "Both Pass" if it had succeeded,
        // else "API Fail but ACT Pass".
        if (!"API".equals(calledFrom))
            bundle.putString("failedOnACTorAPI", "Pass");
        else
            bundle.putString("failedOnACTorAPI", callerResult ? "Both Pass" : "API Fail but ACT Pass");
        mIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, mIntent);
        finish();
    }

    /**
     * Pauses and drops the video view, then either launches YouTubePlayerActivity as a fallback or
     * finishes with RESULT_CANCELED and a failure string. Exceptions are only logged, so the
     * activity can stay open when one occurs.
     */
    private void exitOnErrorAlert() {
        if (mSystemUiHider != null) mSystemUiHider.show();
        returnMainActivity = true;
        try {
            if (actVideoView != null) {
                actVideoView.pause();
                // The null view stops later extraction results, timers and listeners from using
                // the player.
                actVideoView = null;
            }
            if (!"API".equals(calledFrom)) {
                bundle.putString("failedOnACTorAPI", "ACT Fail");
                // Fallback only for a launch not made by the other player and only when allowed;
                // callIntoPlayer keeps repeated failures from launching it twice. If the fallback
                // is allowed but already launched, nothing more happens here.
                if (tryAPIifACTfail && abilityYouTubeService) {
                    if (!callIntoPlayer) {
                        logMsg("ACT playback failed, try API playback");
                        // The fallback gets the bare id after the last "=" as its data and this
                        // launch's settings, with calledFrom "ACT" and tryAPIifACTfail and
                        // testAPIafterACT false.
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
                        tmpBundle.putBoolean("tryAPIifACTfail", false);
                        tmpBundle.putBoolean("testAPIafterACT", false);
                        tmpBundle.putBoolean("onLineSong", onLineSong);
                        tmpBundle.putBoolean("recordOn", recordOn);
                        tmpBundle.putBoolean("playingRecOn", playingRecOn);
                        tmpBundle.putBoolean("singleRepeatPlay", singleRepeatPlay);
                        tmpBundle.putInt("orgFavorHeart", orgFavorHeart);
                        tmpBundle.putBoolean("lockPlaybackView", lockPlaybackView);
                        callIntoPlayer = true;
                        newActIntent.putExtras(tmpBundle);
                        startActivityForResult(newActIntent, RESULT_NATIVEPLAYBACK);
                    }
                } else {
                    // mIntent carries the bundle marked "ACT Fail".
                    mIntent.putExtras(bundle);
                    setResult(Activity.RESULT_CANCELED, mIntent);
                    finish();
                }
            } else {
                // Failure after a launch from the other player: "API Pass but ACT Fail" or "Both
                // Fail", depending on callerResult.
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
     * Request code RESULT_NATIVEPLAYBACK is the fallback player started from exitOnErrorAlert. Its
     * returned state replaces this activity's state and is passed on unchanged to this activity's
     * own caller.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case RESULT_NATIVEPLAYBACK:
                Bundle mBundle = null;
                int moveToPrevNext = 0;
                String failedOn = "";
                // If data or its extras are missing, the returned bundle is rebuilt from this
                // activity's current static values with moveToPrevNext 0 and an empty failure
                // string.
                if (data != null)
                    mBundle = data.getExtras();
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
                bundle = new Bundle();
                bundle.putBoolean("playCompleted", playCompleted);
                bundle.putInt("moveToPrevNext", moveToPrevNext);
                bundle.putBoolean("displayOn", displayOn);
                bundle.putInt("favorHeart", favorHeart);
                bundle.putString("songId", songId);
                bundle.putBoolean("lockPlaybackView", lockPlaybackView);
                bundle.putString("failedOnACTorAPI", failedOn);
                mIntent.putExtras(bundle);

                // Only RESULT_OK with data counts as success; either way this activity finishes.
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

	/**
	 * Stores the wanted state, so onPrepared and onResume can repeat it, then starts or pauses the
	 * video and tells the session. Playing restarts the playback timer and keeps the screen on;
	 * pausing cancels the timer, so the stall check does not count while paused.
	 */
	private void playerPlay(boolean playOrPause) {
		playORpause = playOrPause;
		if (playORpause) {
			if (actVideoView != null) {
				actVideoView.start();
				sendMediaInfo(
						  PlaybackState.STATE_PLAYING,
						  songName,
						  artistName+"（"+getText(R.string.app_name)+"）",
						  album,
						  actVideoView.getDuration(),
						  actVideoView.getCurrentPosition(),
						  0,
						  1.0F);
			}
			if (playButton != null) {
				playButton.setImageResource(R.drawable.pause);
			}
			playbackSeekBarTimerThread(500, 1000);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			if (actVideoView != null) {
				actVideoView.pause();
				sendMediaInfo(
						  PlaybackState.STATE_PAUSED,
						  songName,
						  artistName+"（"+getText(R.string.app_name)+"）",
						  album,
						  actVideoView.getDuration(),
						  actVideoView.getCurrentPosition(),
						  0,
						  0.0F);
			}
			if (playButton != null) {
				playButton.setImageResource(R.drawable.play);
			}
			playbackSeekBarTimerThread(0, 0);
			getWindow().clearFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * On: brightness changes only if the display was dimmed or forceChange is set. Off: the
	 * current system brightness is saved first, then the window is dimmed to 0.01.
	 */
	private void displayOnOff(boolean onOff, boolean forceChange) {
		if (onOff == true) {
			logMsg("Display is switched to On !");
			if (!displayOn || forceChange) {
				if (Settings.System.getInt(
						  getContentResolver(),
						  Settings.System.SCREEN_BRIGHTNESS_MODE,
						  -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					// In automatic mode the saved value is lifted toward full: ((230+1)*3/4 + 64 -
					// 1)/255 gives (173 + 63)/255 = 236/255, about 0.93, while manual mode uses
					// 230/255, about 0.90. The integer math truncates before the float divide.
					lp.screenBrightness = ((systemBacklightValue+1)*3/4+(256/4)-1)/255f;
				}
				else {
					lp.screenBrightness = systemBacklightValue / 255f;
				}
				mywindow.setAttributes(lp);
			}
		}
		else {
			logMsg("Display is switched to Off !");
			try {
				systemBacklightValue = Settings.System.getInt(
						  getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e1) {
			}
			lp.screenBrightness = 0.01f;
			mywindow.setAttributes(lp);
		}
	}

	/**
	 * Starts or stops microphone recording. Starting stops replay, prepares the recorder and
	 * starts it only if the video is ready. Stopping finalizes the file, then 100 ms later
	 * rewrites it with a header holding the song id and start time and measures its length.
	 */
	private void recordOnOff(boolean onOffSwitch) {
		syncPlayRecordFile = false;
		// Replay and recording use the same file, so replay is stopped and its player released
		// first.
		if (playingRecOn) {
			playrecOnOff(false);
			if (recMp!=null) {
				recMp.release();
				recMp = null;
			}
		}
		if (onOffSwitch) {
			logMsg("Record is switched to On !");
			try {
				recordOn = true;
				mediaRecorder = new MediaRecorder();
				mediaRecorder.setAudioSource(
						  MediaRecorder.AudioSource.MIC);
				// From API 10 it records AAC in MPEG-4 at 44.1 kHz and 96 kbps, earlier AMR
				// narrowband in 3GP at 8 kHz.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD_MR1) {
					logMsg("Adopt Higher Quality Record Encoding");
					mediaRecorder.setAudioSamplingRate(44100);
					mediaRecorder.setAudioEncodingBitRate(96000);
					mediaRecorder.setOutputFormat(
							  MediaRecorder.OutputFormat.MPEG_4);
					mediaRecorder.setAudioEncoder(
							  MediaRecorder.AudioEncoder.AAC);
				}
				else {
					logMsg("Adopt Lower Quality Record Encoding");
					mediaRecorder.setAudioSamplingRate(8000);
					mediaRecorder.setAudioEncodingBitRate(12200);
					mediaRecorder.setOutputFormat(
							  MediaRecorder.OutputFormat.THREE_GPP);
					mediaRecorder.setAudioEncoder(
							  MediaRecorder.AudioEncoder.AMR_NB);
				}
				mediaRecorder.setOutputFile(
						  recordFile.getAbsolutePath());
				mediaRecorder.setMaxDuration(600000); // 10 Min
				mediaRecorder.setOnInfoListener(recordListener);
				mediaRecorder.prepare();
				// && binds tighter than ||, so a seek bar max of 500 or less is enough to wait:
				// onPrepared has not set the duration yet, and it starts the recorder later.
				if (playbackSeekBarTimer!=null && playbackSeekBar==null
					  || playbackSeekBar.getMax()<=500) {
					isRecording = false;
					logMsg("Record has not started, waiting YouTube Video Play start");
				} else {
					isRecording = true;
					try {
						mediaRecorder.start();
						recordSeekBarTimerThread(1000, 1000);
						showToast((String) getText(R.string.recordStart), true);
						// Stored in 10 ms units for the two-byte header.
						recStartTimeLine = actVideoView.getCurrentPosition()/10;
						logMsg("Record is started at "+recStartTimeLine*10);
					} catch (Exception e) {
						showToast((String) getText(R.string.recordStartFailedMsg), true);
						logMsg("Recorder Failed!");
						e.printStackTrace();
						playrecButton.setEnabled(false);
						recordButton.setEnabled(false);
						mediaRecorder.release();
						mediaRecorder = null;
						recordOn = false;
						isRecording = false;
						recordButton.setImageResource(R.drawable.recoff);
					}
				}
				// The length counter and labels restart at 0, and the recording components are
				// shown.
				recordLength = 0;
				if (recTimeLineTextView!=null) {
					recTimeLineTextView.setText("00:00");
				}
				if (recTimeLengthTextView!=null) {
					recTimeLengthTextView.setText("00:00");
				}
				if (recPlaybackSeekBar!=null) {
					recPlaybackSeekBar.setProgress(0);
				}
				showPlayRecordComponents(true);
			}
			catch (IOException e) {
				// A recorder that cannot be prepared leaves recording off.
				recordOn = false;
				logMsg("Record is failed on Exception !");
				e.printStackTrace();
			}
		}
		else {
			logMsg("Record is switched to Off !");
			if (mediaRecorder != null) {
					// Buttons stay disabled until the header rewrite below has finished.
					if (isRecording) {
						playrecButton.setEnabled(false);
						recordButton.setEnabled(false);
						try {
							mediaRecorder.stop();
						} catch (RuntimeException e) { // no data was recorded yet: nothing to keep
							logMsg("Record is stopped before any data, remove the file !");
							recordFile.delete();
							showPlayRecordComponents(false);
						}
					} else {
						// A recorder prepared but never started is discarded together with its
						// file.
						logMsg("Record is stopped before start, remove the file !");
						if (recordFile.exists()) {
							recordFile.delete();
						}
						showPlayRecordComponents(false);
					}
				mediaRecorder.release();
				mediaRecorder = null;
			}
			// The seconds counter stops and resets before the file is checked.
			recordSeekBarTimerThread(0, 0);
			recordOn = false;
			isRecording = false;
			// Any file still present is the new recording; the rewrite runs 100 ms later on the UI
			// thread.
			if (recordFile.exists()) {
				showToast((String) getText(R.string.recordProceeding), true);
				final Timer tt = new Timer();
				tt.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								// The timer and its thread end, so the task runs only once.
								tt.cancel();
								int newbuf;
								byte[] buf = new byte[16];
								try {
									// The recording is renamed to "org." plus its name and copied
									// back under the real name in 16-byte reads.
									File fo = new File(toPath+"org."+recFileName);
									int ii = 0;
									recordFile.renameTo(fo);
									InputStream is = new FileInputStream(fo);
									OutputStream os = new FileOutputStream(recordFile);
									// Stamp the second 16-byte block with '$', the song id and the start time line
									while ((newbuf = is.read(buf)) > 0) {
										// Only the second read is changed, when its first byte is
										// not already '$' (36) and it holds more than 10 bytes.
										// Bytes 0 to 7 become '$', the first five bytes of the
										// trimmed songId, then recStartTimeLine high and low;
										// songId needs at least five bytes.
										if (ii==1 && buf[0]!=36 && newbuf>10) {
											buf[0] = "$".getBytes()[0];
											buf[1] = songId.trim().getBytes()[0];
											buf[2] = songId.trim().getBytes()[1];
											buf[3] = songId.trim().getBytes()[2];
											buf[4] = songId.trim().getBytes()[3];
											buf[5] = songId.trim().getBytes()[4];
											// Example: 4523 is 17 * 256 + 171, so byte 6 is 17 and
											// byte 7 is 171; retrieveHeaderOfRecordFile reads them
											// back from file offsets 22 and 23.
											buf[6] = (byte)((recStartTimeLine>>8)&0xff);
											buf[7] = (byte)((recStartTimeLine)&0xff);
											logMsg("Append DollarSign: "+((char)buf[0])+" , Song ID: "+((char)buf[1])+((char)buf[2])+((char)buf[3])+((char)buf[4])+((char)buf[5])+" , Start Time: "+(byteToUnsignedInt(buf[6])*256+byteToUnsignedInt(buf[7]))+" ("+recStartTimeLine+")");
										}
										ii++;
										os.write(buf, 0, newbuf);
									}
									os.flush();
									os.close();
									is.close();
									// The renamed copy is deleted once the stamped file is
									// written.
									fo.delete();
									if (recMp != null) {
										recMp.release();
										recMp = null;
									}
									// A player opened only to measure the stamped file sets the
									// seek bar max and the length label, then is released.
									recMp = new MediaPlayer();
									recMp.setDataSource(toPath+recFileName);
									recMp.prepare();
									recPlaybackSeekBar.setMax(recMp.getDuration());
									if (recPlaybackSeekBar!=null) {
										recPlaybackSeekBar.setProgress(0);
									}
									recMp.seekTo(0);
									getRecTimesText();
									recTimeLengthTextView.setText(recTotalTimeLength);
									recTimeLineTextView.setText(recCurrentTimeLine);
									recMp.release();
									recMp = null;
								} catch (IOException e) {
									logMsg("Record File append data failed !");
									e.printStackTrace();
								}
								// Recording controls are enabled again even if the rewrite failed.
								playrecButton.setEnabled(true);
								recordButton.setEnabled(true);
								Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.recordStored) + "\n" + getText(R.string.recordFolder) + toPath + "\n" + getText(R.string.recordFile) + recFileName , Toast.LENGTH_LONG);
								toast.setGravity(Gravity.FILL_HORIZONTAL, toast.getXOffset(), toast.getYOffset());
								toast.show();
								appearPlayrecButton = true;
								showPlayRecordComponents(true);
					  	};
					  });
					}
				}, 100);
			}
			else {
				playrecButton.setEnabled(true);
				recordButton.setEnabled(true);
			}
		}
		if (recordOn) {
			recordButton.setImageResource(R.drawable.recon);
		}
		else {
			recordButton.setImageResource(R.drawable.recoff);
		}
	}

	/**
	 * Starts or stops replay of the recording in step with the video. If a recording is running,
	 * it is stopped first and replay is retried 5 s later once stamping is done, whatever
	 * onOffSwitch was.
	 */
	private void playrecOnOff(boolean onOffSwitch) {
		if (recordOn) {
			recordOnOff(false);
			final Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
			  	runOnUiThread(new Runnable() {
			  		public void run() {
			  			t.cancel();
			  			// The replay button is enabled again only after the stamped file is
			  			// written, and neither recording nor replay may have started meanwhile.
			  			if (playrecButton.isEnabled() && !recordOn && !playingRecOn) {
			  				playrecOnOff(true);
			  				if (controllerBarTimer!=null) {
			  					controllerBarTimerDelay(2000);
			  				}
			  			  else {
			  			  	appearControllerBar(true);
			  			  }
			  			}
			  		}
			  	});
				}
			}, 5000);
			return;
		}
		playingRecOn = false;
		if (onOffSwitch) {
			logMsg("Play Record is started !");
			try {
				if (recordFile.exists()) {
					// The header decides the start point, and retrieveHeaderOfRecordFile also sets
					// recStartTimeLine; a file without the '$' header is aligned to video position
					// 0.
					if (retrieveHeaderOfRecordFile(recordFile)!="") {
						recordStartPoint = recStartTimeLine*10;
					}
					else {
						recordStartPoint = 0;
					}
					playingRecOn = true;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					// A new player resumes from the recording seek bar's position; an existing one
					// just continues.
					if (recMp == null) {
						recMp = new MediaPlayer();
						recMp.setOnCompletionListener(mpRecCompletionListener);
						recMp.setDataSource(toPath+recFileName);
						recMp.prepare();
						// Recordings shorter than one second are not played. The button is reset
						// to the play image and the player released.
						if (recMp.getDuration()<1000) {
							logMsg("Record File ["+recordFile+"] is less than 1 sec, Ignore the playback !");
							playingRecOn = false;
							pausePositionOfRecMp = 0;
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
							if (playrecButton != null) {
								if (playingRecOn) {
									playrecButton.setImageResource(R.drawable.pauserec);
								}
								else {
									playrecButton.setImageResource(R.drawable.playrec);
								}
							}
							recMp.release();
							recMp = null;
							return;
						}
						recPlaybackSeekBarTimerThread(500, 1000);
						if (recPlaybackSeekBar!=null) {
							recPlaybackSeekBar.setMax(recMp.getDuration());
							recMp.seekTo(recPlaybackSeekBar.getProgress());
						}
						// While playingRecOnActivityPause is set, on the onResume path, the player
						// is prepared but not started.
						if (!playingRecOnActivityPause) {
							recMp.start();
						}
					}
					else {
						recPlaybackSeekBarTimerThread(500, 1000);
						if (!recMp.isPlaying() && !playingRecOnActivityPause) {
							recMp.start();
						}
					}
					// The video is aligned to the recording: with the recording at 2000, start
					// point 15000 and offset -300 it seeks to 16700, clamped to between 0 and the
					// duration.
					pausePositionOfRecMp = recMp.getCurrentPosition();
					if (actVideoView!=null && actVideoView.isPlaying()) {
						if (recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation < 0) {
							actVideoView.seekTo(0);
						}
						else if (recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation > actVideoView.getDuration()) {
							actVideoView.seekTo(actVideoView.getDuration());
						}
						else {
							actVideoView.seekTo(recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation);
						}
						if (playbackSeekBar!=null) {
							playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
						}
						// Until onPrepared sets the seek bar max above 500, the recording waits
						// paused.
						if (playbackSeekBar==null || playbackSeekBar.getMax()<=500) {
							recMp.pause();
							logMsg("Play Record is paused for waiting YouTube Video Ready");
							showToast((String) getText(R.string.recordPlayWaiting), true);
						}
						// The hint toast appears only while
						// MainActivity.withinFourteenDaysAfterInstall is set and the sync control
						// is visible.
						if (MainActivity.withinFourteenDaysAfterInstall && relativeLayoutSyncPlay.getVisibility()==View.VISIBLE) {
							Toast.makeText(getApplicationContext(), getText(R.string.syncPlayMessage), Toast.LENGTH_LONG).show();
						}
					}
				}
				else {
					logMsg("Record File ["+recordFile+"] is Not existed !");
				}
			} catch (Exception e) {
				logMsg("Play Record is failed on Exception !");
				e.printStackTrace();
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			}
		}
		else {
			logMsg("Play Record is stopped");
			// Stopping cancels the recording seek bar timer and remembers where the player paused.
			recPlaybackSeekBarTimerThread(0, 0);
			if (recMp!=null && recMp.isPlaying()) {
				recMp.pause();
				pausePositionOfRecMp = recMp.getCurrentPosition();
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		// The button image always follows the final value of playingRecOn.
		if (playrecButton != null) {
			if (playingRecOn) {
				playrecButton.setImageResource(R.drawable.pauserec);
			}
			else {
				playrecButton.setImageResource(R.drawable.playrec);
			}
		}
	}

	/**
	 * Shows or hides the replay button, its seek bar and the sync control. In portrait the heart
	 * is hidden while they are shown; hiding them always shows the heart.
	 */
	private void showPlayRecordComponents(boolean showOrHide) {
		if (showOrHide) {
			playrecButton.setVisibility(View.VISIBLE);
			relativeLayoutRecSeekBar.setVisibility(View.VISIBLE);
			relativeLayoutSyncPlay.setVisibility(View.VISIBLE);
			if (getResources().getConfiguration().orientation
					== Configuration.ORIENTATION_PORTRAIT) {
				favorHeartButton.setVisibility(View.GONE);
			}
			else {
				favorHeartButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			playrecButton.setVisibility(View.GONE);
			relativeLayoutRecSeekBar.setVisibility(View.GONE);
			relativeLayoutSyncPlay.setVisibility(View.GONE);
			favorHeartButton.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * 0 is the grey image, 1 to 3 yellow, 4 to 6 green and 7 to 9 red; other values such as -1
	 * leave the image as it is.
	 */
	private void refreshFavorHeart(int favorLevel) {
		switch (favorLevel) {
		case 0:
			favorHeartButton.setImageResource(R.drawable.heartgray3pb);
			break;
		case 1:
			favorHeartButton.setImageResource(R.drawable.heartyellow1pb);
			break;
		case 2:
			favorHeartButton.setImageResource(R.drawable.heartyellow2pb);
			break;
		case 3:
			favorHeartButton.setImageResource(R.drawable.heartyellow3pb);
			break;
		case 4:
			favorHeartButton.setImageResource(R.drawable.heartgreen1pb);
			break;
		case 5:
			favorHeartButton.setImageResource(R.drawable.heartgreen2pb);
			break;
		case 6:
			favorHeartButton.setImageResource(R.drawable.heartgreen3pb);
			break;
		case 7:
			favorHeartButton.setImageResource(R.drawable.heartred1pb);
			break;
		case 8:
			favorHeartButton.setImageResource(R.drawable.heartred2pb);
			break;
		case 9:
			favorHeartButton.setImageResource(R.drawable.heartred3pb);
			break;
		default:
			break;
		}
	}

	/**
	 * Removing a pending run first makes repeated calls restart the delay rather than stack hides;
	 * nothing runs where no hider exists.
	 */
	private void delayedHide(int delayMillis) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
				&& (!Build.VERSION.RELEASE.equals("4.1.1") && !Build.VERSION.RELEASE.equals("4.1"))) {
			mHideHandler.removeCallbacks(mHideRunnable);
			mHideHandler.postDelayed(mHideRunnable, delayMillis);
		}
	}

	/**
	 * Slides v up from below the screen into place, or down out of view, over duration ms; the
	 * offset is the screen height plus the view's height.
	 */
	private void flipController(View v, boolean inOut, int duration) {
		if (inOut) {
			animIn = new TranslateAnimation(0f, 0f, dm.heightPixels
					+ v.getHeight(), 0f);
			animIn.setDuration(duration);
			v.setAnimation(animIn);
			animIn.startNow();
			v.bringToFront();
			v.setVisibility(View.VISIBLE);
		}
		else {
			animOut = new TranslateAnimation(0f, 0f, 0f, dm.heightPixels
					+ v.getHeight());
			animOut.setDuration(duration);
			v.setAnimation(animOut);
			animOut.startNow();
			v.setVisibility(View.INVISIBLE);
		}
	}

	/****本機端播放器****/

	/****Controller Bar 元件****/

	/******************************/

	private void appearControllerBar(boolean appear) {
		// Showing builds the popup if needed, places it at the top-left of the base layout while
		// that is on screen, brightens a dimmed display while the bar is up and schedules a hide
		// in 3000 ms. Hiding dismisses the popup and returns the display to its saved state.
		if (appear) {
			// Init and Refresh PopupWindow
			if (mPopupWindow == null) {
				logMsg("Init PopupWindow of Controller Bar");
				initPopuptWindow();		// Init and Refresh PopupWindow
			}

			logMsg("Show PopupWindow of Controller Bar");
			try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
						&& (!Build.VERSION.RELEASE.equals("4.1.1") 
								&& !Build.VERSION.RELEASE.equals("4.1"))) {
					if (relativeLayoutPlayerBase != null
							&& relativeLayoutPlayerBase.isShown()) {
						if (mPopupWindow != null) 
							mPopupWindow.showAtLocation(relativeLayoutPlayerBase, Gravity.LEFT | Gravity.TOP, 0, 0);
					}
				} else {
					if (relativeLayoutPlayerBase != null
							&& relativeLayoutPlayerBase.isShown()) {
						if (mPopupWindow != null) 
							mPopupWindow.showAtLocation(relativeLayoutPlayerBase, Gravity.LEFT | Gravity.TOP, 0, 0);
					}
				}
				// displayOnOff(true, false) changes brightness only when displayOn is false, so a
				// dimmed screen lights up while the controls are visible; controllerBarTimerDelay
				// later calls displayOnOff(displayOn, false) to dim it again.
				displayOnOff(true, false);
				controllerBarTimerDelay(3000);
			} catch (Exception e) {
				logMsg("!!!!!!!!!!! Got Error on mPopupWindow.showAtLocation !!!!!!!!!!!");
				Log.e("ACT Player", "!!!!!!!!!!! Got Error on mPopupWindow.showAtLocation !!!!!!!!!!!");
			}
			if (mSystemUiHider != null)
				mSystemUiHider.show();
		} else {
			if (mPopupWindow != null && mPopupWindow.isShowing()) {
				logMsg("Hide PopupWindow of Controller Bar");
				mPopupWindow.dismiss();
				
				displayOnOff(displayOn, false);
			}
		}
	}

	/**
	 * Replaces any pending hide with one after time ms. A non-null controllerBarTimer is how other
	 * handlers tell that the bar is up and only needs a longer delay.
	 */
	private void controllerBarTimerDelay(int time) {
		if (controllerBarTimer != null)
			controllerBarTimer.cancel();
		controllerBarTimer = new Timer();
		controllerBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				runOnUiThread(new Runnable() { // 回到UI執行緒處理元件
					@Override
					public void run() {
						// cancel() here is the TimerTask's; nulling the field marks the bar as
						// hidden for those checks.
						cancel();
						controllerBarTimer = null;

						if (mPopupWindow != null && mPopupWindow.isShowing()) {
							logMsg("Hide PopupWindow of Controller Bar by Timer");
							try {
								mPopupWindow.dismiss();
							} catch (IllegalArgumentException e) {
								logMsg("Illegal Argument Exception when Hide PopuoWindow\n"
										+ e.getMessage());
							}

							// Hiding the bar also hides the system UI again and reapplies the dim
							// setting.
							delayedHide(100);
							displayOnOff(displayOn, false);
						}
					}
				});
			}
		}, time);
	}

	/**
	 * Inflates the controller bar, binds its controls and listeners, and restores their state from
	 * the static fields, so it can run again to rebuild the popup. Microphone support decides
	 * whether recording controls stay, and orientation and narrow screens change the layout.
	 */
	private void initPopuptWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.player_mediacontrols, null);
		view.setFocusable(true);// 这个很重要
		view.setFocusableInTouchMode(true);

		// 设置PopupWindow的View
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		mPopupWindow.setFocusable(false);

		// 获取ControllerBar的组件
		linearLayoutTubeController = (LinearLayout) view.findViewById(R.id.controllerbar_linearlayout);
		linearLayoutControllerButtons = (LinearLayout) view.findViewById(R.id.controllerbuttons_linearlayout);//  for 錄音時run time隱藏用
		relativeLayoutRecSeekBar = (RelativeLayout) view.findViewById(R.id.recseekbar_relativelayout);  // for 錄音時run time顯示用
		relativeLayoutSyncPlay = (RelativeLayout) view.findViewById(R.id.syncplay_relativelayout);      // for 錄音時run time顯示用
		linearLayoutSeekBar = (LinearLayout) view.findViewById(R.id.seekbar_linearlayout);  // for 錄音時run time隱藏用
		relativeLayoutPlaySeekBar = (RelativeLayout) view.findViewById(R.id.playseekbar_relativelayout);// AB練習出現時run time要隱藏用
		playButton = (ImageButton) view.findViewById(R.id.play_button);
		rewindButton = (ImageButton) view.findViewById(R.id.rewind_button);
		forwardButton = (ImageButton) view.findViewById(R.id.fastforward_button);
		prevSongButton = (ImageButton) view.findViewById(R.id.prevsong_button);
		nextSongButton = (ImageButton) view.findViewById(R.id.nextsong_button);
		dspOffButton = (ImageButton) view.findViewById(R.id.displayoff_button);
		singleRepeatButton = (ImageButton) view.findViewById(R.id.singlerepeat_button);
		lockButton = (ImageButton) view.findViewById(R.id.lock_button);
		backButton = (ImageButton) view.findViewById(R.id.back_button);
		abPracticeButton = (ImageButton) view.findViewById(R.id.abpractice_button);  //AB練習
		recordButton = (ImageButton) view.findViewById(R.id.record_button);	
		playrecButton = (ImageButton) view.findViewById(R.id.playrec_button);		//錄音回放
		aPntTextView = (TextView) view.findViewById(R.id.apnt_textview);			// a-b練習-a點指示
		bPntTextView = (TextView) view.findViewById(R.id.bpnt_textview);			// a-b練習-b點指示
		aPntTextView.getBackground().setAlpha(119); // 透明度 0~255透明度值 
		bPntTextView.getBackground().setAlpha(119); // 透明度 0~255透明度值 
		timeLineTextView = (TextView) view.findViewById(R.id.timeline_textview);
		timeLengthTextView = (TextView) view.findViewById(R.id.timelength_textview);
		recTimeLineTextView = (TextView) view.findViewById(R.id.rectimeline_textview);
		recTimeLengthTextView = (TextView) view.findViewById(R.id.rectimelength_textview);
		playbackSeekBar = (SeekBar) view.findViewById(R.id.playback_seekBar);
		recPlaybackSeekBar = (SeekBar) view.findViewById(R.id.recplayback_seekBar);
		syncPlayButton = (ImageButton) view.findViewById(R.id.syncplay_button);	// 錄音同步
		syncPlayTextView = (TextView) view.findViewById(R.id.syncplay_textview);// 同步秒數指示
		dspOffButton.setImageResource(displayOn ? R.drawable.backlighton	
												: R.drawable.backlightoff);
		songinfoTextView = (TextView) view.findViewById(R.id.songinfo_textview);
		favorHeartButton = (ImageButton) view.findViewById(R.id.favorheart_button);
		
		refreshFavorHeart(favorHeart);

		// Screens 480 px wide or narrower get 3 px side margins on each button.
		if (dm.widthPixels<=480) {
			// Relayout 按鈕左右間距設為3
			LinearLayout.LayoutParams lo1 = new LinearLayout.LayoutParams(
					 LinearLayout.LayoutParams.WRAP_CONTENT, 
					 LinearLayout.LayoutParams.WRAP_CONTENT);
			lo1.leftMargin=3;
			lo1.rightMargin=3;
			recordButton.setLayoutParams(lo1);
			playrecButton.setLayoutParams(lo1);
			playButton.setLayoutParams(lo1);
			rewindButton.setLayoutParams(lo1);
			forwardButton.setLayoutParams(lo1);
			prevSongButton.setLayoutParams(lo1);
			nextSongButton.setLayoutParams(lo1);
			dspOffButton.setLayoutParams(lo1);
			singleRepeatButton.setLayoutParams(lo1);
			abPracticeButton.setLayoutParams(lo1);
			favorHeartButton.setLayoutParams(lo1);
		}

		backButton.setImageResource(R.drawable.backmenuv);

		playButton.setOnClickListener(this);
		rewindButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		prevSongButton.setOnClickListener(this);
		nextSongButton.setOnClickListener(this);
		dspOffButton.setOnClickListener(this);
		singleRepeatButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);	// 錄音按鈕
		playrecButton.setOnClickListener(this);	// 錄音回放按鈕
		lockButton.setOnClickListener(this);	// 鎖定Playback畫面
		backButton.setOnClickListener(this);	// 退回TV主選單按鈕
		syncPlayButton.setOnTouchListener(syncPlayButtonTouchListener);	// 同步校對(參考原始聲軌的起始點位置偏移量)
		abPracticeButton.setOnTouchListener(abPracticeButtonTouchListener);	// AB練習
		favorHeartButton.setOnClickListener(this);	// 加入/移除 本機收藏歌曲
		favorHeartButton.setOnLongClickListener(favorHeartButtonLongClickListener);	// 重下載此收藏歌曲
		
		playbackSeekBar.setOnSeekBarChangeListener(playbackSeekBarChangeListener);	// (主)播放器時間軸拉動
		playbackSeekBar.setOnTouchListener(playbackSeekBarTouchListener);	// (主)播放器時間軸 拉動處理(與限制可動範圍)
		recPlaybackSeekBar.setOnSeekBarChangeListener(recPlaybackSeekBarChangeListener);	// (副)錄音回播器時間軸拉動
		recPlaybackSeekBar.setOnTouchListener(recPlaybackSeekBarTouchListener);	// (副)錄音回播器時間軸 拉動處理(與限制可動範圍)

		view.setOnKeyListener(popupWindowKeyListener);
		view.setOnTouchListener(popupWindowTouchListener);

		singleRepeatButton.setImageResource(singleRepeatPlay ? R.drawable.singlerepeat
				: R.drawable.singleunrepeat);
		proceedLockButton(lockPlaybackView);
		// "".endsWith(x) is true only for an empty x, so this runs once totalTimeLength has been
		// set, restoring the duration and position on a rebuilt bar.
		if (!"".endsWith(totalTimeLength)) {
			timeLengthTextView.setText(totalTimeLength);
			playbackSeekBar.setMax(actVideoView.getDuration());
			playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
		}
		// Shows "artist  :  song", or just the song when the artist is blank.
		if (artistName!= null && songName != null) {
			songinfoTextView.setText( (("".equals(artistName.trim()))?"":(artistName + "  :  ")) + songName );
		}

		/*** 判斷是否有麥克風 ****/
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_MICROPHONE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			/******** 錄音回播元件/同步 處理 **********/
			
			if (appearPlayrecButton) {

				// 載入 錄音回播元件/同步
				showPlayRecordComponents(true);

				// 錄音同步校對值

				if (recordStartPointDeviation > 0) {
					// Integer division by grade turns milliseconds into whole 300 ms steps,
					// truncated toward zero. For example, 450 shows "-1" and 299 shows "-0". A
					// positive offset is shown with "-" in blue.
					syncPlayTextView.setText("-" + Math.abs(recordStartPointDeviation / grade));
					syncPlayTextView.setTextColor(0xFF7777FF);
				} else if (recordStartPointDeviation < 0) {
					syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / grade));
					syncPlayTextView.setTextColor(0xFFFF7777);
				} else {
					syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / grade));
					syncPlayTextView.setTextColor(0xFF777777);
				}
				
				if (!"".equals(recTotalTimeLength)) {
					recTimeLengthTextView.setText(recTotalTimeLength);
				}
			} else {	// 不允許錄音回放功能, 就藏起來
				showPlayRecordComponents(false);
			}
		
		} else { 	// 不允許錄音回放功能, 就藏起來
			// Without a microphone, or below API 10, the recording controls are removed from their
			// layouts altogether.
			recordButton.setVisibility(View.INVISIBLE); // 收不到音訊就藏起來
			linearLayoutControllerButtons.removeView(recordButton);
			playrecButton.setVisibility(View.INVISIBLE);
			relativeLayoutRecSeekBar.setVisibility(View.INVISIBLE);
			relativeLayoutSyncPlay.setVisibility(View.INVISIBLE);
			linearLayoutControllerButtons.removeView(playrecButton);
			linearLayoutSeekBar.removeView(relativeLayoutRecSeekBar);
			linearLayoutSeekBar.removeView(relativeLayoutSyncPlay);
		}

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			abPracticeButton.setVisibility(View.GONE);
			rewindButton.setVisibility(View.GONE);
			forwardButton.setVisibility(View.GONE);
			linearLayoutTubeController.setPadding(
					linearLayoutTubeController.getPaddingLeft(),
					linearLayoutTubeController.getPaddingTop(), 0,
					linearLayoutTubeController.getPaddingBottom());
		} else {
			abPracticeButton.setVisibility(View.VISIBLE);
			rewindButton.setVisibility(View.VISIBLE);
			forwardButton.setVisibility(View.VISIBLE);
			linearLayoutTubeController.setPadding(
					linearLayoutTubeController.getPaddingLeft(),
					linearLayoutTubeController.getPaddingTop(),
					(int) (23.0f * getResources().getDisplayMetrics().density),
					linearLayoutTubeController.getPaddingBottom());
		}
		// 線上歌曲隱藏錄音鈕
		if (onLineSong) {
			// Online songs hide the record button while the replay controls keep their state.
			recordButton.setVisibility(View.GONE);
		}
		linearLayoutTubeController.setVisibility(View.VISIBLE);
	}		

    /**
     * Replaces the playback timer; a zero delay or period only cancels it and leaves the field
     * null. Each tick on the UI thread updates time and seek bar, enforces the A-B loop, keeps the
     * recording in step and runs the stall check, which can retry extraction or exit.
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
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (actVideoView != null && actVideoView.isPlaying()) {
                                if (playbackSeekBar != null) {
                                    // With 1000 ms ticks, playback can pass B by up to about a
                                    // second before jumping back to A.
                                    if (aPntPractice>=0 && bPntPractice <= actVideoView.getCurrentPosition())
                                        actVideoView.seekTo(aPntPractice);
                                }
                                getTimesText();
                                if (playbackSeekBar != null) {
                                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                                    if (playingRecOn && recMp != null) {
                                        // The recording is kept in step while the video is inside
                                        // its span: from 2000 ms before the start point to the
                                        // recording's length after it. Example: start 10000,
                                        // offset 300 and a 60000 ms recording give a span from
                                        // video 8300 to 70300.
                                        if (actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) < recMp.getDuration()
                                                && actVideoView.getCurrentPosition() + 2000 >= recordStartPoint + recordStartPointDeviation) {
                                            if (recMp.isPlaying()) {
                                                // Drift of 200 ms or more moves the recording: video
                                                // 30000 with offsets totalling 10300 targets 19700,
                                                // so a recording at 19400 is moved and one at 19600
                                                // is left.
                                                if (Math.abs(actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) - recMp.getCurrentPosition()) >= 200) {
                                                    logMsg("Seek recordMP to " + (actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation)) + " (current recMP is at " + String.valueOf(recMp.getCurrentPosition()) + ")");
                                                    recMp.seekTo(actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) >= 0 ? actVideoView.getCurrentPosition() - (recordStartPoint + recordStartPointDeviation) : 0);
                                                    if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(recMp.getCurrentPosition());
                                                }
                                            }
                                        } else {
                                            // Video position is outside the recorded range; check again shortly
                                            final Timer seekOverTimer = new Timer();
                                            // Outside the span the test is repeated after 50 ms;
                                            // replay is stopped if the video is still past the
                                            // recording's end or more than 1000 ms before its
                                            // start.
                                            seekOverTimer.schedule(new TimerTask() {
                                                @Override
                                                public void run() {
                                                    seekOverTimer.cancel();
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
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
                                    // The info toast shows while the position is in the first
                                    // second of each 10 s, e.g. at 20500 but not at 21500.
                                    if (actVideoView.getCurrentPosition() % 10000 <= 1000) {
                                        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                                        showToast("Currently Playing by ACT (NT-" + Integer.toString(tm.getNetworkType()) + ", " + youTubeFmtQuality + "p)", true);
                                    }
                                }
                            }
                            // Service disconnection detection: counts ticks while the timeline does not advance
                            if (serviceDisconnectTimeoutPeriod != -1) {
                                // This check runs even when no video is playing. A changed time
                                // text resets the count and, after a stall, reports speed 1 again;
                                // an unchanged one counts a tick, reporting speed 0 on the first.
                                // FLAG_KEEP_SCREEN_ON is cleared while the time moves and added
                                // while it stands still.
                                if (!lastTimeLine.equals(currentTimeLine)) {
                                    if (serviceDisconnectTimer > 0 && actVideoView != null)
                                        sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0L, 1.0f);
                                    serviceDisconnectTimer = 0;
                                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                    lastTimeLine = currentTimeLine;
                                } else {
                                    logMsg("System in Waiting for " + Integer.toString(serviceDisconnectTimer) + " sec");
                                    if (serviceDisconnectTimer == 0 && actVideoView != null)
                                        sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0L, 0.0f);
                                    serviceDisconnectTimer++;
                                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                }
                                // Once a time has been shown, more than
                                // serviceDisconnectTimeoutPeriod unchanged ticks pause and exit.
                                // If no time was ever shown, more than 15 ticks stop the player
                                // and extract again, up to five retries, then exit.
                                if (!"".equals(currentTimeLine) && serviceDisconnectTimer > serviceDisconnectTimeoutPeriod) {
                                    // cancel() is the TimerTask's, so this tick is its last.
                                    cancel();
                                    // Force pause Video first if service clean Disconnect
                                    if (actVideoView != null && actVideoView.isPlaying()) actVideoView.pause();
                                    exitOnErrorAlert();
                                } else if ("".equals(currentTimeLine) && serviceDisconnectTimer > 15) {
                                    // When Video Player goes Wrong
                                    if (failedRetry < 5) {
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
            // The field is nulled so callers can tell that no timer runs.
            logMsg("SeekBar on Cancel");
            playbackSeekBarTimer = null;
        }
    }

    /**
     * Counts seconds of recording into the length label while isRecording is set; stopping resets
     * the count to 0.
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
                                    // Example: after 75 ticks the label shows "01:15".
                                    recordLength++;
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
     * Updates the recording's time label and seek bar once per period while it plays.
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
                                        // A playing recording resets the stall count each tick, so
                                        // an audible replay keeps the stall check from building
                                        // up.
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
     * User exit: pauses, reports playCompleted false and returns without a direction.
     */
    private void exitPlayback() {
        logMsg("Back key is pressed, Immediately Finished");
        if (actVideoView != null && actVideoView.isPlaying()) actVideoView.pause();
        playCompleted = false;
        exitOnWellPlayback(0);
    }

	/**
	 * Finds a removable volume through StorageManager methods looked up by reflection. If the
	 * lookup fails, the Method fields stay null and getlastMountedVolumePath ends in its catch-all
	 * and returns null.
	 */
	public class StorageList {
		private StorageManager mStorageManager = null;
		private Method mMethodGetPaths = null;
		private Method mMethodGetPathsState = null;

		public StorageList() {
			mStorageManager = (StorageManager) getSystemService(STORAGE_SERVICE);
			try {
				mMethodGetPaths = mStorageManager.getClass().getMethod(
						"getVolumePaths");
				mMethodGetPathsState = mStorageManager.getClass().getMethod(
						"getVolumeState", String.class);
			} catch (NoSuchMethodException e) {
				e.printStackTrace();
			}
		}

		public String[] getVolumePaths() {
			try {
				return (String[]) mMethodGetPaths.invoke(mStorageManager);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}
		public String getlastMountedVolumePath() {
			try {
				String [] volumePaths=(String[])mMethodGetPaths.invoke(mStorageManager);
				int volumePathCount=volumePaths.length;
				              //跌代轮询，找出最右侧的被mounted的存储
				while (--volumePathCount>0) {
					if(getVolumeState(volumePaths[volumePathCount]).equalsIgnoreCase(Environment.MEDIA_MOUNTED))
						break;
				}
				if (getVolumeState(volumePaths[volumePathCount]).equalsIgnoreCase(Environment.MEDIA_MOUNTED)
					&& volumePaths[volumePathCount].toLowerCase().contains("card"))
					return volumePaths[volumePathCount];
				      //没有被mounted的用户存储卡
				else
					return null;				
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Returns the state text for a mount point or null on failure; a null makes the caller's
		 * equalsIgnoreCase throw, which its catch-all turns into null.
		 */
		public String getVolumeState(String mountPoint) {
			try {
				return (String) mMethodGetPathsState.invoke(mStorageManager,mountPoint);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	/**
	 * Registers callbacks that map session commands onto the player and buttons, enables
	 * media-button and transport handling, activates the session and publishes an initial playing
	 * state. Each call replaces the callback; it does nothing below API 21.
	 */
	private void setMediaSessionAndCallBack() {
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			if (mMediaSession == null) {
				logMsg("Init MediaSession");
				mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
			}
			mMediaSession.setCallback(new MediaSession.Callback() {
				@Override
				public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
					logMsg("MediaSession ButtonEvent called: "+mediaButtonIntent);
					return super.onMediaButtonEvent(mediaButtonIntent);
				}
				@Override
				public void onPause() {
					logMsg("MediaSession onPause");
					playerPlay(false);
				}
				@Override
				public void onPlay() {
					logMsg("MediaSession onPlay");
					sendMediaInfo(PlaybackState.STATE_PLAYING, songName, 
							artistName + "（" + getText(R.string.app_name) + "）",
							album, actVideoView.getDuration(), actVideoView.getCurrentPosition(),0, 1);
					playerPlay(true);
				}
				@Override
				public void onSeekTo(long pos) {
					logMsg("MediaSession onSeekTo");
					// A seek command only shows the bar; the playback position is not changed.
					if (controllerBarTimer != null)
						controllerBarTimerDelay(2000);
					else
						appearControllerBar(true);
				}
				@Override
				public void onSkipToPrevious() {
					logMsg("MediaSession onSkipToPrevious");
					moveToPrevious();
				}
				@Override
				public void onSkipToNext() {
					logMsg("MediaSession onSkipToNext");
					moveToNext();
				}
				@Override
				public void onRewind() {
					logMsg("MediaSession onRewind");
					if (controllerBarTimer != null)
						controllerBarTimerDelay(2000);
					else
						appearControllerBar(true);
					// Rewind and fast forward go through the on-screen buttons, so they share the
					// 15 s jump and the A-B reset.
					rewindButton.performClick();
				}
				@Override
				public void onFastForward() {
					logMsg("MediaSession onFastForward");
					if (controllerBarTimer != null)
						controllerBarTimerDelay(2000);
					else
						appearControllerBar(true);
					forwardButton.performClick();
				}
			});
	        mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
			mMediaSession.setActive(true);
			PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder()
					.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY 
							| PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_PREVIOUS 
							| PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_FAST_FORWARD)	// 指明支持的按键信息
					.setState(PlaybackState.STATE_PLAYING, 0, 0f);
			PlaybackState playbackState = playbackStateBuilder.build();
			mMediaSession.setPlaybackState(playbackState);
		}
	}
	/**
	 * Publishes title, artist, art, duration and track number, then a state whose position and
	 * speed are stamped with elapsedRealtime, so controllers can advance the position themselves
	 * at that speed. The stall check sends STATE_PLAYING with speed 0 to show a stopped timeline.
	 */
	private void sendMediaInfo(int playbackState,String title,String artist,Bitmap album,long duration,long position, long number, float speed){
		if (mMediaSession!=null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            MediaMetadata mediaMetadata = new MediaMetadata.Builder()
                    .putString(MediaMetadata.METADATA_KEY_TITLE, title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, artist)
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, album)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, duration)
                    .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, number)
                    .build();
            mMediaSession.setMetadata(mediaMetadata);

			PlaybackState.Builder playbackStateBuilder = new PlaybackState.Builder()
					.setActions(PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY 
							| PlaybackState.ACTION_REWIND | PlaybackState.ACTION_SKIP_TO_PREVIOUS 
							| PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_FAST_FORWARD)	// 指明支持的按键信息
					.setState(playbackState, position, speed, SystemClock.elapsedRealtime());
			mMediaSession.setPlaybackState(playbackStateBuilder.build());
		}
	}
	/**
	 * Maps keys from the activity and the popup view onto controls; true consumes the key and
	 * false leaves it to the system. The popup's key listener also receives key-up events, so most
	 * cases return early on ACTION_UP to act once per press.
	 */
	private boolean proceedKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back, 0, S, stop and keypad 0 leave the player at once.
		case KeyEvent.KEYCODE_BACK:                   // 4
		case KeyEvent.KEYCODE_0:                      // 7
		case KeyEvent.KEYCODE_S:                      // 47
		case KeyEvent.KEYCODE_MEDIA_STOP:             // 86
		case KeyEvent.KEYCODE_NUMPAD_0:               // 144
			exitPlayback();
			return true;
		case KeyEvent.KEYCODE_8:                      // 15
		case KeyEvent.KEYCODE_G:                      // 35
		case KeyEvent.KEYCODE_F8:                     // 138
			if (singleRepeatButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				singleRepeatButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_9:                      // 16
		case KeyEvent.KEYCODE_D:                      // 32
		case KeyEvent.KEYCODE_NUMPAD_9:               // 153
		case KeyEvent.KEYCODE_INFO:                   // 165
			if (dspOffButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				dspOffButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_6:                      // 13
		case KeyEvent.KEYCODE_DPAD_RIGHT:             // 22
		case KeyEvent.KEYCODE_F:                      // 34
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:     // 90
		case KeyEvent.KEYCODE_NUMPAD_6:               // 150
			if (forwardButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				forwardButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_4:                      // 11
		case KeyEvent.KEYCODE_DPAD_LEFT:              // 21
		case KeyEvent.KEYCODE_B:                      // 30
		case KeyEvent.KEYCODE_R:                      // 46
		case KeyEvent.KEYCODE_MEDIA_REWIND:           // 89
		case KeyEvent.KEYCODE_NUMPAD_4:               // 148
			if (rewindButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				rewindButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:         // 88
			// From API 21 on the media session handles this key
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return false;
			// falls through
		case KeyEvent.KEYCODE_1:                      // 8
		case KeyEvent.KEYCODE_DPAD_UP:                // 19
		case KeyEvent.KEYCODE_L:                      // 40
		case KeyEvent.KEYCODE_PAGE_UP:                // 92
		case KeyEvent.KEYCODE_NUMPAD_1:               // 145
		case KeyEvent.KEYCODE_CHANNEL_UP:             // 166
			if(event.getAction()==KeyEvent.ACTION_UP) return true;
			moveToPrevious();
			return true;
		case KeyEvent.KEYCODE_MEDIA_NEXT:             // 87
			// From API 21 on the media session handles this key
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return false;
			// falls through
		case KeyEvent.KEYCODE_3:                      // 10
		case KeyEvent.KEYCODE_DPAD_DOWN:              // 20
		case KeyEvent.KEYCODE_N:                      // 42
		case KeyEvent.KEYCODE_PAGE_DOWN:              // 93
		case KeyEvent.KEYCODE_NUMPAD_3:               // 147
		case KeyEvent.KEYCODE_CHANNEL_DOWN:           // 167
			if(event.getAction()==KeyEvent.ACTION_UP) return true;
			moveToNext();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY:             // 126
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return false;
			if (actVideoView != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				if (controllerBarTimer != null)
					controllerBarTimerDelay(2000);
				else
					appearControllerBar(true);	// 如果控制条没有显示，则让其显示，然后定时延迟
		        sendMediaInfo(PlaybackState.STATE_PLAYING, songName, 
		        		artistName + "（" + getText(R.string.app_name) + "）",
		        		album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
				playerPlay(true);
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:            // 127
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) return false;
			if (actVideoView != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				if (controllerBarTimer != null)
				    controllerBarTimerDelay(2000);
				else
					appearControllerBar(true);
			    playerPlay(false);
			}
			return true;
		case KeyEvent.KEYCODE_2:                      // 9
		case KeyEvent.KEYCODE_5:                      // 12
		case KeyEvent.KEYCODE_DPAD_CENTER:            // 23
		case KeyEvent.KEYCODE_P:                      // 44
		case KeyEvent.KEYCODE_ENTER:                  // 66
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:       // 85
		case KeyEvent.KEYCODE_F5:                     // 135
		case KeyEvent.KEYCODE_NUMPAD_2:               // 146
		case KeyEvent.KEYCODE_NUMPAD_5:               // 149
			if (playButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				playButton.performClick();
			}
			return true;
		// Volume keys change the music stream directly and show the system volume panel.
		case KeyEvent.KEYCODE_VOLUME_UP:              // 24
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:            // 25
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_F11:                    // 141
		case KeyEvent.KEYCODE_PROG_YELLOW:            // 185
			if (favorHeartButton != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) return true;
				// Yellow cycles 1, 2, 3, then 0: a level outside 1 to 3 becomes 0, 3 becomes 9,
				// and the click below adds one with 10 wrapping to 0. From 0 the next press gives
				// 1.
				if (favorHeart >= 1 && favorHeart <= 3) {
					if (favorHeart == 3) {
						favorHeart = 9;
					}
				} else {
					favorHeart = 0;
				}
				favorHeartButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_F9:                     // 139
		case KeyEvent.KEYCODE_PROG_RED:               // 183
			if (favorHeartButton != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) return true;
				// Red cycles 7, 8, 9, 0: a level outside 7 to 9 becomes 6 before the click adds
				// one, and 9 wraps through 10 to 0.
				if (!(favorHeart >= 7 && favorHeart <= 9)) {
					favorHeart = 6;
				}
				favorHeartButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_EXPLORER:               // 64
		case KeyEvent.KEYCODE_F10:                    // 140
		case KeyEvent.KEYCODE_PROG_GREEN:             // 184
			if (favorHeartButton != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) return true;
				// Green cycles 4, 5, 6, 0 the same way: a level outside 4 to 6 becomes 3, and 6
				// becomes 9 so the click wraps to 0.
				if (favorHeart >= 4 && favorHeart <= 6) {
					if (favorHeart == 6) {
						favorHeart = 9;
					}
				} else {
					favorHeart = 3;
				}
				favorHeartButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_M:                      // 41
		case KeyEvent.KEYCODE_MENU:                   // 82
		case KeyEvent.KEYCODE_TV_CONTENTS_MENU:       // 256
			if (controllerBarTimer != null)
				controllerBarTimerDelay(2000);
			else
				appearControllerBar(true);	// 如果控制条没有显示，则让其显示，然后定时延迟
			return true;
		case KeyEvent.KEYCODE_F12:                    // 142
		case KeyEvent.KEYCODE_PROG_BLUE:              // 186
			// Blue imitates holding the A-B button: key down sends a touch-down after 30 ms and
			// key up sends a touch-up; repeated downs are ignored once aPntMoving is set.
			if (abPracticeButton != null) {
				// Simulate a touch on the A-B practice button: press on key down, release on key up
				if (event.getAction() == KeyEvent.ACTION_DOWN && aPntMoving == false) {
					if (controllerBarTimer != null)
						controllerBarTimerDelay(2000);
					else
						appearControllerBar(true);
					new Timer().schedule(new TimerTask(){
						@Override
						public void run() {
							ACTPlayerActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
    								abPracticeButton.dispatchTouchEvent(
    										MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+10, 
    												MotionEvent.ACTION_DOWN, 10, 10, 0));
								}
							});
						}}, 30
					);
				}
				if (event.getAction() == KeyEvent.ACTION_UP && aPntMoving == true) {
			    	abPracticeButton.dispatchTouchEvent(
			    			MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+10, 
			    					MotionEvent.ACTION_UP, 10, 10, 0));
				}
			}
			return true;
		default: break;
		}
		// Keys not listed are not consumed.
		return false;
	}
	private class ProgressUpdateInfo{
		public String mMsg;
		public ProgressUpdateInfo(String msg) {
			mMsg = msg;
		}
	}
	public void updateProgress(String msg) {
    }
    /**
     * 0x00 << 24 is 0, so this returns b & 0xff: byte -85 gives 171.
     */
    public static int byteToUnsignedInt(byte b) {
        return 0x00 << 24 | b & 0xff;
    }
    /**
     * Fetches and decodes an image over the network on the calling thread; a null URL, any
     * exception or undecodable data gives null. onCreate calls it from a background thread.
     */
    public static Bitmap GetURLBitmap(URL url){        //根据网址得到Bitmap   
        URLConnection conn = null;  
        InputStream in = null;  
        Bitmap bitm = null;  
          
        if(url==null){//对传递的网址进行判断   
            return null;  
        }
        try {  
            conn = url.openConnection();    //连接网址   
            conn.connect();
            in = conn.getInputStream();     //得到返回的数据   
            bitm = BitmapFactory.decodeStream(in);  //将数据以字节类型加载到Bitmap中   
            in.close();  
        } catch (Exception e) {  
            return null;  
        }  
            return bitm;  
    }
    /**
     * With override, an existing toast gets the new text and is shown again, so rapid messages
     * replace each other; otherwise a new short toast replaces the field.
     */
    private void showToast(String msg, boolean override) {
    	if (override && toast != null)
			toast.setText(msg);
    	else
			toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
    }
	/**
	 * Physical screen size in pixels on the x or y axis: getRawWidth or getRawHeight from ICS up
	 * to before Jelly Bean MR1, getRealSize from then on, both by reflection; on failure or older
	 * versions it returns the dm size.
	 */
	private int getRealScreenSize(boolean bAxisX) {
		
		int realHeightPixels = (bAxisX) ? dm.widthPixels : dm.heightPixels;
    	if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
            	String methodName = (bAxisX) ? "getRawWidth" : "getRawHeight";
                realHeightPixels = (Integer) Display.class.getMethod(methodName).invoke(getWindowManager().getDefaultDisplay());

            } catch (Exception ignored) {
            }
    	}
    	else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                Display.class.getMethod("getRealSize", Point.class).invoke(getWindowManager().getDefaultDisplay(), realSize);
                realHeightPixels = (bAxisX) ? realSize.x : realSize.y;
            } catch (Exception ignored) {
            }
    	}
    	logMsg("realHeightPixels: "+Integer.toString(realHeightPixels));
    	return realHeightPixels;
	}
	
	/**
	 * Reads up to 32 bytes and, if more than 24 arrive, takes bytes 16 to 23 as ISO-8859-1 text,
	 * one char per byte. Bytes 22 and 23 always set recStartTimeLine, but the text minus its '$'
	 * is returned only when it starts with '$', otherwise "".
	 */
	private String retrieveHeaderOfRecordFile(File recordFile) {
		FileInputStream fis = null;
		byte[] buffer;
		String fileHeader = "";
		String readout;
		try {
			fis = new FileInputStream(recordFile);		
			buffer = new byte[32]; 			
			if (fis.read(buffer) > 24) {
				readout = new String(buffer, StandardCharsets.ISO_8859_1);
				readout = readout.substring(16,24);
				// Example: bytes 17 and 171 give 4523, logged as "0:45" since 4523 / 100 / 60 is 0
				// and 4523 / 100 % 60 is 45.
				recStartTimeLine = 256 * byteToUnsignedInt(buffer[22]) 
								+ byteToUnsignedInt(buffer[23]);
				logMsg("      (Retrieve Header of Record file: " + readout 
						+ " , Start Time: "
						+ Integer.toString(recStartTimeLine)
						+ " " + recStartTimeLine/100/60
						+ ":" + recStartTimeLine/100%60
						+ ")");
				if(readout.startsWith("$")) fileHeader = readout.substring(1);
			}
			fis.close();
		} catch (IOException e) {
			logMsg("      (Exception during Retrieve Header of Record file!)");
			e.printStackTrace();
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e1) {
				}
			}
		}
		return fileHeader;
	}
	
	private void logMsg(String msg){
	}
}
