package com.ElsaBex;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;
import java.util.Timer;
import java.util.TimerTask;

public class ACTPlayerActivity extends Activity implements View.OnClickListener {

	/****本機端播放器****/

	private static VideoView actVideoView;
	private static DisplayMetrics dm = new DisplayMetrics();

	/****Controller Bar 元件****/
	private PopupWindow mPopupWindow;
	private LinearLayout linearLayoutTubeController;
	private LinearLayout linearLayoutControllerButtons;
	private RelativeLayout relativeLayoutRecSeekBar;
	private RelativeLayout relativeLayoutSyncPlay;
	private LinearLayout linearLayoutSeekBar;
	private static RelativeLayout.LayoutParams params;
	private RelativeLayout relativeLayoutPlaySeekBar;
	private ImageButton playButton;
	private ImageButton rewindButton;
	private ImageButton forwardButton;
	private ImageButton prevSongButton;
	private ImageButton nextSongButton;
	private ImageButton dspOffButton;
	private ImageButton singleRepeatButton;
	private ImageButton lockButton;
	private ImageButton backButton;
	private ImageButton playrecButton;
	private ImageButton recordButton;
	private ImageButton abPracticeButton;
	private ImageButton syncPlayButton;
	private TextView syncPlayTextView;
	private ImageButton favorHeartButton;

	private TextView timeLineTextView;
	private TextView timeLengthTextView;
	private TextView recTimeLineTextView;
	private TextView recTimeLengthTextView;
	private SeekBar playbackSeekBar;
	private SeekBar recPlaybackSeekBar;
	private TextView aPntTextView;
	private TextView bPntTextView;

	/******************************/

	private SystemUiHider mSystemUiHider;

	private MyCustomRelativeLayout relativeLayoutPlayerBase;

	private static boolean singleRepeatPlay = false;  // TRUE:單曲循環, FALSE:單曲唱一遍
	private static boolean lockPlaybackView = false;
	private static boolean displayOn = true;
	private static boolean onLineSong = false;        // 線上歌曲會藏起錄音鈕
	private static boolean appearPlayrecButton = false; // 是否出現 錄音回放&錄音同步 按鈕
	private static String songName = "";
	private static String artistName = "";
	private TextView songinfoTextView;
	private static int favorHeart = -1;
	String totalTimeLength;  // ex.10:20
	String recTotalTimeLength;
	/**
	 * The value is in units of 1/300 second, so 300 units make one second.
	 */
	private static int recordStartPointDeviation = 0;  // 錄音參考原始聲軌的起始點位置偏移量 (單位:1/300秒)

	protected Timer controllerBarTimer;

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
	 * Shows or hides the controller bar, building the popup on first use. While the bar is visible
	 * the display is forced on, and on hide it returns to displayOn.
	 */
	private void appearControllerBar(boolean appear) {
		if (appear) {
			// Init and Refresh PopupWindow
			if (mPopupWindow == null) {
				logMsg("Init PopupWindow of Controller Bar");
				initPopuptWindow();		// Init and Refresh PopupWindow
			}

			logMsg("Show PopupWindow of Controller Bar");
			try {
				if (Build.VERSION.SDK_INT >= 16
						&& (!Build.VERSION.RELEASE.equals("4.1.1") 
								&& !Build.VERSION.RELEASE.equals("4.1"))) {
					// The popup is anchored only to a base layout that is currently shown. Both
					// version branches do the same thing.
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
				displayOnOff(true, false);
				// The bar hides itself after 3000 ms unless another call restarts the countdown.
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
	 * Each call drops the pending countdown, so only one hide is ever scheduled. Every call
	 * restarts the delay from zero.
	 */
	private void controllerBarTimerDelay(int time) {
		if (controllerBarTimer != null)
			controllerBarTimer.cancel();
		controllerBarTimer = new Timer();
		controllerBarTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Timer runs the task on its own thread, but the PopupWindow and the views must be
				// touched on the UI thread.
				runOnUiThread(new Runnable() { // 回到UI執行緒處理元件
					@Override
					public void run() {
						// This cancel() belongs to the enclosing TimerTask, because Runnable has
						// none. Clearing the field afterwards lets the next call start a fresh
						// countdown.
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

							delayedHide(100);
							displayOnOff(displayOn, false);
						}
					}
				});
			}
		}, time);
	}

