package com.ElsaBex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Timer;
import java.util.TimerTask;

public class URLPlayerActivity extends Activity implements View.OnClickListener {

	// Replay a Songs (A-B Practice)
	private static int aPntPractice = -123;
	private static int bPntPractice;
	// VideoView
	private static VideoView actVideoView;
	private static Bitmap album;
	private static String artistName = "";
	private static String songName = "";
	// Display off button
	private static boolean displayOn = true;
	private static int failedRetry;
	private static int favorHeart = -1;
	private static Uri lVideoIdUri;
	private static boolean lockPlaybackView;
	private static boolean onLineSong;
	private static RelativeLayout.LayoutParams params;
	// 錄音回放
	private static MediaPlayer recMp;
	private static int serviceDisconnectTimeoutPeriod = -1;
	private static int serviceDisconnectTimer;
	private static boolean singleRepeatPlay;
	private static boolean toastShowACTorAPI;
	private static DisplayMetrics dm = new DisplayMetrics();
	private static boolean playingRecOn = false;
	private static int recordStartPoint = 0;
	// 調整錄音樂跟伴唱同步用
	private static int recordStartPointDeviation = 0;
	private static boolean appearPlayrecButton = false;

	private TextView aPntTextView;
	private ImageButton abPracticeButton;
	private TextView bPntTextView;
	private ImageButton backButton;
	private ImageButton dspOffButton;
	// 最愛鈕鈕
	private ImageButton favorHeartButton;
	private ImageButton forwardButton;
	private LinearLayout linearLayoutControllerButtons;
	private LinearLayout linearLayoutSeekBar;
	private LinearLayout linearLayoutTubeController;
	private ImageButton lockButton;
	private PopupWindow mPopupWindow;
	private ImageButton nextSongButton;
	private ImageButton playButton;
	// SeekBar
	private SeekBar playbackSeekBar;
	protected Timer playbackSeekBarTimer;
	private ImageButton playrecButton;
	private ImageButton prevSongButton;
	// 檢視錄音回放SeekBar
	private SeekBar recPlaybackSeekBar;
	private TextView recTimeLengthTextView;
	private TextView recTimeLineTextView;
	private ImageButton recordButton;
	private RelativeLayout relativeLayoutPlaySeekBar;
	private RelativeLayout relativeLayoutRecSeekBar;
	private RelativeLayout relativeLayoutSyncPlay;
	private ImageButton rewindButton;
	private ImageButton singleRepeatButton;
	// 歌曲資訊 view
	private TextView songinfoTextView;
	private ImageButton syncPlayButton;
	private TextView syncPlayTextView;
	// 時間顯示 view
	private TextView timeLengthTextView;
	private TextView timeLineTextView;
	String lastTimeLine;
	String currentTimeLine;
	String totalTimeLength;
	String recTotalTimeLength;
	View.OnTouchListener abPracticeButtonTouchListener;
	View.OnLongClickListener favorHeartButtonLongClickListener;
	View.OnTouchListener syncPlayButtonTouchListener;
	SeekBar.OnSeekBarChangeListener playbackSeekBarChangeListener;
	View.OnTouchListener playbackSeekBarTouchListener;
	SeekBar.OnSeekBarChangeListener recPlaybackSeekBarChangeListener;
	View.OnTouchListener recPlaybackSeekBarTouchListener;
	View.OnTouchListener popupWindowTouchListener;
	View.OnKeyListener popupWindowKeyListener;

