package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Timer;
import java.util.TimerTask;

public class URLPlayerActivity extends Activity implements View.OnClickListener {
	private ImageButton abPracticeButton, playButton;
	private TextView aPntTextView, bPntTextView;
	private RelativeLayout relativeLayoutPlaySeekBar;

	private static RelativeLayout.LayoutParams params;
	protected ProgressBar mProgressBar;
	private SeekBar playbackSeekBar;
	private static VideoView actVideoView;
	private static MediaPlayer recMp;
	private MyCustomRelativeLayout relativeLayoutPlayerBase;
	private SystemUiHider mSystemUiHider;

	private static int pntAdder;
	private static String calledFrom = "";
	private static String artistName = "", songName = "", songId = "";
	/**
	 * Static, so these values are shared by every instance and outlast the activity being
	 * recreated.
	 */
	private static boolean returnMainActivity = false, tryAPIifACTfail = true, syncPlayRecordFile = false, onLineSong = false, recordOn = false,
			playingRecOn = false, displayOn = true, playCompleted = true, lockPlaybackView = false, playORpause = true, callerResult = false;
	private static int aPntPractice = -123, bPntPractice = 0, seekToSec = 0, closeSec = 0, favorHeart = -1, orgFavorHeart = 0, lowStream = 2;
	private static Intent mIntent = null;
	private static Bundle bundle = null;
	private static Uri lVideoIdUri;
	private static Bitmap album;

	private static RelativeLayout blackRelLayout;
	protected Timer controllerBarTimer;

	private static boolean aPntMoving = false;
	private static Window mywindow = null;

