package com.ElsaBex;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

public class ACTPlayerActivity extends Activity implements View.OnClickListener
{	

	protected Timer								controllerBarTimer;

	/**
	 * These static fields are shared by every instance of this activity, so their state carries
	 * over when the activity is created again in the same process.
	 */
	private static boolean				playORpause						= true;

	private ImageButton						favorHeartButton;

	private ImageButton						recordButton;

	private ImageButton						playButton;

	private ImageButton						playrecButton;

	private RelativeLayout				relativeLayoutRecSeekBar;

	private RelativeLayout				relativeLayoutSyncPlay;

	private SeekBar								playbackSeekBar;

	private SeekBar								recPlaybackSeekBar;

	protected Timer								playbackSeekBarTimer;

	private TextView							recTimeLineTextView;

	private TextView							recTimeLengthTextView;

	private Toast									toast;

	String												recCurrentTimeLine;

	String												recTotalTimeLength;

	private static String					songId								= "";

	private static String					songName							= "";

	private static String					artistName						= "";

	private static Bitmap					album;

	private static String					recFileName						= "";

	private static String					toPath;

	private static File						recordFile;

	private MediaRecorder					mediaRecorder;

	private static MediaPlayer		recMp;

	MediaPlayer.OnCompletionListener	mpRecCompletionListener;

	MediaRecorder.OnInfoListener	recordListener;

	private static TranslateAnimation	animIn;

	private static TranslateAnimation	animOut;

	private static WindowManager.LayoutParams	lp;

	private static Window					mywindow;

	private static DisplayMetrics	dm								= new DisplayMetrics();

	private int										systemBacklightValue;

	private static boolean				displayOn						= true;

	private static int						recStartTimeLine			= 0;

	private static boolean				recordOn							= false;

	private static boolean				isRecording						= false;

	private static boolean				playingRecOn					= false;

	private static boolean				syncPlayRecordFile		= false;

	private static int						recordStartPoint			= 0;

	private static int						recordStartPointDeviation	= 0;

	private static int						recordLength					= 0;

	private static boolean				appearPlayrecButton		= false;

	private static boolean				playingRecOnActivityPause			= false;

	private static int            pausePositionOfRecMp= 0;

	private static VideoView			actVideoView;

