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
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player for a video URI given as intent data. State lives in static fields shared by
 * all instances and is reset in onCreate.
 */
public class URLPlayerActivity extends Activity implements View.OnClickListener {
    public static boolean alreadyDestroy = true;
    private static Intent mIntent;
    private static VideoView actVideoView;
    private static boolean testAPIafterACT;

    private static Uri lVideoIdUri;
    private static boolean onLineSong;
    private static boolean tryAPIifACTfail = true;
    private static String songId = "", calledFrom = "";
    private static boolean callerResult;

    private static boolean syncPlayRecordFile;
    private static boolean recordOn = false, isRecording = false, playingRecOn = false;
    private static String sdCardPath, toPath, recFileName = "";
    private static File recordFile;
    private static MediaPlayer recMp;
    private static boolean playingRecOnActivityPause = false;
    private static int recordStartPointDeviation = 0;

    private static AudioManager mAudioManager;
    private static NotificationManager notificationManager;
    private static Bundle bundle;
    private static boolean backgroundPlay;
    private static String songName = "", artistName = "";
    private static boolean returnMainActivity;
    private static int orgFavorHeart, favorHeart = -1;
    private static int showAlert, lowStream = 2, seekToSec, closeSec;
    private static boolean showCfmPlayQuality = true, abilityYouTubeService,
            toastShowACTorAPI, displayOn = true, lockPlaybackView;
    private static boolean appearPlayrecButton = false, playCompleted = true;
    private static boolean playORpause = true, singleRepeatPlay;
    private static int failedRetry, stopPosition = -1;

    private static int serviceDisconnectTimeoutPeriod = -1, serviceDisconnectTimer;
    private static Window mywindow;
    private static WindowManager.LayoutParams lp;
    private static DisplayMetrics dm = new DisplayMetrics();
    private static Bitmap album;
    private static RelativeLayout blackRelLayout;
    private static long lastBlackRelLayoutClickDownMS = 0L;