	private void moveABpoint() {
		if (controllerBarTimer != null) {
			controllerBarTimerDelay(2000);
		} else {
			appearControllerBar(true);
		}
		// aPntPractice -123 means no A point is set. The first press places A one step before B,
		// later presses move it back by pntAdder, and a press at 0 clears it, which hides both
		// markers below.
		if (aPntPractice == -123) {
			aPntPractice = bPntPractice - pntAdder;
		} else if (aPntPractice > 0) {
			aPntPractice -= pntAdder;
		} else if (aPntPractice == 0) {
			aPntPractice = -123;
		}
		if (aPntPractice != -123) {
			aPntPractice = aPntPractice < 0 ? 0 : aPntPractice;
			int[] selfLocates = new int[2];
			relativeLayoutPlaySeekBar.getLocationOnScreen(selfLocates);
			int[] playSeekLocates = new int[2];
			playbackSeekBar.getLocationOnScreen(playSeekLocates);
			params = new RelativeLayout.LayoutParams((int) (18 * getResources().getDisplayMetrics().density),
					(int) (18 * getResources().getDisplayMetrics().density));
			// Position of the 18dp marker measured from the container's left edge: seek bar offset
			// plus padding plus the track share for aPntPractice, minus the marker width. With
			// density 2, offset 60, padding 10, width 520, max 100000 and A at 50000: 60 + 10 +
			// 500 * 50000 / 100000 - 36 = 284.
			params.leftMargin = playSeekLocates[0] - selfLocates[0]
					+ playbackSeekBar.getPaddingLeft()
					+ (playbackSeekBar.getWidth() - playbackSeekBar.getPaddingLeft() - playbackSeekBar.getPaddingLeft())
					* aPntPractice / playbackSeekBar.getMax()
					- (int) (18 * getResources().getDisplayMetrics().density);
			aPntTextView.setLayoutParams(params);
			aPntTextView.setVisibility(View.VISIBLE);
			aPntTextView.invalidate();
			actVideoView.seekTo(aPntPractice);
			playbackSeekBar.setProgress(actVideoView.getCurrentPosition());

			// One-shot repeat after 100 ms on the UI thread, since it touches views. Each round
			// adds 150 to pntAdder, so the A point moves back faster the longer aPntMoving stays
			// true.
			Timer atmr = new Timer();
			atmr.schedule(new TimerTask() {
				@Override
				public void run() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							cancel();
							pntAdder += 150;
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
	 * Hours appear only when nonzero: 3,725,000 ms gives "1:02:05", and 65,000 ms gives "01:05".
	 */
	private String formatTime(int msNumber) {
		int sec = msNumber / 1000;
		int m = sec / 60;
		int h = m / 60;
		return (h == 0 ? "" : h + ":") + String.format("%02d:%02d", (m % 60), (sec % 60));
	}

	private String getTimesText() {
		// With no player, the last formatted times are shown again.
		if (actVideoView != null) {
			int currentPosition = actVideoView.getCurrentPosition();
			int duration = actVideoView.getDuration();
			currentTimeLine = formatTime(currentPosition);
			totalTimeLength = formatTime(duration);
		}
		return String.format("(%s/%s)", currentTimeLine, totalTimeLength);
	}

	private String getRecTimesText() {
		if (recMp != null) {
			int currentPosition = recMp.getCurrentPosition();
			int duration = recMp.getDuration();
			recCurrentTimeLine = formatTime(currentPosition);
			recTotalTimeLength = formatTime(duration);
		}
		return String.format("(%s/%s)", recCurrentTimeLine, recTotalTimeLength);
	}

	String currentTimeLine, totalTimeLength;
	String recCurrentTimeLine, recTotalTimeLength;

	private void setupView() {
		relativeLayoutPlayerBase = (MyCustomRelativeLayout) findViewById(R.id.relativeLayoutPlayerBase);
		actVideoView = (VideoView) findViewById(R.id.url_videoView);

		relativeLayoutPlayerBase.setVisibility(View.VISIBLE);
		relativeLayoutPlayerBase.setEventListener(new MyCustomRelativeLayout.IMyEventListener() {
			@Override
			public void onEventOccurred() {
				appearControllerBar(true);
				// SCREEN_ORIENTATION_LOCKED exists only from API 18, so older devices keep their
				// current orientation behaviour.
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

	private void exitOnWellPlayback(int moveToPrevNext) {
		if (mSystemUiHider != null) {
			mSystemUiHider.show();
		}
		bundle.putString("failedOnACTorAPI", "Pass");
		returnMainActivity = true;
		bundle.putBoolean("playCompleted", playCompleted);
		bundle.putInt("moveToPrevNext", moveToPrevNext);
		bundle.putBoolean("displayOn", displayOn);
		// -1 tells the caller the favourite mark did not change from orgFavorHeart.
		bundle.putInt("favorHeart", favorHeart == orgFavorHeart ? -1 : favorHeart);
		bundle.putString("songId", songId);
		bundle.putBoolean("lockPlaybackView", lockPlaybackView);
		// "API" means this activity was started by the API player, so the result reports both
		// outcomes.
		if (!"API".equals(calledFrom)) {
			bundle.putString("failedOnACTorAPI", "Pass");
		} else {
			bundle.putString("failedOnACTorAPI", callerResult ? "Both Pass" : "API Fail but ACT Pass");
		}

		mIntent.putExtras(bundle);
		setResult(RESULT_OK, mIntent);
		finish();
	}

	private void exitOnErrorAlert() {
		if (mSystemUiHider != null) {
			mSystemUiHider.show();
		}
		returnMainActivity = true;

		try {
			if (actVideoView != null) {
				actVideoView.pause();
				// Nulled so later calls skip the player that already failed.
				actVideoView = null;
			}
			if (!"API".equals(calledFrom)) {
				bundle.putString("failedOnACTorAPI", "ACT Fail");
				// Fall back to the API player only once. callIntoPlayer is static, so the guard
				// also holds across new instances of this activity.
				if (tryAPIifACTfail && abilityYouTubeService) {
					if (!callIntoPlayer) { // guard against repeated runs
						logMsg("ACT playback failed, try API playback");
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
						// The API player is told not to fall back again, so the two players cannot
						// relaunch each other in a loop.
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

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		String equest;
		switch (requestCode) {

			case 0: {
				equest = "YouTube ACT Play Returned";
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
							logMsg(equest + ": playCompleted=" + Boolean.toString(playCompleted)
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
				// Forwards the API player's outcome as this activity's result. If it returned no
				// data, the current values are sent with an empty failure text and
				// RESULT_CANCELED.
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

	private void moveToPrevious() {
		logMsg("Move to Previous Song");
		exitOnWellPlayback(-1);
	}

	private void moveToNext() {
		logMsg("Move to Next Song");
		exitOnWellPlayback(1);
	}

	private void playerPlay(boolean pOp) {
		playORpause = pOp;

		if (pOp == true) {
			if (actVideoView != null) {
				actVideoView.start();
				sendMediaInfo(PlaybackState.STATE_PLAYING,songName,
						artistName + "（" + (String) getText(R.string.app_name) + "）",
						album, actVideoView.getDuration(),
						actVideoView.getCurrentPosition(), 0, 1);
			}
			if (playButton != null) {
				playButton.setImageResource(R.drawable.pause);
			}
			// The seek bar updates start after 500 ms and repeat every second. (0, 0) below is
			// used for the paused state.
			playbackSeekBarTimerThread(500, 1000);
			// The screen is kept on only while playing.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			if (actVideoView != null) {
				actVideoView.pause();
				sendMediaInfo(PlaybackState.STATE_PAUSED,songName,
						artistName + "（" + (String) getText(R.string.app_name) + "）",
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

	private int systemBacklightValue;
	private static WindowManager.LayoutParams lp;
	private static boolean toastShowACTorAPI = false, callIntoPlayer = false, singleRepeatPlay = false, abilityYouTubeService = false;

	private void displayOnOff(boolean OnOff, boolean switchButton) {

		if (OnOff == true) {
			logMsg("Display is switched to On !");
			// Brightness is restored only when the display was off or the button forces it.
			if (!displayOn || switchButton) {
				// A mode value of 1 is automatic brightness. The saved value is mapped to 63..255:
				// 0 gives 63 (about 0.25), and 255 gives 255 (1.0).
				if (1 == Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE, -1)) {
					// automatic brightness mode: map the saved value into the upper range
					int brightnessModeOn = (systemBacklightValue + 1) * 3 / 4 + 64 - 1;
					lp.screenBrightness = brightnessModeOn / 255f;
				} else {
					lp.screenBrightness = systemBacklightValue / 255f;
				}
				mywindow.setAttributes(lp);
			}
		} else {
			logMsg("Display is switched to Off !");
			try {
				// Saves the system brightness before dimming so that turning the display on can
				// restore it. If the read fails, the previous saved value is kept.
				systemBacklightValue = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e) {
			}
			// Dims only this window to 1% and leaves the system setting as it was.
			lp.screenBrightness = 1 / 100f;
			mywindow.setAttributes(lp);
		}
	}
}