	private void playerPlay(boolean playOrPause) {
		playORpause = playOrPause;
		if (playORpause) {
			if (actVideoView != null) {
				actVideoView.start();
				sendMediaInfo(
						  3,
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
			// Keep the screen on only while the video plays. The pause branch clears the flag.
			playbackSeekBarTimerThread(500, 1000);
			getWindow().addFlags(
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		else {
			if (actVideoView != null) {
				actVideoView.pause();
				sendMediaInfo(
						  2,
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

	private void displayOnOff(boolean onOff, boolean forceChange) {
		if (onOff == true) {
			logMsg("Display is switched to On !");
			if (!displayOn || forceChange) {
				if (Settings.System.getInt(
						  getContentResolver(),
						  Settings.System.SCREEN_BRIGHTNESS_MODE,
						  -1) == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC) {
					// In automatic mode the saved value is lifted into roughly the upper three
					// quarters. Integer maths runs before the float divide: 255 gives (192+63)/255
					// = 1.0, and 0 gives 63/255, about 0.25.
					lp.screenBrightness = ((systemBacklightValue+1)*3/4+(256/4)-1)/(float)(255);
				}
				else {
					lp.screenBrightness = systemBacklightValue / (float) (255);
				}
				mywindow.setAttributes(lp);
			}
		}
		else {
			logMsg("Display is switched to Off !");
			try {
				// Save the current brightness so switching back on can restore it. If the setting
				// is missing, the previous value is kept.
				systemBacklightValue = Settings.System.getInt(
						  getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
			} catch (Settings.SettingNotFoundException e1) {
			}
			lp.screenBrightness = (float) (0.01);
			mywindow.setAttributes(lp);
		}
	}

	private void recordOnOff(boolean onOffSwitch) {
		// Any record playback is stopped and its player released before a new recording begins.
		syncPlayRecordFile = false;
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
				// From API 10 record AAC in MPEG-4 at 44.1 kHz. Otherwise record AMR-NB in 3GP at
				// 8 kHz.
				if (android.os.Build.VERSION.SDK_INT >= 10) {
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
				// 600000 ms is 10 minutes. Reaching it is reported through recordListener.
				mediaRecorder.setMaxDuration(600000); // 10 Min
				mediaRecorder.setOnInfoListener(recordListener);
				mediaRecorder.prepare();
				// A playback seek bar max of 500 or less counts as the video not having started.
				// The recorder is left prepared but not started, with isRecording false.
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
						// The start is stored in 10 ms units so it fits the two header bytes. It
						// is multiplied back by 10 when playback syncs.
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
				recordOn = false;
				logMsg("Record is failed on Exception !");
				e.printStackTrace();
			}
		}
		else {
			logMsg("Record is switched to Off !");
			if (mediaRecorder != null) {
					// stop() is called only on a recorder that was started. A never-started
					// recording leaves an unused file, which is deleted and its controls hidden.
					if (isRecording) {
						// These stay disabled until the delayed header task or the branch below
						// enables them again.
						playrecButton.setEnabled(false);
						recordButton.setEnabled(false);
						mediaRecorder.stop();
					} else {
						logMsg("Record is stopped before start, remove the file !");
						if (recordFile.exists()) {
							recordFile.delete();
						}
						showPlayRecordComponents(false);
					}
				mediaRecorder.release();
				mediaRecorder = null;
			}
			recordSeekBarTimerThread(0, 0);
			recordOn = false;
			isRecording = false;
			if (recordFile.exists()) {
				showToast((String) getText(R.string.recordProceeding), true);
				// The header rewrite runs 100 ms later on the UI thread. It re-enables the buttons
				// that were disabled before stop().
				Timer tt = new Timer();
				tt.schedule(new TimerTask() {
					@Override
					public void run() {
						runOnUiThread(new Runnable() {
							public void run() {
								// This is the enclosing TimerTask's cancel, so the task runs only
								// once.
								cancel();
								int newbuf;
								byte[] buf = new byte[16];
								try {
									File fo = new File(toPath+"org."+recFileName);
									int ii = 0;
									// The recording is moved aside and copied back into recordFile
									// with the stamped block, then the temporary "org." copy is
									// deleted.
									recordFile.renameTo(fo);
									InputStream is = new FileInputStream(fo);
									OutputStream os = new FileOutputStream(recordFile);
									// Stamp the second 16-byte block with '$', the song id and the start time line
									while ((newbuf = is.read(buf)) > 0) {
										// Only the second 16-byte block is stamped (ii == 1), and
										// only if its first byte is not already '$' (36), so a
										// file that was stamped before keeps its header. It is
										// also skipped when the read returned 10 bytes or fewer.
										// Bytes 0-7 are '$', five song id bytes and the start
										// time. songId must give at least five bytes after
										// trimming.
										if (ii==1 && buf[0]!=36 && newbuf>10) {
											buf[0] = "$".getBytes()[0];
											buf[1] = songId.trim().getBytes()[0];
											buf[2] = songId.trim().getBytes()[1];
											buf[3] = songId.trim().getBytes()[2];
											buf[4] = songId.trim().getBytes()[3];
											buf[5] = songId.trim().getBytes()[4];
											// The start time is written big-endian in two bytes,
											// in 10 ms units. For example, 8345 (83,450 ms)
											// becomes 0x20, 0x99. Two bytes hold up to 65535,
											// about 655 s.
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
									fo.delete();
									if (recMp != null) {
										recMp.release();
										recMp = null;
									}
									// A player is prepared here only to read the duration for the
									// seek bar and time labels, and is released again right after.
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
								playrecButton.setEnabled(true);
								recordButton.setEnabled(true);
								Toast oast = Toast.makeText(getApplicationContext(), (String) getText(R.string.recordStored) + "\n" + getText(R.string.recordFolder) + toPath + "\n" + getText(R.string.recordFile) + recFileName , Toast.LENGTH_LONG);
								oast.setGravity(Gravity.FILL_HORIZONTAL, oast.getXOffset(), oast.getYOffset());
								oast.show();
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

	private void playrecOnOff(boolean onOffSwitch) {
		// While recording, this call only stops the recording. Five seconds later it starts
		// playback itself, if the button is enabled and nothing else is running. This gives the
		// 100 ms header task time to finish.
		if (recordOn) {
			recordOnOff(false);
			Timer t = new Timer();
			t.schedule(new TimerTask() {
				@Override
				public void run() {
			  	runOnUiThread(new Runnable() {
			  		public void run() {
			  			cancel();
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
					if (retrieveHeaderOfRecordFile(recordFile)!="") {
						// recStartTimeLine is in 10 ms units, so this converts it to milliseconds.
						recordStartPoint = recStartTimeLine*10;
					}
					else {
						recordStartPoint = 0;
					}
					playingRecOn = true;
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if (recMp == null) {
						recMp = new MediaPlayer();
						recMp.setOnCompletionListener(mpRecCompletionListener);
						recMp.setDataSource(toPath+recFileName);
						recMp.prepare();
						// Recordings shorter than one second are not played. The button is reset
						// to the play image.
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
							return;
						}
						recPlaybackSeekBarTimerThread(500, 1000);
						if (recPlaybackSeekBar!=null) {
							recPlaybackSeekBar.setMax(recMp.getDuration());
							recMp.seekTo(recPlaybackSeekBar.getProgress());
						}
						// Do not start sound while the activity is paused. The player is still
						// prepared and positioned.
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
					pausePositionOfRecMp = recMp.getCurrentPosition();
					if (actVideoView!=null && actVideoView.isPlaying()) {
						// Move the video to the matching point, clamped to [0, duration]. For
						// example, rec at 12,000 ms, start 83,450 and deviation 0 gives 95,450.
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
						// If the video is not ready yet (max 500 or less), hold the recording
						// paused so the two stay aligned.
						if (playbackSeekBar==null || playbackSeekBar.getMax()<=500) {
							recMp.pause();
							logMsg("Play Record is paused for waiting YouTube Video Ready");
							showToast((String) getText(R.string.recordPlayWaiting), true);
						}
						if (MainActivity.withinFourteenDaysAfterInstall && relativeLayoutSyncPlay.getVisibility()==View.VISIBLE) {
							Toast.makeText(getApplicationContext(), (String) getText(R.string.syncPlayMessage), Toast.LENGTH_LONG).show();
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
			recPlaybackSeekBarTimerThread(0, 0);
			if (recMp!=null && recMp.isPlaying()) {
				recMp.pause();
				pausePositionOfRecMp = recMp.getCurrentPosition();
			}
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
		if (playrecButton != null) {
			if (playingRecOn) {
				playrecButton.setImageResource(R.drawable.pauserec);
			}
			else {
				playrecButton.setImageResource(R.drawable.playrec);
			}
		}
	}

	private void showPlayRecordComponents(boolean showOrHide) {
		if (showOrHide) {
			playrecButton.setVisibility(View.VISIBLE);
			relativeLayoutRecSeekBar.setVisibility(View.VISIBLE);
			relativeLayoutSyncPlay.setVisibility(View.VISIBLE);
			// In portrait the heart is hidden while the record controls are shown. When the
			// controls are hidden it always shows.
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

	private void refreshFavorHeart(int favorLevel) {
		// Levels 0 to 9 each map to one heart image. Any other value leaves the current image as
		// it is.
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

	Handler														mHideHandler				= new Handler();

	Runnable													mHideRunnable				= new Runnable() {
																													@Override
																													public void run() {
																														// Hiding the system UI is applied only from API 16
																														// and never on release 4.1 or 4.1.1. delayedHide
																														// uses the same test.
																														if (Build.VERSION.SDK_INT >= 16
																																&& (!Build.VERSION.RELEASE.equals("4.1.1") && !Build.VERSION.RELEASE.equals("4.1"))) {
																															((Activity) ACTPlayerActivity.this)
																																	.getWindow()
																																	.getDecorView()
																																	.setSystemUiVisibility(
																																			View.SYSTEM_UI_FLAG_LOW_PROFILE
																																					| View.SYSTEM_UI_FLAG_FULLSCREEN);
																														}
																													}
																												};

	private void delayedHide(int delayMillis) {
		if (Build.VERSION.SDK_INT >= 16
				&& (!Build.VERSION.RELEASE.equals("4.1.1") && !Build.VERSION.RELEASE.equals("4.1"))) {
			// Drop any pending hide first, so only one hide is queued and the delay restarts.
			mHideHandler.removeCallbacks(mHideRunnable);
			mHideHandler.postDelayed(mHideRunnable, delayMillis);
		}
	}

	private void flipController(View v, boolean inOut, int duration) {
		if (inOut) {
			// The start offset is screen height plus view height, so the bar slides in from fully
			// below the screen.
			animIn = new TranslateAnimation(0f, 0f, dm.heightPixels
					+ v.getHeight(), 0f);
			animIn.setDuration(duration);
			v.setAnimation(animIn);
			animIn.startNow();
			v.bringToFront();
			v.setVisibility(View.VISIBLE);
		}
		else {
			// The bar slides out to below the screen, then is set INVISIBLE, so it keeps its
			// layout space.
			animOut = new TranslateAnimation(0f, 0f, 0f, dm.heightPixels
					+ v.getHeight());
			animOut.setDuration(duration);
			v.setAnimation(animOut);
			animOut.startNow();
			v.setVisibility(View.INVISIBLE);
		}
	}
}