    /**
     * The value is taken when the class loads. It is read again in onCreate so that a session
     * MainActivity creates later is picked up.
     */
    private static MediaSession mMediaSession = MainActivity.mMediaSession;
    protected Timer controllerBarTimer;
    private MyCustomRelativeLayout relativeLayoutPlayerBase;
    private PopupWindow mPopupWindow;
    private ImageButton dspOffButton;
    private SystemUiHider mSystemUiHider;
    String recCurrentTimeLine;
    String recTotalTimeLength;
    private int systemBacklightValue;
    View.OnTouchListener actVideoViewTouchListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.player_url_player);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Up to SDK 8 the player is always landscape. Otherwise rotationMode 1 gives portrait, 2
        // gives sensor landscape, and any other value keeps the default.
        if (Build.VERSION.SDK_INT <= 8) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if (MainActivity.rotationMode == 1)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else if (MainActivity.rotationMode == 2)
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        // This fills the shared context when the player starts before MainActivity has set it.
        if (MainActivity.mainContext == null) MainActivity.mainContext = getApplicationContext();
        mywindow = getWindow();
        lp = mywindow.getAttributes();
        // If the brightness setting is missing, systemBacklightValue stays 0.
        try {
            systemBacklightValue = Settings.System.getInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
        }

        mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        logMsg("===== URL Player Create =====");
        // alreadyDestroy is true before the first create and false from here on.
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

        // When saved state holds selectedMenu, the extras are skipped and the static fields keep
        // the values from the previous instance.
        String selectedMenu = (savedInstanceState == null) ? null : savedInstanceState
                .getString("selectedMenu");

        mIntent = getIntent();
        if (selectedMenu == null) {
            bundle = mIntent.getExtras();
            if (bundle != null) {
                // Bundle getters return false, 0 or null for a missing key, so every absent extra
                // overwrites the field default: lowStream 2 becomes 0, tryAPIifACTfail true
                // becomes false, favorHeart -1 becomes 0, and displayOn false later turns the
                // screen off.
                try {
                    backgroundPlay = bundle.getBoolean("backgroundPlay");
                    showAlert = bundle.getInt("showAlert");
                    showCfmPlayQuality = bundle.getBoolean("showCfmPlayQuality");
                    seekToSec = bundle.getInt("seekToSec");
                    closeSec = bundle.getInt("closeSec");
                    lowStream = bundle.getInt("lowStream");
                    displayOn = bundle.getBoolean("displayOn");
                    abilityYouTubeService = bundle.getBoolean("abilityYouTubeService");
                    toastShowACTorAPI = bundle.getBoolean("toastShowACTorAPI");
                    calledFrom = bundle.getString("calledFrom");
                    callerResult = bundle.getBoolean("callerResult");
                    songId = bundle.getString("songId");
                    artistName = bundle.getString("artistName");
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

        // This runs only after the extras are read, because it replaces the static bundle.
        // putExtras merges playCompleted=false into the launching intent's existing extras.
        bundle = new Bundle();
        bundle.putBoolean("playCompleted", false);
        mIntent.putExtras(bundle);

        Uri data = getIntent().getData();
        lVideoIdUri = data;

        DateFormat df = new SimpleDateFormat("yyyyMMdd");    // 先把日期字串轉出來
        String date = df.format(new Date());

        // 產生畫面的 View
        setupView();

        if (Build.VERSION.SDK_INT >= 16) {
            // On 4.1 and 4.1.1 no SystemUiHider is created, so the visibility listener below never
            // runs there.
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
                                // Once the system UI shows and we are not returning to the main
                                // screen, the controller bar appears. On SDK 18+ the current
                                // orientation is then locked.
                                if (visible && !returnMainActivity) {
                                    appearControllerBar(true);
                                    // 顯示後鎖定目前的螢幕方向
                                    if (Build.VERSION.SDK_INT >= 18) {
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
        // The result of mkdirs is not checked. If it fails, the recording simply does not exist
        // and the button stays hidden.
        if (!dir.exists()) dir.mkdirs();    // 路徑不存在就建立一個

        // 以歌手與歌名組成要找的音檔檔名
        recFileName = artistName + ((!"".equals(artistName.trim())) ? "-" : "")
                + songName + ".amr";

        // 檔名中有不相容字元就改掉；"\，/，:，*，?，"，<，>，|"
        recFileName = recFileName.replace("\\", ",").replace("/", ",").replace(":", "_");
        // For example, "AC/DC: Live?" becomes "AC,DC_ Live", so "AC,DC_ Live.amr" when no artist
        // prefix is added.
        recFileName = recFileName.replace("*", "_").replace("?", "").replace("<", "(");
        recFileName = recFileName.replace(">", ")").replace("|", "_").replace("\"", "'");

        // Check Rec File is that or not.
        recordFile = new File(toPath + recFileName);
        // The play-recording button depends only on whether the file for this artist and song
        // exists.
        if (recordFile.exists()) {
            // Enable playing recording
            appearPlayrecButton = true;
            try {
                recMp = new MediaPlayer();
                recMp.setDataSource(toPath + recFileName);
                recMp.prepare();
                getRecTimesText();
            } catch (Exception e) {
                // When the recording cannot be prepared, both time labels show zero instead of a
                // length.
                recCurrentTimeLine = "00:00";
                recTotalTimeLength = "00:00";
                logMsg("Get recMp Length is failed on Exception !");
                e.printStackTrace();
            }
        } else appearPlayrecButton = false;
        // The player is needed only to read the length, so it is released whether or not prepare
        // succeeded.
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
                        // The time is stored on every release, so two releases 800 ms apart
                        // trigger the display-off click. A third release 800 ms later triggers it
                        // again.
                        if (currentTimeMillis - lastBlackRelLayoutClickDownMS < 1000) {
                            dspOffButton.performClick();    // 1秒內第2次點選就模擬一次 DisplayOFF 的按鈕點選
                        }
                        lastBlackRelLayoutClickDownMS = currentTimeMillis;
                        break;
                }
                // Returning true consumes every event, so touches never reach views under the
                // black layer.
                return true;
            }
        });

        // 設定螢幕常亮
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // finish() does not stop onCreate. The code below still runs with a null URI, which is why
        // playback is guarded again.
        if (lVideoIdUri == null) {
            logMsg("Lack of Video ID !");
            finish();
        } else {
            // The default cover is set before the download starts, so a cover exists while the
            // thumbnail loads. A MalformedURLException also leaves it in place.
            album = BitmapFactory.decodeResource(this.getResources(),
                    R.drawable.elsabex360);

            // 在背景執行緒下載影片縮圖作為封面
            new Thread(new Runnable() {
                public void run() {
                    URL ulrn = null;
                    try {
                        // The video id is everything after the last "=" of the URI. For example,
                        // "...watch?v=abc" gives ".../vi/abc/0.jpg".
                        ulrn = new URL("http://img.youtube.com/vi/" +
                                lVideoIdUri.toString().substring(
                                        lVideoIdUri.toString().lastIndexOf("=") + 1) +
                                "/0.jpg");
                        album = GetURLBitmap(ulrn);
                    } catch (MalformedURLException e) {
                    } catch (Exception e) {
                        album = BitmapFactory.decodeResource(getResources(), R.drawable.elsabex360);
                    }
                }
            }).start();

            actVideoView.setOnTouchListener(actVideoViewTouchListener);
        }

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

        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Inside this Runnable, cancel() resolves to the enclosing TimerTask, so
                        // the task ends itself after one run.
                        cancel();
                        // Recording takes priority over playing a recording when both flags arrive
                        // set.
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

}