	/**
	 * Builds the controller bar. The bar takes the static state (repeat, lock, display, favourite,
	 * song info, sync offset), so a new popup reflects the current settings.
	 */
	private void initPopuptWindow() {
		View view = LayoutInflater.from(this).inflate(R.layout.player_mediacontrols, null);
		// The content view must be focusable to receive the key events handled by
		// popupWindowKeyListener.
		view.setFocusable(true);// 这个很重要
		view.setFocusableInTouchMode(true);

		// 设置PopupWindow的View
		mPopupWindow = new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// The popup is built as focusable and then switched off, so it does not take focus from
		// the activity window behind it.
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
		// An alpha of 119 out of 255 makes the A/B markers about 47% opaque.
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

		// A single LayoutParams object gives every button 3 px side margins on screens 480 px wide
		// or narrower.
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
		// These listener fields are read only here, so they must be assigned before the first
		// initPopuptWindow call. A listener assigned later is not attached to the buttons.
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
		// The block runs only when totalTimeLength is non-empty, because "".endsWith(x) is true
		// only for an empty x. The seek bar then takes its range and position in the same
		// milliseconds as VideoView.
		if (!"".endsWith(totalTimeLength)) {
			timeLengthTextView.setText(totalTimeLength);
			playbackSeekBar.setMax(actVideoView.getDuration());
			playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
		}
		if (artistName!= null && songName != null) {
			// A blank or whitespace-only artist shows just the song name. Otherwise the format is
			// "artist  :  song".
			songinfoTextView.setText( (("".equals(artistName.trim()))?"":(artistName + "  :  ")) + songName );
		}

		/*** 判斷是否有麥克風 ****/
		if (getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_MICROPHONE)
				&& Build.VERSION.SDK_INT >= 10) {
			/******** 錄音回播元件/同步 處理 **********/
			
			if (appearPlayrecButton) {

				// 載入 錄音回播元件/同步
				showPlayRecordComponents(true);

				// 錄音同步校對值

				if (recordStartPointDeviation > 0) {
					// Integer division by 300 turns 1/300-second units into whole seconds,
					// truncated toward zero. For example, 450 shows "-1" and 299 shows "-0". A
					// positive offset is shown with "-" in blue.
					syncPlayTextView.setText("-" + Math.abs(recordStartPointDeviation / 300));
					syncPlayTextView.setTextColor(0xFF7777FF);
				} else if (recordStartPointDeviation < 0) {
					// A negative offset is shown with "+" in red. For example, -600 shows "+2".
					syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / 300));
					syncPlayTextView.setTextColor(0xFFFF7777);
				} else {
					syncPlayTextView.setText("+" + Math.abs(recordStartPointDeviation / 300));
					syncPlayTextView.setTextColor(0xFF777777);
				}
				
				if (!"".equals(recTotalTimeLength)) {
					recTimeLengthTextView.setText(recTotalTimeLength);
				}
			} else {	// 不允許錄音回放功能, 就藏起來
				showPlayRecordComponents(false);
			}
		
		} else { 	// 不允許錄音回放功能, 就藏起來
			recordButton.setVisibility(View.INVISIBLE); // 收不到音訊就藏起來
			// INVISIBLE still takes space in the row, so the views are also removed from their
			// parents. This happens when there is no microphone or when the API level is below 10.
			linearLayoutControllerButtons.removeView(recordButton);
			playrecButton.setVisibility(View.INVISIBLE);
			relativeLayoutRecSeekBar.setVisibility(View.INVISIBLE);
			relativeLayoutSyncPlay.setVisibility(View.INVISIBLE);
			linearLayoutControllerButtons.removeView(playrecButton);
			linearLayoutSeekBar.removeView(relativeLayoutRecSeekBar);
			linearLayoutSeekBar.removeView(relativeLayoutSyncPlay);
		}

		// Portrait hides the AB, rewind and forward buttons and drops the right padding. Landscape
		// restores them with 23dp of padding, which is 46 px at density 2.0.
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
			// This runs after the orientation block, so online songs hide the record button in
			// either orientation.
			recordButton.setVisibility(View.GONE);
		}
		linearLayoutTubeController.setVisibility(View.VISIBLE);
	}		
}
