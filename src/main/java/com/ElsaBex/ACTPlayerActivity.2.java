package com.ElsaBex;

import android.Manifest;
import android.annotation.SuppressLint;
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
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class ACTPlayerActivity extends Activity implements View.OnClickListener {

	private MyCustomRelativeLayout relativeLayoutPlayerBase;
	private SystemUiHider mSystemUiHider;
	private static String sdCardPath, toPath;
	private static boolean playCompleted = true, playORpause = true;
	private static int failedRetry = 0;
	private static int stopPosition = -1;
	private static int serviceDisconnectTimeoutPeriod = -1, serviceDisconnectTimer;
	private static MediaSession mMediaSession = MainActivity.mMediaSession;
	private static Uri lVideoIdUri;
	private static boolean showCfmPlayQuality = true, displayOn = true, onLineSong = false, syncPlayRecordFile = false, toastShowACTorAPI = false, callerResult = false, abilityYouTubeService = false;
	private static String calledFrom = "", songId = "", artistName = "", songName = "";
	private static int seekToSec, closeSec, lowStream = 2, favorHeart = -1;
	private static AudioManager mAudioManager; // 音訊管理
	private static NotificationManager notificationManager;
	private static DisplayMetrics dm = new DisplayMetrics();
	private static VideoView actVideoView;
	private static Window mywindow;
	private static WindowManager.LayoutParams lp;
	private static boolean singleRepeatPlay = false, tryAPIifACTfail = true, testAPIafterACT = false, recordOn = false, isRecording = false, playingRecOn = false, appearPlayrecButton = false, playingRecOnActivityPause = false;
	private static int showAlert, orgFavorHeart, recordStartPointDeviation = 0;
	private static MediaPlayer recMp;
	private static File recordFile;
	private static String recFileName = "";
	String recTotalTimeLength, recCurrentTimeLine;
	private ImageButton dspOffButton;
	private PopupWindow mPopupWindow;
	private static Bundle bundle = null;
	private static Intent mIntent;
	private int systemBacklightValue;
	private static boolean lockPlaybackView = false;
	private static boolean backgroundPlay = false;
	public static boolean alreadyDestroy = true;
	private static RelativeLayout blackRelLayout;
	private static Bitmap album;
	private static boolean returnMainActivity;
	private static long lastBlackRelLayoutClickDownMS = 0L;
	protected Timer controllerBarTimer;
	View.OnTouchListener actVideoViewTouchListener;

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.player_act_player);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// On FROYO and older the player is always landscape; otherwise rotationMode 1 gives
		// portrait, 2 gives sensor landscape, and any other value keeps the default orientation.
		if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.FROYO) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			if (MainActivity.rotationMode == 1)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			else if (MainActivity.rotationMode == 2)
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		if (MainActivity.mainContext == null) {
			MainActivity.mainContext = getApplicationContext();
		}

		/*
		 * Get Settings for Brightness
		 */
		mywindow = getWindow();
		lp = mywindow.getAttributes();
		// If the brightness setting is missing, systemBacklightValue stays 0.
		try {
			systemBacklightValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
		}
		mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		logMsg("===== ACT Player Create =====");
		// Static state persists across activity instances in the process, so every create resets
		// it here before the extras are applied.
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

		final String selectedMenu = savedInstanceState != null ? savedInstanceState.getString("selectedMenu") : null;
		mIntent = getIntent();
		// Extras are read only when no saved "selectedMenu" is present; otherwise the static
		// fields keep the values from the previous instance, since statics outlive the activity.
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
		// Replaces the extras bundle only after its values were copied into the static fields
		// above; putExtras merges playCompleted=false into the intent's existing extras.
		bundle = new Bundle();
		bundle.putBoolean("playCompleted",false);
		mIntent.putExtras(bundle);
		lVideoIdUri = getIntent().getData();
		@SuppressWarnings("unused")
		String dateStamp = new SimpleDateFormat("yyyyMMdd").format(new Date());

		setupView();
		// Android 4.1 and 4.1.1 are excluded from the system UI hider
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && !Build.VERSION.RELEASE.equals("4.1.1") && !Build.VERSION.RELEASE.equals("4.1")) {
			mSystemUiHider = SystemUiHider.getInstance(ACTPlayerActivity.this, relativeLayoutPlayerBase, 6);
			mSystemUiHider.setup();
			mSystemUiHider.setOnVisibilityChangeListener(new SystemUiHider.OnVisibilityChangeListener() {
				@Override
				public void onVisibilityChange(boolean visible) {
					if (visible && !returnMainActivity) {
						appearControllerBar(true);
						// SCREEN_ORIENTATION_LOCKED exists only from API 18.
						if (android.os.Build.VERSION.SDK_INT >= 18) {
							setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED); // Lock current screen orientation
						}
					}
				}
			});
		}
		// Recordings go to external storage only when it is mounted and writable by permission;
		// otherwise they go to the app's private files directory.
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			if (ContextCompat.checkSelfPermission(ACTPlayerActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				sdCardPath = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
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
		toPath = sdCardPath + "/ElsaBex/Rec/";
		File file = new File(toPath);
		if (!file.exists()) {
			file.mkdirs();
		}

		// The dash is added only when artistName is not blank; artist "A" and song "B" give
		// "A-B.amr", and a blank artist gives "B.amr".
		recFileName = artistName + ("".equals(artistName.trim()) ? "" : "-") + songName + ".amr";
		// Characters that are not usable in file names are swapped, so "AC/DC: Hits?" becomes
		// "AC,DC_ Hits.amr".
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
		// An existing recording enables the play-recording button; the player is prepared only to
		// read its length, and on failure both time texts fall back to "00:00".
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

		// recMp is always released here because it was needed only for the time texts.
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
					// Two releases less than 1000 ms apart click the display-off button; the stamp
					// is updated on every release, so a third quick tap toggles again.
					if (currentTime - lastBlackRelLayoutClickDownMS < 1000)
						dspOffButton.performClick();
					lastBlackRelLayoutClickDownMS = currentTime;
					break;
				case MotionEvent.ACTION_DOWN:
					// While the bar's timer is running, a touch only extends it instead of showing
					// the bar again.
					if (controllerBarTimer != null) {
						controllerBarTimerDelay(1000); // 再多延遲一秒
					} else {
						appearControllerBar(true);
					}
					// Consuming ACTION_DOWN is required for this listener to receive the following
					// ACTION_UP.
					return true;
				}
				return true;
			}
		});

		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Everything after this depends on the video Uri, so the activity finishes early without
		// it.
		if (lVideoIdUri == null) {
			logMsg("Lack of Video ID !");
			finish();
			return;
		} else {
			// The bundled image is set first so the album art has a value while the download runs
			// or if it fails.
			album = BitmapFactory.decodeResource(getResources(),
					R.drawable.elsabex360);
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// The video id is the text after the last "="; "watch?v=abc" gives "abc".
						// With no "=", lastIndexOf is -1 and the whole string is used.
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
			
			actVideoView.setOnTouchListener(actVideoViewTouchListener);
		}

		// Retry and disconnect counters restart before the seek bar timer and playback begin.
		serviceDisconnectTimer = 0;
		failedRetry = 0;
		playbackSeekBarTimerThread(500, 1000);
		playYoutubeVideo(lVideoIdUri.toString());

		// The display is turned off only after playback has been started.
		if (!displayOn)
			displayOnOff(false, false);
		Timer popupWindowsTimer = new Timer();
		// Runs once, 500 ms after scheduling, on the UI thread; recording mode takes priority over
		// playing a recording.
		TimerTask myPopupWindowsTask = new TimerTask() {
			@Override
			public void run() {
				ACTPlayerActivity.this.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						cancel(); // 執行完畢後,把自己刪除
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
	
}