	/**
	 * Builds the playback controller popup, finds its views and sets them from the static player
	 * state. The listener fields are read here, so they must be assigned before this runs; a null
	 * one leaves that event unhandled.
	 */
	private void initPopuptWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.player_mediacontrols, null);
		view.setFocusable(true);
		view.setFocusableInTouchMode(true);
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The constructor passed focusable true; this later call overrides it, so the popup does
		// not take window focus.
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
		// Alpha 119 of 255 leaves the A and B marker backgrounds a little under half opaque.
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
			// One LayoutParams instance is shared by every button below, so changing it changes
			// all of them. This local hides the static field of the same name.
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
		proceedLockButton(lockPlaybackView);
		// "".endsWith(s) is true only when s is empty, so the length and seek bar are set only
		// once a total length string exists.
		if (!"".endsWith(totalTimeLength)) {
			timeLengthTextView.setText(totalTimeLength);
			playbackSeekBar.setMax(actVideoView.getDuration());
			playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
		}
		if (artistName != null && songName != null) {
			// A blank artist shows the song name alone; otherwise the text is "artist  :  song".
			songinfoTextView.setText(("".equals(artistName.trim()) ? "" : artistName + "  :  ") + songName);
		}
		// 錄音元件只在有麥克風的裝置上顯示
		if (getPackageManager().hasSystemFeature("android.hardware.microphone")
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
			if (!appearPlayrecButton) {
				showPlayRecordComponents(false);
			} else {
				showPlayRecordComponents(true);
				// 同步偏移量以 300ms 為一格顯示
				if (recordStartPointDeviation > 0) {
					// Integer division by 300 truncates; a deviation of 650 shows "-2" and -650
					// shows "+2". A positive deviation is shown with a minus sign.
					syncPlayTextView.setText("-" + Math.abs(recordStartPointDeviation / 300));
					syncPlayTextView.setTextColor(-8947713);
				} else if (recordStartPointDeviation < 0) {
					syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / 300));
					syncPlayTextView.setTextColor(-34953);
				} else {
					syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / 300));
					syncPlayTextView.setTextColor(-8947849);
				}
				if (!"".equals(recTotalTimeLength)) {
					recTimeLengthTextView.setText(recTotalTimeLength);
				}
			}
		} else {
			// With no microphone the recording views are removed from their layouts, not just
			// hidden, so they take no space.
			recordButton.setVisibility(View.INVISIBLE);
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
			// Portrait hides the A-B, rewind and forward buttons and drops the right padding.
			// Landscape uses 23dp, for example 46px at density 2.0.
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
		// This comes after the microphone branch, so an online song hides the record button even
		// when recording components were shown.
		if (onLineSong) {
			recordButton.setVisibility(View.GONE);
		}
		linearLayoutTubeController.setVisibility(View.VISIBLE);
	}

	/*
	 * 定時更新 SeekBar、A-B 循環、錄音回放同步以及播放逾時檢查；delay 或 period 為 0 時停止.
	 */
	private void playbackSeekBarTimerThread(int delay, int period) {
		// At most one timer from this method runs at a time. Passing 0 for delay or period only
		// stops it. The 50ms one-shot timers started below are not stopped by this.
		if (playbackSeekBarTimer != null) {
			playbackSeekBarTimer.cancel();
		}
		if (delay != 0 && period != 0) {
			playbackSeekBarTimer = new Timer();
			playbackSeekBarTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					// TimerTask runs on a background thread; view and player calls are posted to
					// the UI thread.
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
									if (playingRecOn && recMp != null) {
										// The recording lines up at video position
										// recordStartPoint + recordStartPointDeviation. With 10000
										// + 300 and the video at 9000, 9000 + 2000 >= 10300 still
										// counts as inside, and the recording's target is -1300.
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
												// A negative target, for a video up to 2000ms before
												// the offset, is clamped to 0.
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
											new Timer().schedule(new TimerTask() {
												@Override
												public void run() {
													runOnUiThread(new Runnable() {
														@Override
														public void run() {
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
											// This log runs at once, before the delayed check
											// decides anything.
											logMsg("Record Play is POSSIBLLY (retry later in few ms) Seek Over ("
													+ actVideoView.getCurrentPosition() + "-("
													+ recordStartPoint + "+" + recordStartPointDeviation
													+ ") (current recMP is at "
													+ recMp.getCurrentPosition() + " Duration is "
													+ recMp.getDuration() + ")");
										}
									}
								}
								// Fires during the first second of every ten, such as at 20500ms.
								// A short timer period can show the toast more than once in that
								// window.
								if (toastShowACTorAPI && actVideoView.getCurrentPosition() % 10000 <= 1000) {
									showToast("Currently Playing by ACT", true);
								}
							}
							// -1 turns the stall watchdog off. serviceDisconnectTimer counts ticks
							// in which the time text has not changed.
							if (serviceDisconnectTimeoutPeriod != -1) {
								if (!lastTimeLine.equals(currentTimeLine)) {
									// 時間有前進：回報播放中並重置等待計數
									if (serviceDisconnectTimer > 0 && actVideoView != null) {
										// Sent only on the first tick after a stall, since the
										// counter is then above 0.
										sendMediaInfo(3, songName,
												artistName + "\uff08" + (String) getText(R.string.app_name) + "\uff09",
												album, actVideoView.getDuration(),
												actVideoView.getCurrentPosition(), 0L, 1.0F);
									}
									serviceDisconnectTimer = 0;
									// The screen is kept on only while waiting on a stall and
									// released once time moves again.
									getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
									lastTimeLine = currentTimeLine;
								} else {
									logMsg("System in Waiting for " + Integer.toString(serviceDisconnectTimer) + " sec");
									if (serviceDisconnectTimer == 0 && actVideoView != null) {
										// The counter gate makes this go out once, on the first
										// stalled tick.
										sendMediaInfo(3, songName,
												artistName + "\uff08" + (String) getText(R.string.app_name) + "\uff09",
												album, actVideoView.getDuration(),
												actVideoView.getCurrentPosition(), 0L, 0.0F);
									}
									serviceDisconnectTimer++;
									getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
								}
								if (!"".equals(currentTimeLine) && serviceDisconnectTimer > serviceDisconnectTimeoutPeriod) {
									// Resolves to the enclosing TimerTask's cancel, so this task
									// stops ticking; playbackSeekBarTimer itself is not cancelled.
									cancel();
									if (actVideoView != null && actVideoView.isPlaying()) {
										actVideoView.pause();
									}
									exitOnErrorAlert();
								} else if ("".equals(currentTimeLine) && serviceDisconnectTimer > 15) {
									// 影片一直沒開始：重試最多 5 次
									if (failedRetry < 5) {
										// failedRetry is static and is not reset here, so the five
										// retries are counted across calls. Resetting the counter
										// gives each retry another 16 ticks.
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
			logMsg("SeekBar on Cancel");
			// Cleared so the next call does not cancel an already cancelled timer.
			playbackSeekBarTimer = null;
		}
	}
}
