/*
 * Reads its settings from the launch intent's extras, resets the shared static state in onCreate,
 * then hands the intent data to playYoutubeVideo, whose asynchronous extractor callback picks one
 * stream URL and starts the VideoView. The VideoView's prepared, completion and error listeners,
 * together with one repeating UI-thread timer from playbackSeekBarTimerThread, drive the seek bar,
 * the A-B practice loop, the alignment of recording playback with the video, and a stall watchdog
 * that retries extraction or gives up. The controller bar is a PopupWindow built lazily by
 * initPopuptWindow, and recordOnOff and playrecOnOff touch its buttons, so onCreate defers them by
 * 500 ms until the bar exists. Exits go through exitOnWellPlayback or exitOnErrorAlert, which
 * write a result bundle into the launch intent and finish, or start YouTubePlayerActivity, whose
 * answer comes back through onActivityResult. Media keys and MediaSession callbacks reuse the same
 * methods as the on-screen buttons.
 */
package com.ElsaBex;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.VideoView;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.SparseArray;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.ElsaBex.model.YTMedia;
import com.ElsaBex.model.YTSubtitles;
import com.ElsaBex.model.YoutubeMeta;
import java.util.HashMap;
import java.util.List;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.LinearLayout;
import android.graphics.Color;
import android.media.session.PlaybackState;
import android.view.KeyEvent;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.animation.TranslateAnimation;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.media.MediaMetadata;
import android.os.SystemClock;
import android.view.Display;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.lang.reflect.Method;
import java.net.URLConnection;
import android.os.storage.StorageManager;
import java.lang.reflect.InvocationTargetException;

/**
 * Full-screen player for a video URI given as intent data. State lives in static fields shared by
 * all instances and is reset in onCreate.
 *
 * Plays a YouTube link in a VideoView and picks a muxed stream by height and connection type.
 * Playback can run alongside a MediaRecorder recording and a MediaPlayer replay of that recording.
 *
 * Plays a video and records the microphone over it, then plays the recording back with the video
 * kept in step. Its state is held in static fields, so it is shared by every instance of the
 * activity in the process.
 */
@SuppressWarnings("deprecation")
public class URLPlayerActivity extends Activity implements View.OnClickListener {
    /**
     * Cleared in onCreate and set again in onDestroy; being public and static, it can be read
     * without an instance.
     */
    public static boolean alreadyDestroy = true;
    // VideoView
    private static VideoView actVideoView;
    /**
     * Taken from the extras; when exitOnErrorAlert starts YouTubePlayerActivity it passes false
     * under the same key.
     */
    private static boolean testAPIafterACT;

    /**
     * Together with abilityYouTubeService, decides whether exitOnErrorAlert starts
     * YouTubePlayerActivity or finishes with RESULT_CANCELED.
     */
    private static boolean tryAPIifACTfail = true;
    /**
     * songId goes back in the result bundles, and its first five bytes are written into the
     * recording header, so the header writer needs a trimmed songId of at least five bytes.
     * calledFrom equal to "API" marks a run started from the other player; it changes the
     * failedOnACTorAPI text and keeps exitOnErrorAlert from starting another player.
     */
    private static String songId = "", calledFrom = "";

    /**
     * recordOn is the requested recording mode; isRecording turns true only once
     * mediaRecorder.start() has run, which can wait until the video is prepared; playingRecOn is
     * true while recording playback mode is on.
     */
    private static boolean recordOn = false, isRecording = false, playingRecOn = false;
    /**
     * sdCardPath is the storage base chosen in onCreate, toPath the recording folder under it, and
     * recFileName the sanitized artist-song name; recordFile, recMp and the header rewrite all
     * build their paths from toPath plus recFileName.
     */
    private static String sdCardPath, toPath, recFileName = "";
    private static File recordFile;
    // 錄音回放
    private static MediaPlayer recMp;
    /**
     * Set by onPause when it stopped recording playback, so onResume can start it again; it also
     * goes into the saved instance state.
     */
    private static boolean playingRecOnActivityPause = false;
    // 調整錄音樂跟伴唱同步用
    private static int recordStartPointDeviation = 0;

    private static AudioManager mAudioManager;
    private static NotificationManager notificationManager;
    private static String songName = "", artistName = "";
    /**
     * Rating from 0 to 9 shown by the heart button; onClick steps it by one and wraps 9 to 0. It
     * starts at -1, which refreshFavorHeart ignores, and exitOnWellPlayback reports -1 when it
     * still equals orgFavorHeart.
     */
    private static int favorHeart = -1;
    /**
     * lowStream below 1 on a connection that is neither Ethernet nor Wi-Fi with an address makes
     * the stream picker try low heights first. showAlert is only read from the extras here.
     */
    private static int showAlert, lowStream = 2;
    // displayOn: Display off button
    private static boolean showCfmPlayQuality = true, displayOn = true;
    /**
     * appearPlayrecButton is true once a recording file exists, and initPopuptWindow shows the
     * playback controls only then. playCompleted goes into the result bundle; exitPlayback clears
     * it before leaving.
     */
    private static boolean appearPlayrecButton = false, playCompleted = true;
    /**
     * Last play or pause request made through playerPlay; onPrepared and onResume use it to decide
     * whether a freshly loaded or resumed video plays or stays paused.
     */
    private static boolean playORpause = true;
    /**
     * Video position in ms saved by onPause; -1 means none. After extraction a value above 0 is
     * the seek target instead of seekToSec.
     */
    private static int stopPosition = -1;

    /**
     * Number of watchdog ticks without the shown time changing before playback is abandoned; -1
     * turns the check off. onCreate sets 60, which with the 1000 ms tick period used here is about
     * a minute.
     */
    private static int serviceDisconnectTimeoutPeriod = -1;
    /**
     * Window attributes fetched once in onCreate; displayOnOff changes screenBrightness on this
     * object and writes it back with setAttributes.
     */
    private static WindowManager.LayoutParams lp;
    /**
     * Filled in onCreate and again on each configuration change; the corner-tap test, the slide
     * animations and the narrow-screen layout check read its pixel sizes.
     */
    private static DisplayMetrics dm = new DisplayMetrics();
    /**
     * Cover art sent with every MediaSession update. It starts as a bundled drawable and the
     * thumbnail thread replaces it, with null when GetURLBitmap fails to fetch or decode.
     */
    private static Bitmap album;
    /**
     * Full-size black view added on top of the player in setupView and left GONE there; its touch
     * listener turns a double tap into a display-button click.
     */
    private static RelativeLayout blackRelLayout;
    /**
     * Time of the cover's last ACTION_UP, compared with the next one for the 1000 ms double-tap
     * test.
     */
    private static long lastBlackRelLayoutClickDownMS = 0L;

    /**
     * Starts as MainActivity's session and is read again in onCreate; setMediaSessionAndCallBack
     * creates one on API 21 and later if it is still null.
     */
    private static MediaSession mMediaSession = MainActivity.mMediaSession;
    /**
     * Non-null while a hide of the controller bar is pending. Touch and key handlers use it as a
     * test: non-null means the bar is up, so they push the hide back; null means they show the
     * bar.
     */
    protected Timer controllerBarTimer;
    /**
     * Root view of the layout; the popup is shown at its top-left corner and only while the root
     * is on screen.
     */
    private MyCustomRelativeLayout relativeLayoutPlayerBase;
    /**
     * Controller bar; stays null until initPopuptWindow runs, which happens on first prepare, on
     * the first appearControllerBar(true) or in the 500 ms task of onCreate.
     */
    private PopupWindow mPopupWindow;
    private ImageButton dspOffButton;
    /**
     * Stays null below API 16 and on Android 4.1 or 4.1.1, and onDestroy clears it.
     */
    private SystemUiHider mSystemUiHider;
    /**
     * "mm:ss" text for the recording's position and length, filled by getRecTimesText and set to
     * "00:00" when the length cannot be read.
     */
    String recCurrentTimeLine = "";
    String recTotalTimeLength = "";
    /**
     * System brightness read in onCreate and again whenever the display is switched off;
     * displayOnOff uses it to restore brightness. It stays 0 when the setting cannot be read.
     */
    private int systemBacklightValue;
    /**
     * Reference time and counter for a hidden gesture on the video: corner taps within 3 s of the
     * reference time are counted.
     */
    private static long lastPlayerClickDownMS = 0;
    private static long lastToCurrentPlayerClickTimes = 0;
    View.OnTouchListener  actVideoViewTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    long currentPlayerTimeMillis = System.currentTimeMillis();
                    // The corner is the top-left fifth of each screen dimension. A tap outside it,
                    // or more than 3000 ms after the reference, restarts the count. The reference
                    // only moves on a restart, so ten corner taps inside 3 s of the first reach
                    // the toast: tap 1 sets the reference, taps 2 to 9 raise the counter from 0 to
                    // 8, and tap 10 shows the network type and chosen height, then resets the
                    // counter.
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
                // A touch down shows the controller bar, or keeps it up another second if a hide
                // is already pending.
                case MotionEvent.ACTION_DOWN:
                    if(controllerBarTimer != null) controllerBarTimerDelay(1000);
                    else appearControllerBar(true);
                    break;
            }
            // Returning false leaves the event unconsumed, so the VideoView's own touch handling
            // still runs.
            return false;
        }
    };

    /**
     * Resets the static fields first, then reads the extras, builds the views, prepares the
     * recording folder and registers the media session, and only then starts extraction, the
     * watchdog timer and the deferred popup setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView; the platform throws once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_url_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // rotationMode 1 forces portrait and 2 sensor landscape; other values keep the default.
        // Devices at API 8 or lower get fixed landscape.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (MainActivity.rotationMode == 1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (MainActivity.rotationMode == 2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // The extraction callbacks reach the Wi-Fi service through MainActivity.mainContext, so it
        // is filled here when this activity starts without it.
        if (MainActivity.mainContext == null) MainActivity.mainContext = getApplicationContext();
        mywindow = getWindow();
        lp = mywindow.getAttributes();
        try {
            systemBacklightValue = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
        }

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        logMsg("===== URL Player Create =====");
        // The fields are static and outlive an instance, so a new player would otherwise inherit
        // the last one's position, modes and video view. Extras read next overwrite several of
        // these.
        alreadyDestroy = false;
        serviceDisconnectTimeoutPeriod = 60;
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

        // Extras are read only when the saved state has no "selectedMenu" string, which covers a
        // first launch where the saved state is null.
        String selectedMenu = (savedInstanceState == null) ? null : savedInstanceState
                .getString("selectedMenu");

        mIntent = getIntent();
        if (selectedMenu == null) {
            bundle = mIntent.getExtras();
            if (bundle != null) {
                // Bundle getters return false, 0 or null for a missing key, so an absent extra
                // overwrites the field default: lowStream 2 becomes 0, tryAPIifACTfail true
                // becomes false and favorHeart -1 becomes 0. An absent artist name is empty and an
                // absent displayOn keeps the display on.
                try {
                    backgroundPlay = bundle.getBoolean("backgroundPlay");
                    showAlert = bundle.getInt("showAlert");
                    showCfmPlayQuality = bundle.getBoolean("showCfmPlayQuality");
                    seekToSec = bundle.getInt("seekToSec");
                    closeSec = bundle.getInt("closeSec");
                    lowStream = bundle.getInt("lowStream");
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

        // A fresh bundle replaces the extras bundle and is merged into the launch intent, which
        // later serves as the result intent; the exit methods add their keys to this bundle and
        // merge it again before setResult.
        bundle = new Bundle();
        bundle.putBoolean("playCompleted", false);
        mIntent.putExtras(bundle);

        // Null data ends the activity below. The text after the last '=' of this URI serves as the
        // video id for the thumbnail and for the fallback player.
        lVideoIdUri = getIntent().getData();

        // 產生畫面的 View
        setupView();

        // On Android 4.1 and 4.1.1 and below API 16 no SystemUiHider is made, so mSystemUiHider
        // stays null and system UI changes do not raise the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (android.os.Build.VERSION.RELEASE.equals("4.1.1") ||
                    android.os.Build.VERSION.RELEASE.equals("4.1")) {

            } else {
                // SystemUiHider 的隱藏旗標
                final int kitKatFullScreenView = 6;

                mSystemUiHider = SystemUiHider.getInstance(this, relativeLayoutPlayerBase, kitKatFullScreenView);
                mSystemUiHider.setup();
                mSystemUiHider
                        .setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
                            @Override
                            public void onVisibilityChange(boolean visible) {
                                // While the player is not leaving for MainActivity, the system
                                // bars appearing bring up the controller bar; on API 18 and later
                                // the current orientation is then locked until mHideRunnable
                                // restores the requested one.
                                if (visible && !returnMainActivity) {
                                    appearControllerBar(true);
                                    // 顯示後鎖定目前的螢幕方向
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
                                    }
                                }
                            }
                        });
            }
        }

        // The app's external files dir is used only when storage is mounted and the write
        // permission is granted. Otherwise internal files are used, giving
        // "<base>/ElsaBex/Rec/".
        if (Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                sdCardPath = getExternalFilesDir("").getAbsolutePath();
            else sdCardPath = getApplicationContext().getFilesDir().getAbsolutePath();
        } else {    // 抓不到 SDCard 改抓內建
            sdCardPath = getApplicationContext().getFilesDir().getAbsolutePath();
        }
        toPath = sdCardPath + "/ElsaBex/Rec/";
        File dir = new File(toPath);
        // mkdirs also creates any missing parent folders.
        if (!dir.exists()) dir.mkdirs();    // 路徑不存在就建立一個

        // 以歌手與歌名組成要找的音檔檔名
        recFileName = artistName + ((!"".equals(artistName.trim())) ? "-" : "")
                + songName + ".amr";

        // 檔名中有不相容字元就改掉；"\，/，:，*，?，"，<，>，|"
        recFileName = recFileName.replace("\\", ",").replace("/", ",").replace(":", "_");
        // Example: artist "A/B" and song "C:D?" give "A/B-C:D?.amr", which the line above turns
        // into "A,B-C_D?.amr" and this line into "A,B-C_D.amr". An empty or blank artist adds no
        // dash.
        recFileName = recFileName.replace("*", "_").replace("?", "").replace("<", "(");
        recFileName = recFileName.replace(">", ")").replace("|", "_").replace("\"", "'");

        // Check Rec File is that or not.
        recordFile = new File(toPath + recFileName);
        // A recording for this song from an earlier run enables the playback controls; its
        // MediaPlayer is prepared only to fill the time texts and is released just after.
        if (recordFile.exists()) {
            // Enable playing recording
            appearPlayrecButton = true;
            try {
                recMp = new MediaPlayer();
                recMp.setDataSource(toPath + recFileName);
                recMp.prepare();
                getRecTimesText();
            } catch (Exception e) {
                recCurrentTimeLine = "00:00";
                recTotalTimeLength = "00:00";
                logMsg("Get recMp Length is failed on Exception !");
                e.printStackTrace();
            }
        } else appearPlayrecButton = false;
        if (recMp != null) { // 取完長度就先關閉
            recMp.release();
            recMp = null;
        }

        // 設定 MediaSession 及其 Callback
        setMediaSessionAndCallBack();

        // 設定 黑色圖罩有 Touch 事件來決定螢幕是否進入 關閉顯示螢幕模式
        blackRelLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {

                    case MotionEvent.ACTION_DOWN:
                        if (controllerBarTimer != null) controllerBarTimerDelay(1000);
                        else appearControllerBar(true);
                        break;

                    case MotionEvent.ACTION_UP:
                        long currentTimeMillis = System.currentTimeMillis();
                        // Two ACTION_UPs less than 1000 ms apart click the display button. The
                        // time is stored on every up, so a third quick tap clicks it again.
                        if (currentTimeMillis - lastBlackRelLayoutClickDownMS < 1000) {
                            dspOffButton.performClick();    // 1秒內第2次點選就模擬一次 DisplayOFF 的按鈕點選
                        }
                        lastBlackRelLayoutClickDownMS = currentTimeMillis;
                        break;
                }
                return true;
            }
        });

        // 設定螢幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // finish() does not end onCreate; the code below still runs, and only the calls that need
        // lVideoIdUri check it for null.
        if (lVideoIdUri == null) {
            logMsg("Lack of Video ID !");
            finish();
        } else {
            album = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.elsabex360);

            // 在背景執行緒下載影片縮圖作為封面
            new Thread(new Runnable() {
                public void run() {
                    URL url = null;
                    try {
                        url = new URL("http://img.youtube.com/vi/" +
                                lVideoIdUri.toString().substring(
                                        lVideoIdUri.toString().lastIndexOf("=") + 1) +
                                "/0.jpg");
                        album = GetURLBitmap(url);
                    } catch (MalformedURLException e) {
                    } catch (Exception e) {
                        album = BitmapFactory.decodeResource(getResources(), R.drawable.elsabex360);
                    }
                }
            }).start();

            // The touch listener is attached only when there is a video to play.
            actVideoView.setOnTouchListener(actVideoViewTouchListener);
        }

        // The counters start at zero before the first attempt, and the watchdog timer starts at
        // once, so a video that never loads is retried or abandoned even before the VideoView
        // reports anything.
        serviceDisconnectTimer = 0;
        failedRetry = 0;
        playbackSeekBarTimerThread(500, 1000);
        if (lVideoIdUri != null) {
            playYoutubeVideo(lVideoIdUri.toString());
        }

        // 關閉/開啟4吋以上平板螢幕 displayOn 值正確才能使用
        if (!displayOn) {
            displayOnOff(false, false);
        }

        // recordOnOff and playrecOnOff touch buttons that exist only after initPopuptWindow, so
        // the modes requested by the extras start from this 500 ms task, which builds the popup
        // first. A requested recording wins over a requested playback.
        final Timer popupWindowsTimer = new Timer();
        popupWindowsTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The timer and its thread end after this one run.
                        popupWindowsTimer.cancel();
                        if (recordOn) {    // 錄音中
                            initPopuptWindow();
                            recordOnOff(recordOn);
                        } else if (playingRecOn) {   // 播放錄音中
                            initPopuptWindow();
                            playrecOnOff(playingRecOn);
                        }
                    }
                });
            }
        }, 500);

        // 初始化廣告
        initAdsNet();
    }

	/**
	 * Both are set by initPopuptWindow; recordOnOff disables them while a finished recording is
	 * rewritten and enables them after.
	 */
	private ImageButton playrecButton;
	private ImageButton recordButton;

	/**
	 * Video position at recording start in hundredths of a second (position / 10). Written into
	 * the header as two bytes, high first, and read back by retrieveHeaderOfRecordFile; 123450 ms
	 * gives 12345, stored as 0x30 and 0x39. Only 16 bits fit, so starts at or after 655360 ms
	 * wrap.
	 */
	private static int recStartTimeLine = 0;
	/**
	 * Where the recording starts on the video's time line, in ms: recStartTimeLine * 10 when
	 * playrecOnOff finds a header, else 0. recMp's position plus this plus
	 * recordStartPointDeviation gives the matching video position.
	 */
	private static int recordStartPoint = 0;
	/**
	 * recMp position in ms when recording playback last stopped or started.
	 */
	private static int pausePositionOfRecMp = 0;

	private static Uri lVideoIdUri = null;
	/**
	 * Filled by the first extractor's callback, keyed by the height as a decimal string such as
	 * "720"; a later file of the same height replaces an earlier one.
	 */
	private static HashMap<String, YtFile> videoURLs;
	private static YtFile streamYT;
	/**
	 * Chosen height in pixels; reset to 0 before each pick and left at 0 when nothing fits.
	 */
	private static int qualityYT;
	/**
	 * 0 on the first attempt. Any other value takes 240 out of the low order and 720, 480 and 1080
	 * out of both orders, so a retry tries 360 then 144 in the low order, and 360, 240, 144 in the
	 * high order. The error listener retries only while it is still 0; the watchdog raises it up
	 * to 5.
	 */
	private static int failedRetry = 0;

	private static boolean singleRepeatPlay = false;
	private static boolean syncPlayRecordFile = false;
	/**
	 * Start position in seconds from the extras, used when no stopPosition is saved.
	 */
	private static int seekToSec = 0;
	/**
	 * Watchdog ticks since the shown time last changed; reset by a change, by onPrepared and while
	 * recording playback runs.
	 */
	private static int serviceDisconnectTimer = 0;
	/**
	 * Chosen height as text, shown in toasts; public and static, so it keeps the last pick across
	 * instances.
	 */
	public static String youTubeFmtQuality = "144";
	/**
	 * Recomputed before each stream pick; true for an active Ethernet network or for Wi-Fi that is
	 * enabled and has a non-zero IP address.
	 */
	private static boolean wifiConnect = false;

	/**
	 * Spinner centered over the player while the video loads; onPrepared hides it.
	 */
	protected ProgressBar mProgressBar;
	// SeekBar
	private SeekBar playbackSeekBar;
	private TextView timeLengthTextView;
	String totalTimeLength = "";
	/**
	 * Created and prepared in recordOnOff and started there or by onPrepared; set to null after
	 * release so those checks know no recorder exists.
	 */
	private MediaRecorder mediaRecorder;

	/**
	 * Runs the first extractor on youtubeLink; its callback either plays a file it found or, when
	 * it found nothing, runs a second extractor and plays from that. Both paths stop any current
	 * playback, pick a URL by height, attach the listeners, start the close timer, seek and start.
	 * It is called again for each retry.
	 */
	private void playYoutubeVideo(final String youtubeLink) {
		new YouTubeExtractor(this) {
			@Override
			protected void onExtractionComplete(SparseArray<YtFile> ytFiles,
                                                VideoMeta videoMeta) {
				if (videoMeta != null) {
					logMsg("Retrieve videoId: " + videoMeta.getVideoId());
					logMsg("Retrieve videoTitle: " + videoMeta.getTitle());
				}

				// exitOnErrorAlert sets actVideoView to null, so a callback arriving after an exit
				// ends here instead of touching a missing view.
				if (actVideoView == null) {
					exitOnErrorAlert();
					return;
				}
				
				// A null result from the first extractor hands the same link to the second one;
				// its listener does the picking, and the return below keeps the first path from
				// running.
				if (ytFiles == null) {
					logMsg("Video Playback Error Previously via ACT, switch to NV");
			    	YoutubeStreamExtractor ytdExtractor = new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
						@Override
						public void onExtractionGoesWrong(ExtractorException e) {
							logMsg("NV Extractor goes wrong: " + e.getMessage());
							exitOnErrorAlert();
						}

						@Override
						public void onExtractionDone(List<YTMedia> adativeStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitles, YoutubeMeta metainfo) {
							// Both lists must be non-empty even though only the muxed list is used
							// below.
							if (adativeStream.isEmpty() || muxedStream.isEmpty()) {
								if (adativeStream.isEmpty()) {
									logMsg("NV adativeStream is Empty");
								}
								if (muxedStream.isEmpty()) {
									logMsg("NV muxedStream is Empty");
								}
								logMsg("Video not found! (ytFiles is null && NV Stream is Empty)");
								exitOnErrorAlert();
								return;
							}

							if (actVideoView != null) {
								if (actVideoView.isPlaying()) {
									actVideoView.stopPlayback();
								}
							}

							String url = "";
							String strQuality = "";
							logMsg("NV retrieved Streams as following:");
							HashMap<String, String>	videoUrls = new HashMap<>();
							// Only known itags are kept, mapped to a height. Two itags of the same
							// height, such as 18 and 43 for 360, leave whichever comes later in
							// the list.
							for (YTMedia vurl: muxedStream){
								// map itag to video height, unknown itags are skipped
								switch (vurl.getItag()){
									case 5: strQuality = "240"; break;
									case 17: strQuality = "144"; break;
									case 18: strQuality = "360"; break;
									case 22: strQuality = "720"; break;
									case 36: strQuality = "240"; break;
									case 43: strQuality = "360"; break;
									case 91: strQuality = "144"; break;
									case 92: strQuality = "240"; break;
									case 93: strQuality = "360"; break;
									case 94: strQuality = "480"; break;
									case 95: strQuality = "720"; break;
									case 96: strQuality = "1080"; break;
									default: strQuality = ""; break;
								}
								if (!"".equals(strQuality)){
									videoUrls.put(strQuality, vurl.getUrl());
									logMsg("  itag-" + vurl.getItag() + "[" + strQuality + "] " + videoUrls.get(strQuality));
								}
							}

							qualityYT = 0;
							WifiManager wifiMan = (WifiManager) MainActivity.mainContext.getSystemService(
									Context.WIFI_SERVICE);
							ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
							NetworkInfo netInfo = connManager.getActiveNetworkInfo();
							// Wi-Fi counts as connected when it is enabled with a non-zero IP
							// address, even if another network is the active one.
							wifiConnect = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) || (wifiMan.isWifiEnabled() && (wifiMan.getConnectionInfo() != null && wifiMan.getConnectionInfo().getIpAddress() != 0));
							// An empty map, or lowStream below 1 without Wi-Fi or Ethernet, takes
							// the low order 240, 360, 720, 144, 480, 1080; otherwise the high
							// order 720, 360, 240, 480, 1080, 144. With an empty map every lookup
							// fails and url stays null. Example: lowStream 0 on mobile data with
							// 360 and 720 present picks 360 on the first try, since 240 is absent.
							if ((videoUrls.size() <= 0) || (lowStream < 1 && !wifiConnect)) {
								// select low resolution
								url = videoUrls.get("240");
									if (url != null && failedRetry == 0) {
										qualityYT = 240;
									} else {
										url = videoUrls.get("360");
										if (url != null) {
											qualityYT = 360;
										} else {
											url = videoUrls.get("720");
											// 720 and 1080 also need API 18 and 480 needs API 16;
											// on an older device the search moves on to the next
											// height.
											if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
												qualityYT = 720;
											} else {
												url = videoUrls.get("144");
												if (url != null) {
													qualityYT = 144;
												} else {
													url = videoUrls.get("480");
													if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
														qualityYT = 480;
													} else {
														url = videoUrls.get("1080");
														if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
															qualityYT = 1080;
														}
													}
												}
											}
										}
									}
							} else {
								// select high resolution
								url = videoUrls.get("720");
								// Example: on API 18 with 360 and 720 present the first try picks
								// 720; a retry with failedRetry 1 skips 720 and picks 360.
								if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
									qualityYT = 720;
								} else {
									url = videoUrls.get("360");
									if (url != null) {
										qualityYT = 360;
									} else {
										url = videoUrls.get("240");
										if (url != null) {
											qualityYT = 240;
										} else {
											url = videoUrls.get("480");
											if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
												qualityYT = 480;
											} else {
												url = videoUrls.get("1080");
												if (url != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
													qualityYT = 1080;
												} else {
													url = videoUrls.get("144");
													if (url != null) {
														qualityYT = 144;
													}
												}
											}
										}
									}
								}
							}

							// An empty or missing URL ends in the error exit instead of playing.
							if (url != null && !"".equals(url)) {
								logMsg("Play(NV) " + Integer.toString(qualityYT) + "p Video, URL: " + url);
								youTubeFmtQuality = Integer.toString(qualityYT);
								Uri videoUri = Uri.parse(url);
								actVideoView.setVideoURI(videoUri);
								initVideoViewListener();
								setCloseTimer();
								if (showCfmPlayQuality) {
									Toast.makeText(getApplicationContext(),
											youTubeFmtQuality + " p",
											Toast.LENGTH_LONG).show();
								}
								actVideoView.requestFocus();
								// A stopPosition above 0 wins, so playback resumes from the
								// position onPause saved; otherwise seekToSec is turned into ms,
								// e.g. 75 into 75000.
								if (stopPosition > 0) {
									actVideoView.seekTo(stopPosition);
								} else {
									actVideoView.seekTo(seekToSec * 1000);
								}

								actVideoView.start();
								// RESULT_OK goes on the launch intent as soon as playback starts,
								// so a finish without a later setResult still reports success.
								setResult(RESULT_OK, mIntent);
								if (!displayOn) {
									displayOnOff(false, false);
								}
							} else {
								logMsg("All URLs are not acceptable URL");
								exitOnErrorAlert();
							}
						}
					});
					// Extraction goes on in the listener above; the return keeps the first
					// extractor's path below from running.
					ytdExtractor.useDefaultLogin().Extract(youtubeLink);
					return;
				}

				// Stopping the current stream first matters on a retry, when the view may still
				// play the previous URL.
				if (actVideoView != null) {
					if (actVideoView.isPlaying()) {
						actVideoView.stopPlayback();
					}
				}

				// The first pass keeps mp4 files that have both a height and an audio bitrate
				// above -1, that is files with picture and sound; a 720-high mp4 with audio goes
				// in under "720". The second pass below runs only if no such mp4 exists and
				// accepts any extension.
				videoURLs = new HashMap<>();
				for (int i = 0; i < ytFiles.size(); i++) {
					YtFile file = ytFiles.get(ytFiles.keyAt(i));
					if (file.getFormat().getHeight() > -1
							&& file.getFormat().getAudioBitrate() > -1) {
						if ("mp4".equals(file.getFormat().getExt())){
							videoURLs.put(Integer.toString(file.getFormat().getHeight()), file);
							logMsg("[" + file.getFormat().getExt() + "] " + file.getFormat().getHeight() + "p " + file.getFormat().getAudioBitrate() + "Kbps, URL: " + file.getUrl());
						}
					}
				}
				if (videoURLs.isEmpty()) {
					for (int i = 0; i < ytFiles.size(); i++) {
						YtFile file = ytFiles.get(ytFiles.keyAt(i));
						if (file.getFormat().getHeight() > -1
								&& file.getFormat().getAudioBitrate() > -1) {
							videoURLs.put(Integer.toString(file.getFormat().getHeight()), file);
							videoURLs.put(Integer.toString(file.getFormat().getHeight()), file);
							logMsg("[" + file.getFormat().getExt() + "] " + file.getFormat().getHeight() + "p " + file.getFormat().getAudioBitrate() + "Kbps, URL: " + file.getUrl());
						}
					}
				}

				qualityYT = 0;
				WifiManager wifiMan = (WifiManager) MainActivity.mainContext.getSystemService(
						Context.WIFI_SERVICE);
				ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo netInfo = connManager.getActiveNetworkInfo();
				wifiConnect = (netInfo != null && netInfo.getType() == ConnectivityManager.TYPE_ETHERNET) || (wifiMan.isWifiEnabled() && (wifiMan.getConnectionInfo() != null && wifiMan.getConnectionInfo().getIpAddress() != 0));
				// Unlike the second extractor's path, an empty map does not force the low order
				// here; either order then leaves streamYT null and ends in the error exit. The
				// orders and the retry limits match that path.
				if (lowStream < 1 && !wifiConnect) {
					// select low resolution
					streamYT = videoURLs.get("240");
					if (streamYT != null && failedRetry == 0) {
						qualityYT = 240;
					} else {
						streamYT = videoURLs.get("360");
						if (streamYT != null) {
							qualityYT = 360;
						} else {
                            streamYT = videoURLs
                                    .get("720");
							if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
								qualityYT = 720;
							} else {
                                streamYT = videoURLs
                                        .get("144");
								if (streamYT != null) {
									qualityYT = 144;
								} else {
                                    streamYT = videoURLs.get("480");
									if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
										qualityYT = 480;
									} else {
                                        streamYT = videoURLs.get("1080");
										if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
											qualityYT = 1080;
										}
									}
								}
							}
						}
					}
				} else {
                    // select high resolution
                    streamYT = videoURLs
                            .get("720");
					if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
						qualityYT = 720;
					} else {
                        streamYT = videoURLs
                                .get("360");
						if (streamYT != null) {
							qualityYT = 360;
						} else {
							streamYT = videoURLs.get("240");
							if (streamYT != null) {
								qualityYT = 240;
							} else {
								streamYT = videoURLs.get("480");
								if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
									qualityYT = 480;
								} else {
                                    streamYT = videoURLs.get("1080");
									if (streamYT != null && failedRetry == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
										qualityYT = 1080;
									} else {
										streamYT = videoURLs.get("144");
										if (streamYT != null) {
											qualityYT = 144;
										}
									}
								}
							}
						}
					}
				}

				if (streamYT != null) {
					logMsg("Play " + Integer.toString(qualityYT) + "p Video, URL: " + streamYT.getUrl());
					youTubeFmtQuality = Integer.toString(qualityYT);
					// Escaped slashes "\/" in the URL are turned into plain "/" before parsing.
					Uri videoUri = Uri.parse(streamYT.getUrl().replace("\\/","/"));
                    actVideoView.setVideoURI(videoUri);
					initVideoViewListener();
					setCloseTimer();
					if (showCfmPlayQuality) {
						Toast.makeText(getApplicationContext(),
								youTubeFmtQuality + " p",
								Toast.LENGTH_LONG).show();
					}
                    actVideoView.requestFocus();
					if (stopPosition > 0) {
                        actVideoView.seekTo(stopPosition);
					} else {
                        actVideoView.seekTo(seekToSec * 1000);
					}

                    actVideoView.start();
					setResult(RESULT_OK, mIntent);
					if (!displayOn) {
						displayOnOff(false, false);
					}
				} else {
					logMsg("All URLs are not both Video and Audio co-existed");
					exitOnErrorAlert();
				}
			}
		}.execute(youtubeLink);
	}

	/**
	 * Called each time a URL is set, so the three listeners belong to the current stream: prepare
	 * restores state, completion repeats or exits, error retries once or exits.
	 */
	private void initVideoViewListener() {
		actVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer vp) {
				if (actVideoView == null) {
					return;
				}

				mProgressBar.setVisibility(View.GONE);
				logMsg("actVideoView is onPrepared");
				// The controller bar is built on first prepare so that its seek bar and time texts
				// can be filled just below.
				if (mPopupWindow == null) {
					logMsg("Init PopupWindow of Controller Bar");
					initPopuptWindow();
				}

				serviceDisconnectTimer = 0;
				getTimesText();
				timeLengthTextView.setText(totalTimeLength);
				// The seek bar range is the duration in ms; recordOnOff and playrecOnOff treat a
				// maximum of 500 or less as a video that is not ready.
				playbackSeekBar.setMax(actVideoView.getDuration());
				playbackSeekBarTimerThread(500, 1000);
				if (playORpause) {
					logMsg("Loaded then Replay");
					playerPlay(true);
					// syncPlayRecordFile is a one-shot request to start recording playback once
					// the video is ready; it is cleared before playrecOnOff runs so a later
					// prepare does not start it again.
					if (URLPlayerActivity.syncPlayRecordFile) {
						URLPlayerActivity.syncPlayRecordFile = false;
						playrecOnOff(true);
					} else if (recordOn) {
						// recordOnOff leaves isRecording false when it prepared the recorder
						// before the video was ready; the recorder starts here instead, and a
						// failure disables both recording buttons.
						if (!isRecording && mediaRecorder != null && actVideoView.isPlaying()) {
							isRecording = true;
							try {
								mediaRecorder.start();
								recordSeekBarTimerThread(1000, 1000);
								showToast((String) getText(R.string.recordStart), true);
								// Example: a start at 83456 ms stores 8345, so the start is kept
								// in 10 ms steps.
								recStartTimeLine = actVideoView.getCurrentPosition()/10;
								logMsg("Record is started at " + (recStartTimeLine*10));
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
								recordButton.setImageResource(recordOn ? R.drawable.recon : R.drawable.recoff);
							}
						}
						// recMp resumes only after the video has passed the point matching where
						// recMp stopped. Example: a stop at 5000, start point 20000 and deviation
						// 300 need a video position above 25300 ms.
						if (actVideoView.getCurrentPosition()
								> (pausePositionOfRecMp + recordStartPoint + recordStartPointDeviation)) {
							if (recMp != null && !recMp.isLooping()) {
								recMp.start();
								logMsg("Resume recordMP Playback");
							}
						}
					}
				} else {
					logMsg("Loaded but Pause");
					playerPlay(false);
				}
			}
		});
		actVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer vp) {
				// With single repeat on, the end seeks to 0 and plays again, so the activity stays
				// open; otherwise the run ends as a normal completion.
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
		// The first error resets the player and runs extraction again with failedRetry 1, which
		// limits the heights tried; a later error exits. Returning true marks the error handled,
		// so the VideoView shows no error dialog of its own.
		actVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer vp, int what, int extra) {
				logMsg("Video Playback Error per Listener: " + what + "," + extra);
				vp.reset();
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
     * Each timer field is replaced on restart; the helper methods cancel the old Timer before
     * creating a new one, and onPause and onDestroy cancel them all.
     */
    protected Timer closeTimer;
    protected Timer playbackSeekBarTimer;
    protected Timer recordSeekBarTimer;
    protected Timer recPlaybackSeekBarTimer;

    private LinearLayout linearLayoutTubeController;

    // 檢視錄音回放SeekBar
    private SeekBar recPlaybackSeekBar;

    private LinearLayout linearLayoutControllerButtons;
    private ImageButton abPracticeButton;
    private TextView aPntTextView, bPntTextView;
    private ImageButton prevSongButton;
    private ImageButton rewindButton;
    private ImageButton playButton;
    private ImageButton forwardButton;
    // 最愛鈕鈕
    private ImageButton favorHeartButton;
    private ImageButton nextSongButton;
    private ImageButton lockButton;
    private ImageButton singleRepeatButton;
    private ImageButton backButton;
    private ImageButton syncPlayButton;

    /**
     * Locking hides the button row and disables the seek bars and sync button; the value comes in
     * with the extras and goes back in the result.
     */
    private static boolean lockPlaybackView = false;
    /**
     * With backgroundPlay set, onPause and onResume leave playback, timers and the alarm alone.
     */
    private static boolean backgroundPlay = false;
    /**
     * True after exitOnErrorAlert starts YouTubePlayerActivity; it blocks a second launch and
     * keeps onPause from scheduling the alarm.
     */
    private static boolean callIntoPlayer = false;
    /**
     * Set when an exit begins; onPause then schedules no alarm and the system-UI listener no
     * longer raises the bar.
     */
    private static boolean returnMainActivity = false;
    /**
     * Set when onRestoreInstanceState runs; onResume then leaves the start of recording playback
     * to onPrepared.
     */
    private static boolean reCreateAfterSystemDestroy = false;
    /**
     * Seconds after playback starts at which setCloseTimer ends the run as a normal completion; 0
     * or less disables it.
     */
    private static int closeSec = 0;
    // Replay a Songs (A-B Practice)
    private static int aPntPractice = -123;

    /**
     * Example: closeSec 90 schedules the close after 90000 ms. cancel() in the inner Runnable
     * resolves to the enclosing TimerTask's, as Runnable has no such method.
     */
    private void setCloseTimer() {
        if (closeSec > 0) {
            closeTimer = new Timer();
            closeTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {// UI Thread Process
                        public void run() {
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

    /**
     * Only these fields survive a recreation; they are read back in onRestoreInstanceState, which
     * runs after onCreate has reset them.
     */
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
        // Saved as true when recording playback is running or was stopped by onPause, so it
        // resumes after a recreation.
        savedInstanceState.putBoolean("playingRecOnActivityPause", playingRecOn || playingRecOnActivityPause);
        savedInstanceState.putInt("recordStartPointDeviation", recordStartPointDeviation);
    }

    /**
     * onRestoreInstanceState runs after onStart, so these values override the resets made in
     * onCreate. A missing key reads back as false or 0.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        logMsg("===== Restore Instance State =====");
        if (savedInstanceState != null) {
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

    /**
     * The system UI is hidden 100 ms after creation finishes.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        delayedHide(100);
    }

    /**
     * Clears notifications 0 and 1 and, outside background mode, cancels the alarm onPause set,
     * reapplies the media session and returns to the saved position and play state.
     */
    @Override
    // At the moment UI visible and user can interact with
    public void onResume() {
        super.onResume();
        callIntoPlayer = false;
        returnMainActivity = false;
        notificationManager.cancel(0);
        notificationManager.cancel(1);
        if (backgroundPlay) {
            logMsg("===== URL Player Resume (Keep Play) =====");
            mSystemUiHider.show();
            delayedHide(100);
        } else {
            logMsg("===== URL Player Resume =====");
            Intent intent = new Intent(this, AlarmProcedure.class);
            intent.putExtra("msg", "ALARM_TRIGGER");
            AlarmProcedure.cancelAlarmTimer(this, 1, intent);
            setMediaSessionAndCallBack();
            // A 1 ms timer posts the playing metadata onto the UI thread after onResume returns;
            // position and duration go out as 0.
            final Timer startTimer = new Timer();
            startTimer.schedule(new TimerTask() {
                public void run() {
                    startTimer.cancel();
                    runOnUiThread(new Runnable() {// UI Thread Process
                        public void run() {
                            sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                                    artistName + "（" + getText(R.string.app_name) + "）",
                                    album, 0, 0, 0, 0.0f);
                        }
                    });
                }
            }, 1);// 1 msec
            // The popup exists only after the first prepare or a deferred mode start, so this path
            // resumes a video that had loaded; a stopPosition of 0 is included.
            if (mPopupWindow != null && actVideoView != null && stopPosition >= 0) {
                actVideoView.seekTo(stopPosition);
                if (playORpause) {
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
            if (!displayOn) {
                displayOnOff(false, false);
            }
            delayedHide(100);
            // After a recreation the video is not prepared yet, so syncPlayRecordFile lets
            // onPrepared start recording playback; otherwise it starts here with its seek-bar
            // timer.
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

    /**
     * Outside background mode, stops recording, saves the position, pauses, cancels all timers,
     * dismisses the bar and stops recording playback, remembering it for onResume.
     */
    @Override
    public void onPause() {
        if (backgroundPlay) {
            logMsg("===== URL Player Pause (Keey Play) =====");
        } else {
            logMsg("===== URL Player Pause =====");
            // Switching recording off stops the recorder and schedules the header rewrite, so
            // leaving the screen ends a recording.
            if (recordOn) recordOnOff(false);// false:Stop
            if (actVideoView != null) {
                playbackSeekBarTimerThread(500, 1000);// 0.5 sec,1 sec
                // Saved before the pause so onResume can seek back to it.
                stopPosition = actVideoView.getCurrentPosition();
                actVideoView.pause();
                sendMediaInfo(PlaybackStateCompat.STATE_PAUSED, songName,
                        artistName + "（" + getText(R.string.app_name) + "）",
                        album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0.0f);
            }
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
            if (playingRecOn) {
                playrecOnOff(false);// false:Stop
                playingRecOnActivityPause = true;
            }
            // The alarm is set for 3000 ms after leaving unless the player is heading back to
            // MainActivity or into the fallback player; onResume cancels it with the same
            // arguments.
            if (!returnMainActivity && !callIntoPlayer) { // Schedule the AlarmProcedure trigger
                Intent intent = new Intent(this, AlarmProcedure.class);
                intent.putExtra("msg", "ALARM_TRIGGER");
                AlarmProcedure.setAlarmTimer(this, 1, System.currentTimeMillis() + 3000, intent); // +3.0 sec
            }
        }
        super.onPause();
    }

    /**
     * Cancels every timer and drops the popup and SystemUiHider; the static fields keep their
     * values until the next onCreate resets them.
     */
    @Override
    public void onDestroy() {
        logMsg("===== URL Player Destroy =====");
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
        // The metrics are read again because width and height swap with the orientation; the bar's
        // hide is pushed to 100 ms.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        controllerBarTimerDelay(100);
        // Portrait hides A-B, rewind and forward, and also the heart when the recording playback
        // button is visible; the right padding becomes 0.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.GONE);
            if (rewindButton != null) rewindButton.setVisibility(View.GONE);
            if (forwardButton != null) forwardButton.setVisibility(View.GONE);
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
            if (MainActivity.rotationMode == 2) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            if (abPracticeButton != null) abPracticeButton.setVisibility(View.VISIBLE);
            if (rewindButton != null) rewindButton.setVisibility(View.VISIBLE);
            if (forwardButton != null) forwardButton.setVisibility(View.VISIBLE);
            if (favorHeartButton != null) favorHeartButton.setVisibility(View.VISIBLE);
            // Landscape shows all buttons and adds 23 dp of right padding, e.g. 46 px at density
            // 2.
            if (linearLayoutTubeController != null)
                linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(), linearLayoutTubeController.getPaddingTop(), (int) (23f * getResources().getDisplayMetrics().density), linearLayoutTubeController.getPaddingBottom());
        }
    }

    /**
     * Each known view maps to a number used by the switch; a view not listed leaves 0 and does
     * nothing.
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
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                if (actVideoView != null) {
                    // Rewind and forward step 15000 ms from the current position and clear any A-B
                    // loop, since the jump leaves it.
                    actVideoView.seekTo(actVideoView.getCurrentPosition() - 15000);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                            artistName + "（" + getText(R.string.app_name) + "）",
                            album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
                    aPntPractice = -123;
                    bPntTextView.setVisibility(View.INVISIBLE);
                    aPntTextView.setVisibility(View.INVISIBLE);
                    abPracticeButton.setImageResource(R.drawable.abpractice);
                }
                break;
            case 3:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                if (actVideoView != null) {
                    // A playing video is paused and an interstitial ad may show; playerPlay sends
                    // its own session state after the one here, so that state is the last one set.
                    if (actVideoView.isPlaying()) {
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
                    actVideoView.seekTo(actVideoView.getCurrentPosition() + 15000);
                    playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                    sendMediaInfo(PlaybackStateCompat.STATE_PLAYING, songName,
                            artistName + "（" + getText(R.string.app_name) + "）",
                            album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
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
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                // The icon and brightness follow the new value; switchButton true makes
                // displayOnOff apply brightness even when the display was already on.
                displayOn = !displayOn;
                dspOffButton.setImageResource(displayOn ? R.drawable.backlighton : R.drawable.backlightoff);
                displayOnOff(displayOn, true);
                break;
            case 7:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                // Example: 9 becomes 10 and wraps to 0; -1 becomes 0.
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
                // Without RECORD_AUDIO a dialog offers a button that opens the app's details page
                // in the system settings.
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
                // Passing the opposite of playingRecOn toggles recording playback; playrecOnOff
                // first stops any recording.
                playrecOnOff(!playingRecOn);// Process false:Stop => true:Start, Process true:Start => false:Stop
                break;
            case 15:
                if (controllerBarTimer != null) controllerBarTimerDelay(2000); // Delay Execution
                else appearControllerBar(true);
                // The new lock state lives in a static field, so the result bundle and a rebuilt
                // popup carry it.
                lockPlaybackView = !lockPlaybackView;
                proceedLockButton(lockPlaybackView);
                break;
            case 16:
                exitPlayback();
                break;
        }
    }

    /**
     * The null checks let this run before the popup exists.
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

	private RelativeLayout relativeLayoutPlaySeekBar;

	/**
	 * Shared layout parameters for the A and B markers, 18 dp square; each placement makes a new
	 * object.
	 */
	private static RelativeLayout.LayoutParams params;

	/**
	 * Step in ms by which a held A-B press moves A back; it starts at 1000 and grows by 150 on
	 * each 100 ms tick.
	 */
	private static int pntAdder;
	/**
	 * onLineSong hides the record button in the bar; callerResult tells the result text whether
	 * the calling player had succeeded.
	 */
	private static boolean onLineSong = false, callerResult = false;
	/**
	 * orgFavorHeart is the rating the caller started with, compared at exit to report -1 when
	 * unchanged.
	 */
	private static int bPntPractice = 0, orgFavorHeart = 0;
	/**
	 * Launch intent, reused as the result intent for every exit.
	 */
	private static Intent mIntent = null;
	/**
	 * Bundle merged into mIntent's extras on exit; replaced in onCreate and in onActivityResult.
	 */
	private static Bundle bundle = null;

	/**
	 * True while the A-B button is held; the 100 ms task keeps moving A only while it is set.
	 */
	private static boolean aPntMoving = false;
	/**
	 * Window kept from onCreate for brightness changes.
	 */
	private static Window mywindow = null;

	/**
	 * The first call puts A pntAdder ms before B, later calls move it back by the growing step,
	 * and a call with A at 0 clears the loop. Example with B at 30000: 29000, then 27850, 26550
	 * and 25100 as pntAdder grows to 1150, 1300 and 1450.
	 */
	private void moveABpoint() {
		if (controllerBarTimer != null) {
			controllerBarTimerDelay(2000);
		} else {
			appearControllerBar(true);
		}
		if (aPntPractice == -123) {
			aPntPractice = bPntPractice - pntAdder;
		} else if (aPntPractice > 0) {
			aPntPractice -= pntAdder;
		} else if (aPntPractice == 0) {
			aPntPractice = -123;
		}
		if (aPntPractice != -123) {
			// Negative values clamp to 0, so the next tick finds A at 0 and clears the loop;
			// holding past the start of the video cancels practice.
			aPntPractice = aPntPractice < 0 ? 0 : aPntPractice;
			int[] selfLocates = new int[2];
			relativeLayoutPlaySeekBar.getLocationOnScreen(selfLocates);
			int[] playSeekLocates = new int[2];
			playbackSeekBar.getLocationOnScreen(playSeekLocates);
			params = new RelativeLayout.LayoutParams((int) (18 * getResources().getDisplayMetrics().density),
					(int) (18 * getResources().getDisplayMetrics().density));
			// Same placement as the B marker, minus the marker's own 18 dp width so it sits left
			// of its point. Example: width 1000, padding 20 each side, max 200000, A at 40000 and
			// density 2 give 192 + 20 - 36 = 176, plus the seek bar's offset in its parent.
			params.leftMargin = playSeekLocates[0] - selfLocates[0]
					+ playbackSeekBar.getPaddingLeft()
					+ (int) ((long) (playbackSeekBar.getWidth() - playbackSeekBar.getPaddingLeft() - playbackSeekBar.getPaddingRight())
					* aPntPractice / playbackSeekBar.getMax())
					- (int) (18 * getResources().getDisplayMetrics().density);
			aPntTextView.setLayoutParams(params);
			aPntTextView.setVisibility(View.VISIBLE);
			aPntTextView.invalidate();
			// The video jumps to A so the user hears where the loop will begin.
			actVideoView.seekTo(aPntPractice);
			playbackSeekBar.setProgress(actVideoView.getCurrentPosition());

			final Timer atmr = new Timer();
			atmr.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							atmr.cancel();
							// pntAdder grows before the next call, so holding longer moves A back
							// faster.
							pntAdder += 150;
							if (aPntMoving && aPntPractice >= 0)
								moveABpoint();
						}
					});
				}
			}, 100);
		} else {
			// Clearing the loop also hides both markers and resets the button icon.
			aPntMoving = false;
			bPntTextView.setVisibility(View.INVISIBLE);
			bPntTextView.invalidate();
			aPntTextView.setVisibility(View.INVISIBLE);
			aPntTextView.invalidate();
			abPracticeButton.setImageResource(R.drawable.abpractice);
			abPracticeButton.invalidate();
		}
	}

	/**
	 * The popup's key listener calls the same method, so keys act the same whether the activity or
	 * the bar gets them.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return proceedKeyDown(keyCode, event);
	}

	/**
	 * Example: 3725000 ms gives 3725 s, 62 min and 1 h, shown as "1:02:05"; under an hour there is
	 * no hour part, e.g. 125000 gives "02:05".
	 */
	private String formatTime(int msNumber) {
		int sec = msNumber / 1000;
		int m = sec / 60;
		int h = m / 60;
		return (h == 0 ? "" : h + ":") + String.format("%02d:%02d", (m % 60), (sec % 60));
	}

	/**
	 * Updates currentTimeLine and totalTimeLength from the video and returns "(current/total)";
	 * with no video the last texts are kept.
	 */
	private String getTimesText() {
		if (actVideoView != null) {
			int currentPosition = actVideoView.getCurrentPosition();
			int duration = actVideoView.getDuration();
			currentTimeLine = formatTime(currentPosition);
			totalTimeLength = formatTime(duration);
		}
		return String.format("(%s/%s)", currentTimeLine, totalTimeLength);
	}

	/**
	 * Same as getTimesText for recMp; without recMp the last texts are kept.
	 */
	private String getRecTimesText() {
		if (recMp != null) {
			int currentPosition = recMp.getCurrentPosition();
			int duration = recMp.getDuration();
			recCurrentTimeLine = formatTime(currentPosition);
			recTotalTimeLength = formatTime(duration);
		}
		return String.format("(%s/%s)", recCurrentTimeLine, recTotalTimeLength);
	}

	/**
	 * Stays "" until getTimesText first runs, on prepare or on a tick with the video playing; the
	 * watchdog treats "" as a video that never started.
	 */
	String currentTimeLine = "";

	/**
	 * Layers the views: the video brought forward, then the spinner, then the hidden black cover
	 * on top. appearControllerBar(false) does nothing yet because the popup is still null.
	 */
	private void setupView() {
		relativeLayoutPlayerBase = (MyCustomRelativeLayout) findViewById(R.id.relativeLayoutPlayerBase);
		actVideoView = (VideoView) findViewById(R.id.url_videoView);

		relativeLayoutPlayerBase.setVisibility(View.VISIBLE);
		// When the layout reports its event the bar is shown and, on API 18 and later, the
		// orientation is locked.
		relativeLayoutPlayerBase.setEventListener(new MyCustomRelativeLayout.IMyEventListener() {
			@Override
			public void onEventOccurred() {
				appearControllerBar(true);
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
			}
		});

		actVideoView.bringToFront();
		appearControllerBar(false);

		mProgressBar = new ProgressBar(this);
		mProgressBar.setIndeterminate(true);
		mProgressBar.setVisibility(View.VISIBLE);
		mProgressBar.setEnabled(true);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgressBar.setLayoutParams(params);
		relativeLayoutPlayerBase.addView(mProgressBar);
		mProgressBar.bringToFront();

		// black cover over the player, hidden until needed
		blackRelLayout = new RelativeLayout(this);
		blackRelLayout.setBackgroundColor(Color.BLACK);
		relativeLayoutPlayerBase.addView(blackRelLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		blackRelLayout.bringToFront();
		blackRelLayout.setVisibility(View.GONE);

	}

	/**
	 * moveToPrevNext is -1, 0 or 1 and tells the caller which song comes next. The keys go into
	 * bundle, which is merged into mIntent's extras before finishing with RESULT_OK.
	 */
	private void exitOnWellPlayback(int moveToPrevNext) {
		if (mSystemUiHider != null) {
			mSystemUiHider.show();
		}
		bundle.putString("failedOnACTorAPI", "Pass");
		returnMainActivity = true;
		bundle.putBoolean("playCompleted", playCompleted);
		bundle.putInt("moveToPrevNext", moveToPrevNext);
		bundle.putBoolean("displayOn", displayOn);
		// -1 tells the caller the rating did not change.
		bundle.putInt("favorHeart", favorHeart == orgFavorHeart ? -1 : favorHeart);
		bundle.putString("songId", songId);
		bundle.putBoolean("lockPlaybackView", lockPlaybackView);
		// When started from the other player ("API"), the text reports both outcomes from
		// callerResult; otherwise it is "Pass".
		if (!"API".equals(calledFrom)) {
			bundle.putString("failedOnACTorAPI", "Pass");
		} else {
			bundle.putString("failedOnACTorAPI", callerResult ? "Both Pass" : "API Fail but ACT Pass");
		}

		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	/**
	 * Pauses the video and nulls actVideoView so later callbacks exit early. When not started from
	 * the other player, it either starts YouTubePlayerActivity, if both fallback flags allow it,
	 * or finishes with "ACT Fail" and RESULT_CANCELED. When started from it, it finishes with
	 * RESULT_CANCELED and a text built from callerResult. Any exception is caught and passed to
	 * logMsg.
	 */
	private void exitOnErrorAlert() {
		if (mSystemUiHider != null) {
			mSystemUiHider.show();
		}
		returnMainActivity = true;

		try {
			if (actVideoView != null) {
				actVideoView.pause();
				actVideoView = null;
			}
			if (!"API".equals(calledFrom)) {
				bundle.putString("failedOnACTorAPI", "ACT Fail");
				if (tryAPIifACTfail && abilityYouTubeService) {
					// Several paths can call this method for one failure, such as the watchdog and
					// the extractor callbacks; callIntoPlayer keeps the fallback player from
					// starting twice.
					if (!callIntoPlayer) { // guard against repeated runs
						logMsg("ACT playback failed, try API playback");
						// The video id after the last '=' becomes the intent data, and the extras
						// copy this run's settings; with request code 0 its result arrives in
						// onActivityResult.
						Intent intent = new Intent(null,
								Uri.parse(lVideoIdUri.toString().substring(lVideoIdUri.toString().lastIndexOf("=") + 1)),
								this,
								YouTubePlayerActivity.class);

						Bundle mb = new Bundle();
						mb.putInt("showAlert", 1);
						mb.putBoolean("showCfmPlayQuality", false);
						mb.putInt("seekToSec", seekToSec);
						mb.putInt("closeSec", closeSec);
						mb.putInt("lowStream", lowStream);
						mb.putBoolean("displayOn", displayOn);
						mb.putBoolean("abilityYouTubeService", abilityYouTubeService);
						mb.putBoolean("toastShowACTorAPI", toastShowACTorAPI);
						mb.putString("calledFrom", "URL");
						mb.putBoolean("callerResult", false);
						mb.putString("artistName", artistName);
						mb.putString("songName", songName);
						mb.putString("songId", songId);
						mb.putBoolean("syncPlayRecordFile", syncPlayRecordFile);
						mb.putInt("favorHeart", favorHeart);
						mb.putBoolean("tryAPIifACTfail", false); // scheme turn off when re-calling
						mb.putBoolean("testAPIafterACT", false); // scheme turn off when re-calling
						mb.putBoolean("onLineSong", onLineSong);
						mb.putBoolean("recordOn", recordOn);
						mb.putBoolean("playingRecOn", playingRecOn);
						mb.putBoolean("singleRepeatPlay", singleRepeatPlay);
						mb.putInt("orgFavorHeart", orgFavorHeart);
						mb.putBoolean("lockPlaybackView", lockPlaybackView);

						callIntoPlayer = true;
						intent.putExtras(mb);
						startActivityForResult(intent, 0);
					}

				} else {
					mIntent.putExtras(bundle);
					setResult(RESULT_CANCELED, mIntent);
					finish();
				}

			} else {
				bundle.putString("failedOnACTorAPI", callerResult ? "API Pass but ACT Fail" : "Both Fail");
				mIntent.putExtras(bundle);
				setResult(RESULT_CANCELED, mIntent);
				finish();
			}

		} catch (Exception e) {
			logMsg("Failed on Showing Error Message !\n" + e);
		}
	}

	/**
	 * Request code 0 is the fallback player. Its result keys are copied into a fresh bundle on
	 * mIntent and this activity finishes with the same outcome; missing keys read as false, 0 or
	 * null.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String request;
		switch (requestCode) {

			case 0: {
				request = "YouTube ACT Play Returned";
				String failedOnACTorAPI = "";
				int moveToPrevNext = 0;
				if (data != null) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						try {
							playCompleted = extras.getBoolean("playCompleted");
							moveToPrevNext = extras.getInt("moveToPrevNext");
							displayOn = extras.getBoolean("displayOn");
							favorHeart = extras.getInt("favorHeart");
							songId = extras.getString("songId");
							lockPlaybackView = extras.getBoolean("lockPlaybackView");
							failedOnACTorAPI = extras.getString("failedOnACTorAPI");
							logMsg(request + ": playCompleted=" + Boolean.toString(playCompleted)
									+ " moveToPrevNext=" + Integer.toString(moveToPrevNext)
									+ " DisplayOn=" + Boolean.toString(displayOn)
									+ " favorHeart=" + Integer.toString(favorHeart)
									+ " failedOnACTorAPI=" + failedOnACTorAPI);

						} catch (Exception e) {
							logMsg("Bundle Retrieve Failed !");
							e.printStackTrace();
						}
					}
				}
				bundle = new Bundle();
				bundle.putBoolean("playCompleted", playCompleted);
				bundle.putInt("moveToPrevNext", moveToPrevNext);
				bundle.putBoolean("displayOn", displayOn);
				bundle.putInt("favorHeart", favorHeart);
				bundle.putString("songId", songId);
				bundle.putBoolean("lockPlaybackView", lockPlaybackView);
				bundle.putString("failedOnACTorAPI", failedOnACTorAPI);
				mIntent.putExtras(bundle);

				String statusMsg = "";
				// RESULT_OK without data counts as a failure and finishes with RESULT_CANCELED.
				if (resultCode == RESULT_OK && data != null) {
					statusMsg = "Successfully open YouTubePlayer activity";
					logMsg(statusMsg);

					setResult(RESULT_OK, mIntent);
					finish();
				} else {
					statusMsg = "Fail to open YouTubePlayer activity";
					logMsg(statusMsg);

					setResult(RESULT_CANCELED, mIntent);
					finish();
				}

				break;
			}
		}
	}

	/**
	 * Leaves with moveToPrevNext -1, asking the caller for the previous song.
	 */
	private void moveToPrevious() {
		logMsg("Move to Previous Song");
		exitOnWellPlayback(-1);
	}

	/**
	 * Leaves with moveToPrevNext 1, asking the caller for the next song.
	 */
	private void moveToNext() {
		logMsg("Move to Next Song");
		exitOnWellPlayback(1);
	}

	/**
	 * Stores the request in playORpause, starts or pauses the video, sends the session state,
	 * switches the icon and the keep-screen-on flag, and starts or stops the seek-bar timer.
	 * Stopping it while paused also stops the stall watchdog, so a pause is not counted as a
	 * stall.
	 */
	private void playerPlay(boolean playOrPause) {
		playORpause = playOrPause;

		if (playOrPause == true) {
			if (actVideoView != null) {
				actVideoView.start();
				sendMediaInfo(PlaybackState.STATE_PLAYING,songName,
						artistName + "（" + getText(R.string.app_name) + "）",
						album, actVideoView.getDuration(),
						actVideoView.getCurrentPosition(), 0, 1);
			}
			if (playButton != null) {
				playButton.setImageResource(R.drawable.pause);
			}
			playbackSeekBarTimerThread(500, 1000);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			if (actVideoView != null) {
				actVideoView.pause();
				sendMediaInfo(PlaybackState.STATE_PAUSED,songName,
						artistName + "（" + getText(R.string.app_name) + "）",
						album, actVideoView.getDuration(),
						actVideoView.getCurrentPosition(), 0, 0);
			}
			if (playButton != null) {
				playButton.setImageResource(R.drawable.play);
			}
			playbackSeekBarTimerThread(0, 0);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private static boolean toastShowACTorAPI = false, abilityYouTubeService = false;

	private void displayOnOff(boolean OnOff, boolean switchButton) {

		if (OnOff == true) {
			logMsg("Display is switched to On !");
			// With the display on and a call not from the button, brightness is left alone. With
			// it off, showing the bar lights the screen and hiding it dims again through
			// displayOnOff(displayOn, false).
			if (!displayOn || switchButton) {
				if (Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC == Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1)) {
					// automatic brightness mode: map the saved value into the upper range
					int brightnessModeOn = (systemBacklightValue + 1) * 3 / 4 + 64 - 1;
					// Example: a saved value of 127 gives 128 * 3 / 4 = 96, then 96 + 63 = 159, so
					// 159 / 255 is about 0.62; 255 gives 255 and 1.0; 0 gives 63.
					lp.screenBrightness = brightnessModeOn / 255f;
				} else {
					// Manual mode restores the saved system value directly, e.g. 102 gives 0.4.
					lp.screenBrightness = systemBacklightValue / 255f;
				}
				mywindow.setAttributes(lp);
			}
		} else {
			// The current system value is saved first so the next switch on restores it.
			logMsg("Display is switched to Off !");
			try {
				systemBacklightValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
			}
			// 0.01 is the dim level used for display-off mode.
			lp.screenBrightness = 1 / 100f;
			mywindow.setAttributes(lp);
		}
	}

    /**
     * animIn and animOut hold the last slide animations started by flipController.
     */
    private static TranslateAnimation animIn;
    private static TranslateAnimation animOut;
    /**
     * Seconds counted by the record timer while isRecording, shown as the recording length.
     */
    private static int recordLength = 0;
    private RelativeLayout relativeLayoutSyncPlay;
    private TextView recTimeLengthTextView;
    private TextView recTimeLineTextView;
    private RelativeLayout relativeLayoutRecSeekBar;
    /**
     * One toast reused by showToast, so new messages replace the text already shown.
     */
    private Toast toast;
    /**
     * Rewinds the finished recording, resets its seek bar, leaves playback mode and releases
     * recMp, so the next start prepares the file again and reads its header.
     */
    MediaPlayer.OnCompletionListener mpRecCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer2) {
            logMsg("Record File is Played Completed");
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
    /**
     * The 10-minute limit set in recordOnOff triggers this, and recording is switched off, which
     * keeps the file.
     */
    MediaRecorder.OnInfoListener recordListener =
            new MediaRecorder.OnInfoListener() {
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    // When the record reaches the max duration, stop record
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED) {
                        logMsg("Record is reaching the max duration, stop record!");
                        if (recordOn) {
                            recordOnOff(false);
                        }
                    }
                }
            };
    /**
     * Created with the instance on the main thread, so mHideRunnable runs there.
     */
    Handler mHideHandler = new Handler();
    /**
     * Hides the system UI and, on API 18 and later, replaces the orientation lock with the mode
     * from MainActivity.rotationMode.
     */
    Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            if(mSystemUiHider !=null) mSystemUiHider.hide();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if(MainActivity.rotationMode==1) URLPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if(MainActivity.rotationMode==2) URLPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            else URLPlayerActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    };

    /**
     * On: stops recording playback, creates and prepares a recorder writing to recordFile, and
     * starts it now if the video is ready or leaves the start to onPrepared. Off: stops and
     * releases the recorder, deletes a file without data, and 100 ms later rewrites the file with
     * the header. The record icon follows recordOn at the end.
     */
    private void recordOnOff(boolean OnOff) {
        // Clearing the one-shot flag keeps onPrepared from starting recording playback during a
        // recording.
        syncPlayRecordFile = false;
        if (playingRecOn) {
            //Force playback record Off
            playrecOnOff(false);
            if (recMp != null) {
                recMp.release();
                recMp = null;
            }
        }

        int recOffIcon = R.drawable.recoff;
        if (OnOff) {
            logMsg("Record is switched to On !");
            try {
                recordOn = true;

                mediaRecorder = new MediaRecorder();
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                // API 10 and later record AAC in MPEG-4 at 44100 Hz and 96000 bit/s; older devices
                // record AMR-NB in 3GPP at 8000 Hz and 12200 bit/s. The file name is the same in
                // both cases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    logMsg("Adopt Higher Quality Record Encoding");
                    mediaRecorder.setAudioSamplingRate(44100);
                    mediaRecorder.setAudioEncodingBitRate(96000);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                } else {
                    logMsg("Adopt Lower Quality Record Encoding");
                    mediaRecorder.setAudioSamplingRate(8000);
                    mediaRecorder.setAudioEncodingBitRate(12200);
                    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                }
                mediaRecorder.setOutputFile(recordFile.getAbsolutePath());

                // 10 * 60 * 1000 = 600000 ms; recordListener switches recording off when it is
                // reached.
                mediaRecorder.setMaxDuration(10 * 60 * 1000); // limit duration to 10 minutes
                mediaRecorder.setOnInfoListener(recordListener);
                mediaRecorder.prepare();

                // A seek-bar maximum of 500 or less means onPrepared has not yet set the duration,
                // so the recorder waits for it.
                if (playbackSeekBarTimer != null && playbackSeekBar == null || playbackSeekBar.getMax() <= 500) {  //0.5 sec
                    isRecording = false;
                    logMsg("Record has not started, waiting YouTube Video Play start");
                } else {
                    isRecording = true;
                    try {
                        mediaRecorder.start();
                        recordSeekBarTimerThread(1000, 1000);
                        showToast((String) getText(R.string.recordStart), true);
                        // The position is taken right after start() so the header matches the
                        // video time when sound began.
                        recStartTimeLine = actVideoView.getCurrentPosition() / 10;
                        logMsg("Record is started at " + recStartTimeLine*10);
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
                        recordButton.setImageResource(recOffIcon); //back to Rec Off Mode of Icon
                    }
                }

                // The length display starts from zero and the playback controls are shown for the
                // new file.
                recordLength = 0;
                if (recTimeLineTextView != null) recTimeLineTextView.setText("00:00");
                if (recTimeLengthTextView != null) recTimeLengthTextView.setText("00:00");
                if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(0);
                showPlayRecordComponents(true);
            } catch (IOException e) {
                // A failed prepare returns to the off state without starting anything.
                recordOn = false;
                logMsg("Record is failed on Exception !");
                e.printStackTrace();
            }
        } else {
            logMsg("Record is switched to Off !");
            if (mediaRecorder != null) {
                // MediaRecorder.stop throws a RuntimeException when no valid data was received;
                // that case deletes the file and hides the playback controls.
                if (isRecording) {
                    // Both buttons stay disabled until the rewrite below enables them, or the else
                    // branch further down when no file is left.
                    playrecButton.setEnabled(false);
                    recordButton.setEnabled(false);
                    try {
                        mediaRecorder.stop();
                    } catch (RuntimeException e) { // no data was recorded yet: nothing to keep
                        logMsg("Record is stopped before any data, remove the file !");
                        recordFile.delete();
                        showPlayRecordComponents(false);
                    }
                } else { // remove Record File, since Record is stopped even before start
                    // A recorder that was prepared but never started leaves no usable data, so its
                    // file is removed.
                    logMsg("Record is stopped before start, remove the file !");
                    if (recordFile.exists()) recordFile.delete();
                    showPlayRecordComponents(false);
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            recordSeekBarTimerThread(0, 0);
            recordOn = false;
            isRecording = false;

            // The rewrite waits 100 ms and runs on the UI thread, where it reads and writes the
            // whole file.
            if (recordFile.exists()) {
                showToast((String) getText(R.string.recordProceeding), true);
                final Timer tt = new Timer();
                tt.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The timer and its thread end, so the one-shot task cannot fire
                                // again.
                                tt.cancel();

                                // The file is copied in 16-byte chunks. With full reads the second
                                // chunk covers file offsets 16 to 23, where eight bytes are
                                // replaced: '$', the first five bytes of songId, and
                                // recStartTimeLine high byte then low byte; they overwrite, not
                                // insert. A file already holding '$' there, or a second chunk of
                                // 10 bytes or less, is copied unchanged.
                                final byte bufferSIZE = 16;
                                byte buffer[] = new byte[bufferSIZE];
                                int count;
                                int isFirstBufferFrag = 0;

                                try {
                                    //rename currently recording file
                                    File recordFileOrg = new File(toPath + "org." + recFileName);
                                    // The recording is moved to an "org." copy and streamed back
                                    // under its own name with the header in place; the copy is
                                    // deleted at the end.
                                    recordFile.renameTo(recordFileOrg);

                                    //append metadata into first buffer
                                    InputStream is = new FileInputStream(recordFileOrg);
                                    OutputStream os = new FileOutputStream(recordFile);
                                    while ((count = is.read(buffer)) > 0 ) {
                                        if (isFirstBufferFrag == 1 && buffer[0] != "$".getBytes()[0] && count > 10) {  //insert headers into first buffersize
                                            buffer[0] = "$".getBytes()[0];
                                            buffer[1] = songId.trim().getBytes()[0];
                                            buffer[2] = songId.trim().getBytes()[1];
                                            buffer[3] = songId.trim().getBytes()[2];
                                            buffer[4] = songId.trim().getBytes()[3];
                                            buffer[5] = songId.trim().getBytes()[4];
                                            // Example: recStartTimeLine 12345 gives 0x30 and 0x39,
                                            // read back as 48 * 256 + 57.
                                            buffer[6] = (byte)((recStartTimeLine>>8) & 0xFF);
                                            buffer[7] = (byte)((recStartTimeLine) & 0xFF);
                                            logMsg("Append DollarSign: " + (char)buffer[0] + " , Song ID: " + (char)buffer[1] + (char)buffer[2] + (char)buffer[3]
                                                    + (char)buffer[4] + (char)buffer[5] + " , Start Time: " + (byteToUnsignedInt(buffer[6])*256+byteToUnsignedInt(buffer[7])) + " (" + recStartTimeLine + ")");
                                        }
                                        isFirstBufferFrag++;
                                        os.write(buffer, 0, count);
                                    }
                                    os.flush();
                                    os.close();
                                    is.close();
                                    recordFileOrg.delete();

                                    if (recMp != null){
                                        recMp.release();
                                        recMp = null;
                                    }
                                    // recMp is prepared only to set the seek bar's range and the
                                    // length text, then released.
                                    recMp = new MediaPlayer();
                                    recMp.setDataSource(toPath + recFileName);
                                    recMp.prepare();
                                    recPlaybackSeekBar.setMax(recMp.getDuration());
                                    if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(0);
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

                                // Reached after an IOException as well, so the buttons come back
                                // either way.
                                playrecButton.setEnabled(true);
                                recordButton.setEnabled(true);
                                logMsg("Record file at " + toPath + recFileName);
                                Toast toast = Toast.makeText(getApplicationContext(), getText(R.string.recordStored) +  "\n" +
                                        getText(R.string.recordFolder) + toPath + "\n" + getText(R.string.recordFile) + recFileName, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.FILL_HORIZONTAL, toast.getXOffset(), toast.getYOffset());
                                toast.show();
                                appearPlayrecButton = true;
                                showPlayRecordComponents(true);
                            }
                        });
                    }
                }, 100);

            } else {
                playrecButton.setEnabled(true);
                recordButton.setEnabled(true);
            }
        }
        recordButton.setImageResource(recordOn ? R.drawable.recon : recOffIcon);
    }

    /**
     * While recording, recording is stopped first and the start of playback is tried again 5000 ms
     * later. Otherwise On reads the header, prepares recMp, refuses a new file under 1000 ms,
     * resumes from the seek bar's position and moves the video to the matching time; Off pauses
     * recMp and keeps it for a later resume.
     */
    private void playrecOnOff(boolean OnOff)
    {
        if (recordOn){ // Can't Play record, because Record is not finished
            recordOnOff(false);
            final Timer t = new Timer();
            t.schedule(new TimerTask(){
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            t.cancel();
                            // After the wait, playback starts only if the button is enabled again
                            // and neither recording nor playback is on; otherwise the request is
                            // dropped.
                            if (playrecButton.isEnabled() && !recordOn && !playingRecOn){ //stop Recording is finished, ready to Playback
                                playrecOnOff(true);
                                if (controllerBarTimer != null) controllerBarTimerDelay(2000);
                                else appearControllerBar(true);
                            }
                        }
                    });
                }
            }, 5000);
            return;
        }

        // playingRecOn turns true only after the file checks pass, so a failure leaves it off.
        playingRecOn = false;
        int recPlayIcon = R.drawable.playrec;
        if (OnOff) {
            logMsg("Play Record is started !");
            try{
                if (recordFile.exists()){
                    // retrieveHeaderOfRecordFile also sets recStartTimeLine from bytes 22 and 23;
                    // times 10 gives ms, e.g. 8345 becomes 83450.
                    String recMetaData = retrieveHeaderOfRecordFile(recordFile);
                    if (recMetaData != ""){
                        recordStartPoint = recStartTimeLine * 10;  //by mill-second
                    } else {
                        recordStartPoint = 0;
                    }
                    playingRecOn = true;
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); // for avoiding Android screen timeout and sleep
                    if (recMp == null) {
                        recMp = new MediaPlayer();
                        recMp.setOnCompletionListener(mpRecCompletionListener);
                        recMp.setDataSource(toPath + recFileName);
                        recMp.prepare();
                        // Recordings under 1000 ms are refused. The flags, the screen-on flag and
                        // the icon are reset and the player released before the early return.
                        if (recMp.getDuration() < 1000) { // recording length must longer than 1 sec
                            logMsg("Record File [" + recordFile + "] is less than 1 sec, Ignore the playback !");
                            playingRecOn = false;
                            pausePositionOfRecMp = 0;
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            if (playrecButton != null) playrecButton.setImageResource(playingRecOn ? R.drawable.pauserec : recPlayIcon);
                            recMp.release();
                            recMp = null;
                            return;
                        }
                        recPlaybackSeekBarTimerThread(500, 1000); //Check recording playback SeekBar position, then display in TextView
                        if (recPlaybackSeekBar != null) {
                            recPlaybackSeekBar.setMax(recMp.getDuration());
                            // Playback continues from the seek bar's position, which is 0 after a
                            // fresh recording.
                            recMp.seekTo(recPlaybackSeekBar.getProgress());
                        }
                        if (!playingRecOnActivityPause) recMp.start();
                    } else {
                        // An existing recMp is started again only when it is paused.
                        recPlaybackSeekBarTimerThread(500, 1000); //Check recording playback SeekBar position, then display in TextView
                        if (!recMp.isPlaying() && !playingRecOnActivityPause) recMp.start();
                    }
                    // The position is stored so onPrepared can resume recMp at the matching video
                    // time.
                    pausePositionOfRecMp = recMp.getCurrentPosition();
                    if (actVideoView != null && actVideoView.isPlaying()) {  //video follows audio playback
                        // The matching video time is recMp's position plus start point plus
                        // deviation, kept between 0 and the video's duration. Example: recMp at
                        // 4000, start 83450 and deviation -300 give 87150.
                        if ((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) < 0){
                            actVideoView.seekTo(0);
                        } else if ((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) > actVideoView.getDuration()){
                            actVideoView.seekTo(actVideoView.getDuration());
                        } else {
                            actVideoView.seekTo(recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation);
                        }
                        if (playbackSeekBar != null) playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                        // A seek-bar maximum of 500 or less means the video is not yet prepared;
                        // recMp is paused and a waiting toast is shown.
                        if (playbackSeekBar == null || playbackSeekBar.getMax() <= 500) { // video is not ready yet
                            recMp.pause();
                            logMsg("Play Record is paused for waiting YouTube Video Ready");
                            showToast((String) getText(R.string.recordPlayWaiting), true);
                        }
                        if (MainActivity.withinFourteenDaysAfterInstall && relativeLayoutSyncPlay.getVisibility() == View.VISIBLE) {
                            Toast.makeText(this.getApplicationContext(), getText(R.string.syncPlayMessage), Toast.LENGTH_LONG).show();
                        }

                    }
                } else {
                    logMsg("Record File [" + recordFile + "] is Not existed !");
                }
            } catch (Exception e) {
                logMsg("Play Record is failed on Exception !");
                e.printStackTrace();
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        } else {
            logMsg("Play Record is stopped");
            // Stopping keeps recMp prepared; pausePositionOfRecMp records where to resume.
            recPlaybackSeekBarTimerThread(0, 0);
            if (recMp != null && recMp.isPlaying())
            {
                recMp.pause();
                pausePositionOfRecMp = recMp.getCurrentPosition();
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        if (playrecButton != null) playrecButton.setImageResource(playingRecOn ? R.drawable.pauserec : recPlayIcon);
    }

    /**
     * Shows or hides the playback button, its seek bar and the sync control together; in portrait
     * the heart is hidden to make room while they are shown.
     */
    private void showPlayRecordComponents (boolean appear){
        if (appear){
            playrecButton.setVisibility(View.VISIBLE);
            relativeLayoutRecSeekBar.setVisibility(View.VISIBLE);
            relativeLayoutSyncPlay.setVisibility(View.VISIBLE);
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                favorHeartButton.setVisibility(View.GONE);
            }else {
                favorHeartButton.setVisibility(View.VISIBLE);
            }
        } else {
            playrecButton.setVisibility(View.GONE);
            relativeLayoutRecSeekBar.setVisibility(View.GONE);
            relativeLayoutSyncPlay.setVisibility(View.GONE);
            favorHeartButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 0 is gray, 1 to 3 yellow, 4 to 6 green and 7 to 9 red, with more filled hearts for higher
     * values; other values such as -1 leave the icon unchanged.
     */
    private void refreshFavorHeart(int rFavorHeart) {
        switch (rFavorHeart){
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
     * Hides the system UI after the given delay; skipped below API 16 and on
     * Android 4.1 / 4.1.1.
     */
    private void delayedHide(int delayMillis) {
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) return;
        if (android.os.Build.VERSION.RELEASE.equals("4.1.1") || android.os.Build.VERSION.RELEASE.equals("4.1")) return;

        // Removing the pending runnable first makes repeated calls restart the delay instead of
        // queueing several hides.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    /**
     * Slides view1 in from, or out to, a point one screen height plus its own height below its
     * place, over dur ms.
     */
    private void flipController(View view1, boolean io, int dur)
    {
        if (io) {
            animIn = new TranslateAnimation(0, 0, dm.heightPixels + view1.getHeight(), 0);
            animIn.setDuration(dur);
            view1.setAnimation(animIn);
            animIn.startNow();
            view1.bringToFront();
            view1.setVisibility(View.VISIBLE);
        } else {
            animOut = new TranslateAnimation(0, 0, 0, dm.heightPixels + view1.getHeight());
            animOut.setDuration(dur);
            view1.setAnimation(animOut);
            animOut.startNow();
            view1.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Showing builds the popup if needed, places it at the root's top-left corner only while the
     * root is on screen, restores brightness when the display is off, and schedules a hide in 3000
     * ms. Hiding dismisses it and reapplies the display state.
     */
    private void appearControllerBar(boolean InOut) {
        if (InOut) {
            if (mPopupWindow == null) {
                logMsg("Init PopupWindow of Controller Bar");
                initPopuptWindow();
            }
            logMsg("Show PopupWindow of Controller Bar");
            try {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN && !android.os.Build.VERSION.RELEASE.equals("4.1.1") && !android.os.Build.VERSION.RELEASE.equals("4.1")) {
                    if (relativeLayoutPlayerBase != null && relativeLayoutPlayerBase.isShown())
                        if (mPopupWindow != null){
                            mPopupWindow.showAtLocation(relativeLayoutPlayerBase, Gravity.LEFT + Gravity.TOP, 0, 0);
                        }
                } else {
                    if (relativeLayoutPlayerBase != null && relativeLayoutPlayerBase.isShown())
                        if(mPopupWindow != null)
                            mPopupWindow.showAtLocation(relativeLayoutPlayerBase, Gravity.LEFT + Gravity.TOP, 0, 0);
                }
                displayOnOff(true, false);
                // Each showing schedules the hide, so the bar closes itself 3 s after the last
                // touch unless a handler pushes it back.
                controllerBarTimerDelay(3000);
            } catch (Exception e) {
                logMsg("!!!!!!!!!!! Got Error on mPopupWindow.showAtLocation !!!!!!!!!!!");
                Log.e("ACT Player", "!!!!!!!!!!! Got Error on mPopupWindow.showAtLocation !!!!!!!!!!!");
            }
            if (mSystemUiHider != null) mSystemUiHider.show();
        } else {
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                logMsg("Hide PopupWindow of Controller Bar");
                mPopupWindow.dismiss();
                displayOnOff(displayOn, false);
            }
        }
    }

    /**
     * Replaces any pending hide with one after delay ms; when it runs it dismisses the bar, hides
     * the system UI 100 ms later and reapplies the display state. Clearing controllerBarTimer
     * tells the handlers that the next touch must show the bar again.
     */
    private void controllerBarTimerDelay(int delay){
        if (controllerBarTimer != null) controllerBarTimer.cancel();

        controllerBarTimer = new Timer();
        controllerBarTimer.schedule(new TimerTask() {  //Hide controller after the delay
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // cancel() resolves to the enclosing TimerTask, ending this task.
                        cancel();
                        controllerBarTimer = null;
                        if (mPopupWindow != null && mPopupWindow.isShowing()) { // hide controller after Timer
                            logMsg("Hide PopupWindow of Controller Bar by Timer");
                            try {
                                mPopupWindow.dismiss();
                            } catch (IllegalArgumentException e) {
                                logMsg("Illegal Argument Exception when Hide PopuoWindow\n" + e.getMessage());
                            }
                            delayedHide(100);
                            displayOnOff(displayOn, false);
                        }
                    }
                });
            }
        }, delay);
    }

	private LinearLayout linearLayoutSeekBar;
	// 歌曲資訊 view
	private TextView songinfoTextView;
	private TextView syncPlayTextView;
	// 時間顯示 view
	private TextView timeLineTextView;
	String lastTimeLine = "";
    /**
     * Touch down while playing with a loop set cancels the loop. Otherwise it pauses a playing
     * video, sets B at the current position if no loop exists, and starts moving A back from B;
     * touch up stops the movement. A press while paused with a loop set moves A further back.
     */
    View.OnTouchListener  abPracticeButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(actVideoView !=null && playbackSeekBar !=null) switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        aPntMoving = false;
                        break;
                    case MotionEvent.ACTION_DOWN:
                        if (actVideoView.isPlaying() && aPntPractice >= 0) { //abPracticing
                            aPntPractice = -123;
                            bPntTextView.setVisibility(View.INVISIBLE);
                            aPntTextView.setVisibility(View.INVISIBLE);
                            abPracticeButton.setImageResource(R.drawable.abpractice);
                        } else {
                            if (actVideoView.isPlaying()) playerPlay(false);
                            // The B marker is placed only when a new loop starts; an existing loop
                            // keeps its B.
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
                            pntAdder = 1000;
                            moveABpoint();
                            // Set after the first moveABpoint call; its 100 ms task reads the flag
                            // later and keeps moving A while the button stays down.
                            aPntMoving = true;
                        }
                        break;
                }
            return true;
        }
    };
    /**
     * A long press resets the rating to 0 and returns true, so the click that would step it does
     * not follow.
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
    /**
     * Step of the sync control in ms.
     */
    private final int grade = 300;
    /**
     * A release on the left half adds 300 ms to recordStartPointDeviation and on the right half
     * subtracts 300, wrapping at 3000: 2700 plus 300 becomes -2700, and -2700 minus 300 becomes
     * 2700. The shown number is the deviation divided by 300, with a minus sign for a positive
     * deviation; 600 shows "-2".
     */
    View.OnTouchListener  syncPlayButtonTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(controllerBarTimer != null) controllerBarTimerDelay(2000);
            else appearControllerBar(true);
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP: {
                    if (event.getX() < (syncPlayButton.getWidth() / 2) && recordStartPointDeviation < 3000)
                        recordStartPointDeviation = (recordStartPointDeviation += grade) >= 3000 ? -2700 : recordStartPointDeviation;
                    if (event.getX() > (syncPlayButton.getWidth() / 2) && recordStartPointDeviation > -3000)
                        recordStartPointDeviation = (recordStartPointDeviation -= grade) <= -3000 ? 2700 : recordStartPointDeviation;
                    logMsg("record Start Point is shifted for " + recordStartPointDeviation + "ms");

                    // A positive deviation makes the recording lag: at video time V, recMp is held
                    // at V minus start point minus deviation.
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
            return true;
        }
    };
    SeekBar.OnSeekBarChangeListener playbackSeekBarChangeListener
            = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The time text follows every progress change, including those set by the timers.
            timeLineTextView.setText(formatTime(seekBar.getProgress()));
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        // Seeking happens only when the finger lifts; the session then gets the new position with
        // speed 1 or 0.
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (actVideoView != null) {
                actVideoView.seekTo(seekBar.getProgress());
                if (actVideoView.isPlaying())
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1.0f);
                else
                    sendMediaInfo(PlaybackState.STATE_PAUSED, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 0.0f);
            }
        }
    };
    /**
     * Any touch on the seek bar clears the A-B loop; returning false lets the SeekBar handle the
     * touch.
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
            // After the seek, when both are playing and the matching video time is earlier than
            // the video's position but not negative, the video jumps back to it. Example: recMp at
            // 10000, start 83450, deviation 0 and a video at 100000 move the video to 93450.
            // Otherwise the seek-bar timer realigns recMp instead.
            if(recMp !=null){
                recMp.seekTo(seekBar.getProgress());
                if (actVideoView != null && actVideoView.isPlaying() && recMp.isPlaying()) {
                    if (((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) < actVideoView.getCurrentPosition())
                            && ((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) >= 0))
                        actVideoView.seekTo((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) >= 0 ? (recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) : 0);
                    if(playbackSeekBar !=null)
                        playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                }
            }
        }
    };
    /**
     * Touching the recording seek bar pushes back the bar's hide and leaves the touch to the
     * SeekBar.
     */
    View.OnTouchListener recPlaybackSeekBarTouchListener =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(controllerBarTimer != null) controllerBarTimerDelay(2000);
                    return false;
                }
            };
    /**
     * Touches on the bar are forwarded to the black cover when it is visible, else to the video,
     * so double taps and the hidden corner gesture work over the bar too.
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
     * An OnKeyListener receives key up as well as key down, which is why proceedKeyDown ignores
     * ACTION_UP in most cases.
     */
    View.OnKeyListener popupWindowKeyListener = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event) {
            return(proceedKeyDown(keyCode,event));
        }
    };

	/**
	 * Inflates the controller layout into a full-width popup, finds the views, wires the listeners
	 * and copies the static state into the views. It removes the recording views on devices
	 * without a microphone or below API 10, and arranges the buttons for the orientation.
	 */
	private void initPopuptWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.player_mediacontrols, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Not focusable, so key events keep going to the activity and touches outside the bar
		// reach the views behind it.
		mPopupWindow.setFocusable(false);
		linearLayoutTubeController = (LinearLayout) view.findViewById(R.id.controllerbar_linearlayout);
		linearLayoutControllerButtons = (LinearLayout) view.findViewById(R.id.controllerbuttons_linearlayout);
		relativeLayoutRecSeekBar = (RelativeLayout) view.findViewById(R.id.recseekbar_relativelayout);
		relativeLayoutSyncPlay = (RelativeLayout) view.findViewById(R.id.syncplay_relativelayout);
		linearLayoutSeekBar = (LinearLayout) view.findViewById(R.id.seekbar_linearlayout);
		relativeLayoutPlaySeekBar = (RelativeLayout) view.findViewById(R.id.playseekbar_relativelayout);
		playButton = (ImageButton) view.findViewById(R.id.play_button);
		rewindButton = (ImageButton) view.findViewById(R.id.rewind_button);
		forwardButton = (ImageButton) view.findViewById(R.id.fastforward_button);
		prevSongButton = (ImageButton) view.findViewById(R.id.prevsong_button);
		nextSongButton = (ImageButton) view.findViewById(R.id.nextsong_button);
		dspOffButton = (ImageButton) view.findViewById(R.id.displayoff_button);
		singleRepeatButton = (ImageButton) view.findViewById(R.id.singlerepeat_button);
		lockButton = (ImageButton) view.findViewById(R.id.lock_button);
		backButton = (ImageButton) view.findViewById(R.id.back_button);
		abPracticeButton = (ImageButton) view.findViewById(R.id.abpractice_button);
		recordButton = (ImageButton) view.findViewById(R.id.record_button);
		playrecButton = (ImageButton) view.findViewById(R.id.playrec_button);
		aPntTextView = (TextView) view.findViewById(R.id.apnt_textview);
		bPntTextView = (TextView) view.findViewById(R.id.bpnt_textview);
		// Marker backgrounds get alpha 119 of 255, about 47 % opaque.
		aPntTextView.getBackground().setAlpha(119);
		bPntTextView.getBackground().setAlpha(119);
		timeLineTextView = (TextView) view.findViewById(R.id.timeline_textview);
		timeLengthTextView = (TextView) view.findViewById(R.id.timelength_textview);
		recTimeLineTextView = (TextView) view.findViewById(R.id.rectimeline_textview);
		recTimeLengthTextView = (TextView) view.findViewById(R.id.rectimelength_textview);
		playbackSeekBar = (SeekBar) view.findViewById(R.id.playback_seekBar);
		recPlaybackSeekBar = (SeekBar) view.findViewById(R.id.recplayback_seekBar);
		syncPlayButton = (ImageButton) view.findViewById(R.id.syncplay_button);
		syncPlayTextView = (TextView) view.findViewById(R.id.syncplay_textview);
		dspOffButton.setImageResource(displayOn ? R.drawable.backlighton : R.drawable.backlightoff);
		songinfoTextView = (TextView) view.findViewById(R.id.songinfo_textview);
		favorHeartButton = (ImageButton) view.findViewById(R.id.favorheart_button);
		refreshFavorHeart(favorHeart);
		// Narrow screens: shrink the margins between the controller buttons
		if (dm.widthPixels <= 480) {
			// Screens 480 px wide or narrower get 3 px side margins on the buttons so the row
			// fits.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			params.leftMargin = 3;
			params.rightMargin = 3;
			recordButton.setLayoutParams(params);
			playrecButton.setLayoutParams(params);
			playButton.setLayoutParams(params);
			rewindButton.setLayoutParams(params);
			forwardButton.setLayoutParams(params);
			prevSongButton.setLayoutParams(params);
			nextSongButton.setLayoutParams(params);
			dspOffButton.setLayoutParams(params);
			singleRepeatButton.setLayoutParams(params);
			abPracticeButton.setLayoutParams(params);
			favorHeartButton.setLayoutParams(params);
		}
		int orientation = getResources().getConfiguration().orientation;
		backButton.setImageResource(R.drawable.backmenuv);
		playButton.setOnClickListener(this);
		rewindButton.setOnClickListener(this);
		forwardButton.setOnClickListener(this);
		prevSongButton.setOnClickListener(this);
		nextSongButton.setOnClickListener(this);
		dspOffButton.setOnClickListener(this);
		singleRepeatButton.setOnClickListener(this);
		recordButton.setOnClickListener(this);
		playrecButton.setOnClickListener(this);
		lockButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		syncPlayButton.setOnTouchListener(syncPlayButtonTouchListener);
		abPracticeButton.setOnTouchListener(abPracticeButtonTouchListener);
		favorHeartButton.setOnClickListener(this);
		favorHeartButton.setOnLongClickListener(favorHeartButtonLongClickListener);
		playbackSeekBar.setOnSeekBarChangeListener(playbackSeekBarChangeListener);
		playbackSeekBar.setOnTouchListener(playbackSeekBarTouchListener);
		recPlaybackSeekBar.setOnSeekBarChangeListener(recPlaybackSeekBarChangeListener);
		recPlaybackSeekBar.setOnTouchListener(recPlaybackSeekBarTouchListener);
		view.setOnKeyListener(popupWindowKeyListener);
		view.setOnTouchListener(popupWindowTouchListener);
		singleRepeatButton.setImageResource(singleRepeatPlay ? R.drawable.singlerepeat : R.drawable.singleunrepeat);
		// A rebuilt bar picks up the lock, repeat and rating states kept in the static fields.
		proceedLockButton(lockPlaybackView);
		if (!"".endsWith(totalTimeLength)) {
			timeLengthTextView.setText(totalTimeLength);
			playbackSeekBar.setMax(actVideoView.getDuration());
			playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
		}
		// Shows "Artist  :  Song", or just the song when the artist is blank.
		if (artistName != null && songName != null) {
			songinfoTextView.setText(("".equals(artistName.trim()) ? "" : artistName + "  :  ") + songName);
		}
		// 錄音元件只在有麥克風的裝置上顯示
		if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE)
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			// Controls for recording playback appear only once a recording exists.
			if (!appearPlayrecButton) {
				showPlayRecordComponents(false);
			} else {
				showPlayRecordComponents(true);
				// 同步偏移量以 300ms 為一格顯示
				if (recordStartPointDeviation > 0) {
					// Integer division by grade truncates; a deviation of 650 shows "-2" and -650
					// shows "+2". A positive deviation is shown with a minus sign.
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
			}
		} else {
			// The recording views are also removed from their parents, so they take no space.
			recordButton.setVisibility(View.INVISIBLE);
			linearLayoutControllerButtons.removeView(recordButton);
			playrecButton.setVisibility(View.INVISIBLE);
			relativeLayoutRecSeekBar.setVisibility(View.INVISIBLE);
			relativeLayoutSyncPlay.setVisibility(View.INVISIBLE);
			linearLayoutControllerButtons.removeView(playrecButton);
			linearLayoutSeekBar.removeView(relativeLayoutRecSeekBar);
			linearLayoutSeekBar.removeView(relativeLayoutSyncPlay);
		}
		// A freshly built bar gets the same orientation layout that onConfigurationChanged
		// applies.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			abPracticeButton.setVisibility(View.GONE);
			rewindButton.setVisibility(View.GONE);
			forwardButton.setVisibility(View.GONE);
			linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(),
					linearLayoutTubeController.getPaddingTop(), 0,
					linearLayoutTubeController.getPaddingBottom());
		} else {
			abPracticeButton.setVisibility(View.VISIBLE);
			rewindButton.setVisibility(View.VISIBLE);
			forwardButton.setVisibility(View.VISIBLE);
			linearLayoutTubeController.setPadding(linearLayoutTubeController.getPaddingLeft(),
					linearLayoutTubeController.getPaddingTop(),
					(int) (getResources().getDisplayMetrics().density * 23.0F),
					linearLayoutTubeController.getPaddingBottom());
		}
		// A song flagged online gets no record button.
		if (onLineSong) {
			recordButton.setVisibility(View.GONE);
		}
		linearLayoutTubeController.setVisibility(View.VISIBLE);
	}

	/*
	 * 定時更新 SeekBar、A-B 循環、錄音回放同步以及播放逾時檢查；delay 或 period 為 0 時停止.
	 */
	private void playbackSeekBarTimerThread(int delay, int period) {
		// Cancelling the old Timer keeps only one ticking; delay or period 0 just cancels it. Each
		// tick runs on the UI thread and does the A-B jump, the seek bar and time text, recording
		// alignment, the occasional toast and the stall watchdog.
		if (playbackSeekBarTimer != null) {
			playbackSeekBarTimer.cancel();
		}
		if (delay != 0 && period != 0) {
			playbackSeekBarTimer = new Timer();
			playbackSeekBarTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (actVideoView != null && actVideoView.isPlaying()) {
								// A-B 循環：到 B 點就跳回 A 點
								if (playbackSeekBar != null && aPntPractice >= 0
										&& bPntPractice <= actVideoView.getCurrentPosition()) {
									actVideoView.seekTo(aPntPractice);
								}
								getTimesText();
								if (playbackSeekBar != null) {
									playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
									// Alignment runs only while the video is inside the
									// recording's span, from 2000 ms before its start point to its
									// end. Example: start 83450, deviation 0 and a 60000 ms
									// recording give 81450 to 143450; at video 90000 recMp should
									// be at 6550, and a recMp at 6000 differs by 550, which is 200
									// or more, so it is moved.
									if (playingRecOn && recMp != null) {
										if (actVideoView.getCurrentPosition()
												- (recordStartPoint + recordStartPointDeviation) < recMp.getDuration()
												&& actVideoView.getCurrentPosition() + 2000
												>= recordStartPoint + recordStartPointDeviation) {
											// 錄音回放跟伴唱相差 200ms 以上就重新對齊
											if (recMp.isPlaying()
													&& Math.abs(actVideoView.getCurrentPosition()
													- (recordStartPoint + recordStartPointDeviation)
													- recMp.getCurrentPosition()) >= 200) {
												logMsg("Seek recordMP to "
														+ (actVideoView.getCurrentPosition()
														- (recordStartPoint + recordStartPointDeviation))
														+ " (current recMP is at " + recMp.getCurrentPosition() + ")");
												// Before the start point the target is negative and
												// recMp is held at 0.
												recMp.seekTo(actVideoView.getCurrentPosition()
														- (recordStartPoint + recordStartPointDeviation) >= 0
														? actVideoView.getCurrentPosition()
														- (recordStartPoint + recordStartPointDeviation) : 0);
												if (recPlaybackSeekBar != null) {
													recPlaybackSeekBar.setProgress(recMp.getCurrentPosition());
												}
											}
										} else {
											// 可能已超出錄音範圍：稍後再確認一次才停止回放
											final Timer seekOverTimer = new Timer();
											seekOverTimer.schedule(new TimerTask() {
												@Override
												public void run() {
													seekOverTimer.cancel();
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
															// Out of span, a second look 50 ms later ends
															// recording playback if the video is at or past the
															// recording's end, or more than 1000 ms before its
															// start; a new check is scheduled on each tick while
															// the video stays out.
															if (actVideoView != null && recMp != null
																	&& (actVideoView.getCurrentPosition()
																	- (recordStartPoint + recordStartPointDeviation)
																	>= recMp.getDuration()
																	|| actVideoView.getCurrentPosition() + 1000
																	< recordStartPoint + recordStartPointDeviation)) {
																logMsg("Record Play is Seek Over ("
																		+ actVideoView.getCurrentPosition()
																		+ "-(" + recordStartPoint
																		+ "+" + recordStartPointDeviation
																		+ ") (current recMP is at "
																		+ recMp.getCurrentPosition()
																		+ " Duration is "
																		+ recMp.getDuration() + ")");
																// Playback mode is turned off and recMp released, so
																// a later start prepares the file again.
																playingRecOn = false;
																recMp.seekTo(0);
																if (recPlaybackSeekBar != null) {
																	recPlaybackSeekBar.setProgress(0);
																}
																playrecOnOff(false);
																if (recMp != null) {
																	recMp.release();
																	recMp = null;
																}
															}
														}
													});
												}
											}, 50L);
											logMsg("Record Play is POSSIBLLY (retry later in few ms) Seek Over ("
													+ actVideoView.getCurrentPosition() + "-("
													+ recordStartPoint + "+" + recordStartPointDeviation
													+ ") (current recMP is at "
													+ recMp.getCurrentPosition() + " Duration is "
													+ recMp.getDuration() + ")");
										}
									}
								}
								// Shown when the position's remainder after 10000 is at most 1000
								// ms, e.g. at 20400, so about once per ten seconds at a 1 s tick.
								if (toastShowACTorAPI && actVideoView.getCurrentPosition() % 10000 <= 1000) {
									showToast("Currently Playing by ACT", true);
								}
							}
							if (serviceDisconnectTimeoutPeriod != -1) {
								// A changed time text means progress: after a wait speed 1 goes to
								// the session again, the counter resets and the keep-screen-on
								// flag is cleared. An unchanged text counts a tick, reports speed
								// 0 on the first one and sets the flag.
								if (!lastTimeLine.equals(currentTimeLine)) {
									// 時間有前進：回報播放中並重置等待計數
									if (serviceDisconnectTimer > 0 && actVideoView != null) {
										sendMediaInfo(PlaybackState.STATE_PLAYING, songName,
												artistName + "（" + getText(R.string.app_name) + "）",
												album, actVideoView.getDuration(),
												actVideoView.getCurrentPosition(), 0L, 1.0F);
									}
									serviceDisconnectTimer = 0;
									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									lastTimeLine = currentTimeLine;
								} else {
									logMsg("System in Waiting for " + Integer.toString(serviceDisconnectTimer) + " sec");
									if (serviceDisconnectTimer == 0 && actVideoView != null) {
										sendMediaInfo(PlaybackState.STATE_PLAYING, songName,
												artistName + "（" + getText(R.string.app_name) + "）",
												album, actVideoView.getDuration(),
												actVideoView.getCurrentPosition(), 0L, 0.0F);
									}
									serviceDisconnectTimer++;
									getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								}
								// Once the video has shown a time, more than
								// serviceDisconnectTimeoutPeriod ticks without change pause it and
								// take the error exit. Example with 60 and a 1 s period: a time
								// frozen for 61 ticks exits.
								if (!"".equals(currentTimeLine) && serviceDisconnectTimer > serviceDisconnectTimeoutPeriod) {
									// Ends this task only; the Timer object stays in
									// playbackSeekBarTimer until the next restart, onPause or
									// onDestroy.
									cancel();
									if (actVideoView != null && actVideoView.isPlaying()) {
										actVideoView.pause();
									}
									exitOnErrorAlert();
								} else if ("".equals(currentTimeLine) && serviceDisconnectTimer > 15) {
									// 影片一直沒開始：重試最多 5 次
									if (failedRetry < 5) {
										// If the video never showed a time, every 16th tick stops
										// it and reruns extraction, up to 5 retries; after that
										// the task ends with the error exit. failedRetry above 0
										// also narrows the heights tried.
										failedRetry += 1;
										serviceDisconnectTimer = 0;
										logMsg("Video Playback Error Previously per closeSec Timer, retry "
												+ failedRetry + "'th playYoutubeVideo("
												+ String.valueOf(lVideoIdUri) + ")");
										if (actVideoView != null) {
											actVideoView.stopPlayback();
										}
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
			}, delay, period);
		} else {
			// The field is cleared so callers can test for a running timer.
			logMsg("SeekBar on Cancel");
			playbackSeekBarTimer = null;
		}
	}

    /**
     * Gate for the interstitial ads; static, so one setting serves every instance.
     */
    public static boolean bitAMbi = true;

    /**
     * Loaded ad kept across instances; initAdsNet does not load again while it is set.
     */
    private static InterstitialAd interstitialAMb;

    /**
     * Counts whole seconds while isRecording and shows the total; delay or period 0 cancels it and
     * resets the count. Example: 75 ticks show "01:15".
     */
    private void recordSeekBarTimerThread(int delay, int period) {
        if (recordSeekBarTimer != null)
            recordSeekBarTimer.cancel();

        if (delay == 0 || period == 0) {
            logMsg("Record TextView thread on Cancel");
            recordSeekBarTimer = null;
            recordLength = 0;
            return;
        }

        recordSeekBarTimer = new Timer();
        recordSeekBarTimer.schedule(new TimerTask () {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isRecording) {
                            try {
                                recordLength = recordLength + 1;
                                recTimeLengthTextView.setText(formatTime(recordLength * 1000));
                            } catch (Exception e) {
                                Log.e("API Player", "Got Exception Error on recPlaybackSeekBarTimer, Possiblly recPlaybackSeekBar is Null!");
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        }, delay, period);
    }
    /**
     * While recMp plays, updates its time text and seek bar each tick and resets the stall
     * counter, so the watchdog does not count that time.
     */
    private void recPlaybackSeekBarTimerThread(int delay, int period) {
        if (recPlaybackSeekBarTimer != null)
            recPlaybackSeekBarTimer.cancel();

        if (delay == 0 || period == 0) {
            logMsg("RecPlaybackSeekBar thread on Cancel");
            recPlaybackSeekBarTimer = null;
            return;
        }

        recPlaybackSeekBarTimer = new Timer();
        recPlaybackSeekBarTimer.schedule(new TimerTask () {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (recMp != null) {
                            try {
                                if (recMp.isPlaying()) {
                                    getRecTimesText();

                                    if (recPlaybackSeekBar != null)
                                        recPlaybackSeekBar.setProgress(recMp.getCurrentPosition());

                                    // Reset Retry Timeout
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
        }, delay, period);
    }

    /**
     * Used by the back button and the stop keys: pauses and leaves as a normal exit with
     * playCompleted false and no song change.
     */
    private void exitPlayback() {
        logMsg("Back key is pressed, Immediately Finished");
        if (actVideoView != null) {
            if (actVideoView.isPlaying())
                actVideoView.pause();
        }

        playCompleted = false;
        exitOnWellPlayback(0);
    }

    /**
     * Maps keys to the same actions as the buttons and returns true for each key it uses. Most
     * cases ignore ACTION_UP so one press acts once. On API 21 and later the play, pause, previous
     * and next media keys return false, leaving them to the MediaSession.
     */
    private boolean proceedKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
            case KeyEvent.KEYCODE_0:
            case KeyEvent.KEYCODE_S:
            case KeyEvent.KEYCODE_NUMPAD_0:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                exitPlayback(); return true;

            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_F5:
            case KeyEvent.KEYCODE_NUMPAD_2:
            case KeyEvent.KEYCODE_NUMPAD_5:
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                if (playButton != null) {
                    // performClick goes through onClick, so the key behaves like a tap, including
                    // the ad on pause.
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    playButton.performClick();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return false;

                if (actVideoView != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }
                    // Playing at speed 1. The app name is added to the artist in full-width
                    // brackets, e.g. "Artist（AppName）".
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
                    playerPlay(true);
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return false;

                if (actVideoView != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }
                    playerPlay(false);
                    showInterstitialAds();
                }
                return true;

            // Heart range 1..3; a value outside the range resets it to 0
            case KeyEvent.KEYCODE_PROG_YELLOW:
            case KeyEvent.KEYCODE_F11:
                if (favorHeartButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    // The value is set one below the next step and performClick adds one. Yellow
                    // cycles 1, 2, 3, then 0: 3 becomes 9 and the click wraps it to 0; any other
                    // start becomes 0 and then 1.
                    switch (favorHeart) {
                        case 1:
                        case 2:
                            break;
                        case 3:
                            favorHeart = 9;
                            break;
                        default:
                            favorHeart = 0;
                            break;
                    }
                    favorHeartButton.performClick();
                }
                return true;

            // Heart range 7..9; a value outside the range resets it to 6
            case KeyEvent.KEYCODE_PROG_RED:
            case KeyEvent.KEYCODE_F9:
                if (favorHeartButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    // Red cycles 7, 8, 9, then 0: 9 stays 9 and the click wraps it to 0; values
                    // outside 7 to 9 become 6 and then 7.
                    switch (favorHeart) {
                        case 7:
                        case 8:
                            break;
                        case 9:
                            favorHeart = 9;
                            break;
                        default:
                            favorHeart = 6;
                            break;
                    }
                    favorHeartButton.performClick();
                }
                return true;

            // Heart range 4..6; a value outside the range resets it to 3
            case KeyEvent.KEYCODE_EXPLORER:
            case KeyEvent.KEYCODE_PROG_GREEN:
            case KeyEvent.KEYCODE_F10:
                if (favorHeartButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    // Green cycles 4, 5, 6, then 0: 6 becomes 9 and wraps to 0; others become 3
                    // and then 4.
                    switch (favorHeart) {
                        case 4:
                        case 5:
                            break;
                        case 6:
                            favorHeart = 9;
                            break;
                        default:
                            favorHeart = 3;
                            break;
                    }
                    favorHeartButton.performClick();
                }
                return true;

            // The menu keys only bring up or extend the bar.
            case KeyEvent.KEYCODE_MENU:
            case KeyEvent.KEYCODE_TV_CONTENTS_MENU:
            case KeyEvent.KEYCODE_M:
                if (controllerBarTimer != null) {
                    controllerBarTimerDelay(2000);
                } else {
                    appearControllerBar(true);
                }
                return true;

            case KeyEvent.KEYCODE_PROG_BLUE:
            case KeyEvent.KEYCODE_F12:
                if (abPracticeButton != null) {
                    // The key stands in for pressing the A-B button: a touch down is sent 30 ms
                    // later, and key up sends a touch up while A is moving. Repeated key downs
                    // while A moves are ignored.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && ! aPntMoving) { // stop this action when aPntMoving is not finished.
                        if (controllerBarTimer != null) {
                            controllerBarTimerDelay(2000);
                        } else {
                            appearControllerBar(true);
                        }
                        // Simulate a touch down on the button shortly after the key press
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        abPracticeButton.dispatchTouchEvent(MotionEvent
                                                .obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 10,
                                                        MotionEvent.ACTION_DOWN, 10, 10, 0));
                                    }
                                });
                            }
                        }, 30);
                    }
                    if (event.getAction() == KeyEvent.ACTION_UP && aPntMoving) {
                        abPracticeButton.dispatchTouchEvent(MotionEvent
                                .obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis() + 10,
                                        MotionEvent.ACTION_UP, 10, 10, 0));   // Key released, send Up MotionEvent to Button
                    }
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return false;
                // fall through
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_PAGE_UP:
                // Acts on key down and leaves with moveToPrevNext -1; below API 21 MEDIA_PREVIOUS
                // arrives here too.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                moveToPrevious();
                return true;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    return false;
                // fall through
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                // Acts on key down and leaves with moveToPrevNext 1; below API 21 MEDIA_NEXT
                // arrives here too.
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                moveToNext();
                return true;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_B:
            case KeyEvent.KEYCODE_NUMPAD_4:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_R:
                if (rewindButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    rewindButton.performClick();
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_NUMPAD_6:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_F:
                if (forwardButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    forwardButton.performClick();
                }
                return true;

            case KeyEvent.KEYCODE_D:
            case KeyEvent.KEYCODE_NUMPAD_9:
            case KeyEvent.KEYCODE_INFO:
            case KeyEvent.KEYCODE_9:
                if (dspOffButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    dspOffButton.performClick();
                }
                return true;

            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_G:
            case KeyEvent.KEYCODE_F8:
                if (singleRepeatButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    singleRepeatButton.performClick();
                }
                return true;

            // Volume keys change the music stream with the system volume panel and are consumed.
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;

            default:
                return false;
        }
    }

    // For MediaSession
    private void setMediaSessionAndCallBack() {
        // From API 21 on, creates the session if needed, routes its callbacks to the same methods
        // as the buttons, lets it handle media buttons and transport controls, activates it and
        // sets an initial PLAYING state at position 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (mMediaSession == null) {
                logMsg("Init MediaSession");
                mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
            }
            // Each call sets a new callback, replacing the earlier one, so the session reports to
            // the instance that called last.
            mMediaSession.setCallback(new MediaSession.Callback() {
                @Override
                public boolean onMediaButtonEvent(Intent intent) {
                    logMsg("MediaSession ButtonEvent called: " + intent);
                    return super.onMediaButtonEvent(intent);
                }

                @Override
                public void onPause() {logMsg("MediaSession onPause");
                    playerPlay(false);}

                @Override
                public void onPlay() {
                    logMsg("MediaSession onPlay");
                    sendMediaInfo(PlaybackState.STATE_PLAYING, songName, artistName + "（" + getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
                    playerPlay(true);
                }

                @Override
                public void onSeekTo(long pos) {logMsg("MediaSession onSeekTo");
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }}

                @Override
                public void onSkipToPrevious() {
                    logMsg("MediaSession onSkipToPrevious");
                    moveToPrevious();}

                @Override
                public void onSkipToNext() {
                    logMsg("MediaSession onSkipToNext");
                    moveToNext();}

                @Override
                public void onRewind() {
                    logMsg("MediaSession onRewind");
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }
                    rewindButton.performClick();}

                @Override
                public void onFastForward() {
                    logMsg("MediaSession onFastForward");
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }
                    forwardButton.performClick();}
            });
            mMediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
            mMediaSession.setActive(true);
            PlaybackState mMediaPlaybackState = new PlaybackState.Builder().setActions(
                    PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_REWIND |
                            PlaybackState.ACTION_FAST_FORWARD |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(PlaybackState.STATE_PLAYING, 0, 0)
                    .build();
            mMediaSession.setPlaybackState(mMediaPlaybackState);
        }
    }

    /**
     * Does nothing below API 21 or without a session. playbackState is a PlaybackState state
     * constant. Passing elapsedRealtime with the position lets controllers extrapolate. At
     * position 30000 ms and speed 1, a controller reads 32000 two seconds later.
     */
    private void sendMediaInfo(int playbackState, String music_title, String music_artist, Bitmap albumBitmap, long totalDuration, long CurrentPosition, long track_number, float playbackSpeed) {
        if (mMediaSession != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Title, artist, cover, duration and track number go into the metadata; the callers
            // here pass 0 as the track number.
            MediaMetadata mMediaMetadata = new MediaMetadata.Builder().putString(MediaMetadata.METADATA_KEY_TITLE, music_title)
                    .putString(MediaMetadata.METADATA_KEY_ARTIST, music_artist)
                    .putBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART, albumBitmap)
                    .putLong(MediaMetadata.METADATA_KEY_DURATION, totalDuration)
                    .putLong(MediaMetadata.METADATA_KEY_TRACK_NUMBER, track_number)
                    .build();
            mMediaSession.setMetadata(mMediaMetadata);

            PlaybackState mMediaPlaybackState = new PlaybackState.Builder().setActions(
                    PlaybackState.ACTION_PLAY |
                            PlaybackState.ACTION_PAUSE |
                            PlaybackState.ACTION_REWIND |
                            PlaybackState.ACTION_FAST_FORWARD |
                            PlaybackState.ACTION_SKIP_TO_NEXT |
                            PlaybackState.ACTION_SKIP_TO_PREVIOUS)
                    .setState(playbackState, CurrentPosition, playbackSpeed, SystemClock.elapsedRealtime())
                    .build();
            mMediaSession.setPlaybackState(mMediaPlaybackState);
        }
    }
    // **** for Bitmap **** //
    public static Bitmap GetURLBitmap(URL url) {
        // Blocks the calling thread on the network; here it is called from the thumbnail thread.
        // Returns null on any exception, and decodeStream itself returns null for data it cannot
        // decode.
        try {
            URLConnection conn = url.openConnection();
            conn.connect();
            InputStream is = conn.getInputStream();
            Bitmap mBitmap = BitmapFactory.decodeStream(is);
            is.close();
            return mBitmap;
        } catch (Exception e) {
            return null;
        }
    }
    // **** AdMob Interstitial Ads **** //
    InterstitialAdLoadCallback AMbiListener = new InterstitialAdLoadCallback() {
        // The ad and its flag go into static fields so showInterstitialAds can use them later.
        @Override
        public void onAdLoaded(InterstitialAd interstitialAd) {
            interstitialAMb = interstitialAd;
            interstitialAMbiLoaded = true;
        }

        @Override
        public void onAdFailedToLoad(LoadAdError loadAdError) {
            logMsg("Admob Interstitial Ads failed to load: " + loadAdError.getMessage());
        }
    };
    /**
     * Skipped when ads are off or one is already loaded. After the SDK is initialized, the load
     * runs 5000 ms later on the UI thread.
     */
    private void initAdsNet() {
        if (bitAMbi && interstitialAMb == null) {
            MobileAds.initialize(this, new OnInitializationCompleteListener() {
                @Override
                public void onInitializationComplete(InitializationStatus initializationStatus) {
                }
            });
            logMsg("InitAdsNetwork - Admob (Interstitial)");
            // wait before loading the ad
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            logMsg("Admob Loading Interstitial Ads");
                            InterstitialAd.load(URLPlayerActivity.this.getApplicationContext(),"ca-app-pub-0000000000000000/0000000000", new AdRequest.Builder().build(), AMbiListener);

                        }
                    });
                }
            }, 5000);
        }

    }

    private static boolean interstitialAMbiLoaded = false;
    private static boolean adJustShow = false;
    /**
     * Shows the loaded ad only when ads are on and one has loaded; called on pause from the play
     * button and the pause key.
     */
    private void showInterstitialAds() {
        if (bitAMbi && interstitialAMb != null && interstitialAMbiLoaded) {
            logMsg("Display AdMob Interstitial Ads");
            adJustShow = true;

            interstitialAMb.show(this);
        }
    }
    private void showToast(String msg, boolean lengthChoice)
    {
        // With lengthChoice true an existing toast is reused with new text, so messages replace
        // each other instead of queueing; otherwise, or on first use, a new short toast is made.
        // The calls in this class pass true.
        if (lengthChoice && this.toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        toast.show();

    }

    private int getRealScreenSize(boolean XorY)
    // True is X, False is Y
    {
        // XorY true asks for the width and false the height; the window metrics serve as the
        // result when reflection fails or the API level is below 14.
        int getSize = XorY ? dm.widthPixels : dm.heightPixels;
        Exception invokeError = null;

        // Display.getRawWidth/getRawHeight before API 17, Display.getRealSize(Point) from API 17, both by reflection
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Method mGetRawW = Display.class.getMethod(XorY ? "getRawWidth" : "getRawHeight");
                getSize = (Integer) mGetRawW.invoke(this.getWindowManager().getDefaultDisplay());
            } catch (Exception e) {

                invokeError = e;
            }
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                android.graphics.Point realSize = new android.graphics.Point();
                Display.class.getMethod("getRealSize", android.graphics.Point.class).invoke(this.getWindowManager().getDefaultDisplay(), realSize);
                getSize = XorY ? realSize.x : realSize.y;
            } catch (Exception e) {

                invokeError = e;
            }
        }

        logMsg("realHeightPixels: " + Integer.toString(getSize));

        return getSize;
    }

	/**
	 * Reads the first 32 bytes and needs more than 24. ISO-8859-1 maps each byte to one char, so
	 * chars 16 to 23 are bytes 16 to 23. recStartTimeLine is set from bytes 22 and 23 even without
	 * a '$'. Returns the seven chars after '$', or "" when the marker is missing, the file is
	 * short or reading fails. Example: "$12345" then 0x30 and 0x39 return "1234509".
	 */
	private String retrieveHeaderOfRecordFile(File file)
	{
		String strHeader = "";
		InputStream is = null;
		try
		{
			is = new FileInputStream(file);
			byte []byHead = new byte[32];
			if(is.read(byHead) > 24)
			{
				strHeader = new String(byHead, StandardCharsets.ISO_8859_1);
				strHeader = strHeader.substring(16, 24);
				// bytes 22 and 23 hold the start time in hundredths of a second
				recStartTimeLine = byteToUnsignedInt(byHead[22])*256 + byteToUnsignedInt(byHead[23]);
				logMsg("      (Retrieve Header of Record file: " + strHeader + " , Start Time: " + recStartTimeLine
						+ " " + recStartTimeLine/100/60 + ":" + recStartTimeLine/100%60 + ")");
				if(strHeader.startsWith("$"))
					strHeader = strHeader.substring(1);
				else
					strHeader = "";
			}
			else
			{
				strHeader = "";
			}
		} catch (IOException e) {
			
			strHeader = "";
			logMsg("      (Exception during Retrieve Header of Record file!)");
			e.printStackTrace();
			if (is != null) {
				try {
					is.close();
				} catch (IOException e1) {
				}
			}
			return strHeader;
		}
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				
				logMsg("      (Exception during Retrieve Header of Record file!)");
				e.printStackTrace();
			}
		}
		return strHeader;
	}

	/**
	 * The shift adds nothing, so the result is b & 0xff; a byte of -56 gives 200.
	 */
	public static int byteToUnsignedInt(byte b) {
		return 0x00 << 24 | b & 0xff;
	} 

	/**
	 * Wraps StorageManager's getVolumePaths and getVolumeState, looked up by reflection in the
	 * constructor; the methods return null when the call fails. As an inner class it uses the
	 * activity's getSystemService.
	 */
	public class StorageList {
		private StorageManager mStorageManager;
		private Method mMethodGetPaths;
		private Method mMethodGetPathsState;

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

		/*
		 * Get Volume paths
		 */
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

		/*
		 * Get Volume Path's state
		 */
		public String getVolumeState(String path) {
			try {
				return (String) mMethodGetPathsState.invoke(mStorageManager,
						path);
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			}
			return null;
		}

		/*
		 * Get last Mounted Volume Path
		 */
		public String getlastMountedVolumePath() {
			// Scans from the last path down to index 1 for the first mounted one; index 0 is
			// reached only as the stop point. The path is returned only if it is mounted and
			// contains "card" in any case. Example: ["/mnt/a", "/mnt/card1"], both mounted,
			// returns the second. An empty array makes the index -1, and the exception caught
			// below leaves null.
			String[] volumePaths = null;
			String LastMountedVolumePath = null;
			try {
				volumePaths = (String[]) mMethodGetPaths.invoke(mStorageManager);
				int i = volumePaths.length;
				while (--i > 0
						&& !getVolumeState(volumePaths[i]).equalsIgnoreCase(
								"mounted"));
				if (getVolumeState(volumePaths[i]).equalsIgnoreCase("mounted")
						&& (volumePaths[i].toLowerCase().contains("card")))
					LastMountedVolumePath = volumePaths[i];
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (InvocationTargetException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return LastMountedVolumePath;
		}
	}

	/**
	 * The body is empty, so the messages built at the call sites are discarded.
	 */
	private void logMsg(String msg) {
	}

	/**
	 * Empty body; calls have no effect.
	 */
	public void updateProgress(String msg) {
	}

	/**
	 * Holds one message string set by its constructor.
	 */
	private class ProgressUpdateInfo {
		public String mMsg;

		public ProgressUpdateInfo(String pMsg) {
			mMsg = pMsg;
		}
	}

}
