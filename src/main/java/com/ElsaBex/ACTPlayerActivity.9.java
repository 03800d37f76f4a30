package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player that maps remote, keyboard and media-session input onto its control buttons
 * and publishes track info to the media session.
 */
public class ACTPlayerActivity extends Activity implements View.OnClickListener {
	private static boolean aPntMoving;
	private static VideoView actVideoView;
	private static Bitmap album;
	private static String artistName = "";
	private static int favorHeart = -1;
	private static AudioManager mAudioManager;
	private static String songName = "";
	private static DisplayMetrics dm = new DisplayMetrics();
	private static int recStartTimeLine = 0;
	/**
	 * This starts out as the session held by MainActivity and is created here only when that one
	 * is null.
	 */
	private static MediaSession mMediaSession = MainActivity.mMediaSession;
	private ImageButton abPracticeButton;
	protected Timer controllerBarTimer;
	private ImageButton dspOffButton;
	private ImageButton favorHeartButton;
	private ImageButton forwardButton;
	private ImageButton playButton;
	private ImageButton rewindButton;
	private ImageButton singleRepeatButton;
	private Toast toast;

	/**
	 * Reads storage volumes through StorageManager methods looked up by reflection. If either
	 * lookup fails, its Method field stays null.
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
				// Only a mounted volume whose lower-cased path contains "card" counts as a user
				// storage card. A null state from getVolumeState throws here, and the last catch
				// turns that into null.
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
	private void setMediaSessionAndCallBack() {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			if (mMediaSession == null) {
				logMsg("Init MediaSession");
				mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
			}
			// Setting the callback replaces any earlier one, so transport controls on a shared
			// session reach this activity.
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
							artistName + "（" + (String) (getText(R.string.app_name)) + "）",
							album, actVideoView.getDuration(), actVideoView.getCurrentPosition(),0, 1);
					playerPlay(true);
				}
				@Override
				public void onSeekTo(long pos) {
					logMsg("MediaSession onSeekTo");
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
	private void sendMediaInfo(int playbackState,String title,String artist,Bitmap album,long duration,long position, long number, float speed){
		if (mMediaSession!=null && android.os.Build.VERSION.SDK_INT >= 21) {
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
			PlaybackState playbackState_1 = playbackStateBuilder.build();
			mMediaSession.setPlaybackState(playbackState_1);
		}
	}
	private boolean proceedKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:                   // 4
		case KeyEvent.KEYCODE_0:                      // 7
		case KeyEvent.KEYCODE_S:                      // 47
		case KeyEvent.KEYCODE_MEDIA_STOP:             // 86
		case 144:
			exitPlayback();
			return true;
		case KeyEvent.KEYCODE_8:                      // 15
		case KeyEvent.KEYCODE_G:                      // 35
		case 138:
			if (singleRepeatButton != null) {
				// Key up is consumed but does nothing, so each press acts once, on key down.
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				singleRepeatButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_9:                      // 16
		case KeyEvent.KEYCODE_D:                      // 32
		case 153:
		case 165:
			if (dspOffButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				dspOffButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_6:                      // 13
		case KeyEvent.KEYCODE_DPAD_RIGHT:             // 22
		case KeyEvent.KEYCODE_F:                      // 34
		case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:     // 90
		case 150:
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
		case 148:
			if (rewindButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				rewindButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:         // 88
			// From API 21 on the media session handles this key
			if (Build.VERSION.SDK_INT >= 21) return false;
			// falls through
		case KeyEvent.KEYCODE_1:                      // 8
		case KeyEvent.KEYCODE_DPAD_UP:                // 19
		case KeyEvent.KEYCODE_L:                      // 40
		case 92:
		case 145:
		case 166:
			if(event.getAction()==KeyEvent.ACTION_UP) return true;
			moveToPrevious();
			return true;
		case KeyEvent.KEYCODE_MEDIA_NEXT:             // 87
			// From API 21 on the media session handles this key
			if (Build.VERSION.SDK_INT >= 21) return false;
			// falls through
		case KeyEvent.KEYCODE_3:                      // 10
		case KeyEvent.KEYCODE_DPAD_DOWN:              // 20
		case KeyEvent.KEYCODE_N:                      // 42
		case 93:
		case 147:
		case 167:
			if(event.getAction()==KeyEvent.ACTION_UP) return true;
			moveToNext();
			return true;
		case KeyEvent.KEYCODE_MEDIA_PLAY:             // 126
			// From API 21 on, returning false leaves play to the media session callback, so the
			// key is not handled twice.
			if (Build.VERSION.SDK_INT >= 21) return false;
			if (actVideoView != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				// A bar that is already showing only has its hide delayed by 2000 ms; otherwise
				// the bar is shown.
				if (controllerBarTimer != null)
					controllerBarTimerDelay(2000);
				else
					appearControllerBar(true);	// 如果控制条没有显示，则让其显示，然后定时延迟
		        sendMediaInfo(PlaybackState.STATE_PLAYING, songName, 
		        		artistName + "（" + (String) (getText(R.string.app_name)) + "）",
		        		album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
				playerPlay(true);
			}
			return true;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:            // 127
			// From API 21 on, returning false leaves pause to the media session callback.
			if (Build.VERSION.SDK_INT >= 21) return false;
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
		case 135:
		case 146:
		case 149:
			if (playButton != null) {
				if(event.getAction()==KeyEvent.ACTION_UP) return true;
				playButton.performClick();
			}
			return true;
		case KeyEvent.KEYCODE_VOLUME_UP:              // 24
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:            // 25
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, 
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		case 141:
		case 185:
			if (favorHeartButton != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) return true;
				// Any value outside 1 to 3 becomes 0 and 3 becomes 9, while 1 and 2 are kept. The
				// click handler then acts on that value.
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
		case 139:
		case 183:
			if (favorHeartButton != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) return true;
				// Any value outside 7 to 9 becomes 6 before the click.
				if (!(favorHeart >= 7 && favorHeart <= 9)) {
					favorHeart = 6;
				}
				favorHeartButton.performClick();
			}
			return true;
		case 64:
		case 140:
		case 184:
			if (favorHeartButton != null) {
				if (event.getAction() == KeyEvent.ACTION_UP) return true;
				// Any value outside 4 to 6 becomes 3 and 6 becomes 9, while 4 and 5 are kept.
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
		case 256:
			if (controllerBarTimer != null)
				controllerBarTimerDelay(2000);
			else
				appearControllerBar(true);	// 如果控制条没有显示，则让其显示，然后定时延迟
			return true;
		case 142:
		case 186:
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
    												MotionEvent.ACTION_DOWN, 0+10, 0+10, 0));
								}
							});
						}}, 30
					);
				}
				if (event.getAction() == KeyEvent.ACTION_UP && aPntMoving == true) {
			    	abPracticeButton.dispatchTouchEvent(
			    			MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis()+10, 
			    					MotionEvent.ACTION_UP, 0+10, 0+10, 0));
				}
			}
			return true;
		default: break;
		}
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
    public static int byteToUnsignedInt(byte b) {
        // The shift of zero adds nothing, so this is b & 0xff. For example, (byte) 0xC8, which is
        // -56, gives 200.
        return 0x00 << 24 | b & 0xff;
    }
    public static Bitmap GetURLBitmap(URL url){        //根据网址得到Bitmap   
        URLConnection conn = null;  
        InputStream in = null;  
        Bitmap bitm = null;  
          
        // The result is null for a null URL, for any exception, or when the data cannot be
        // decoded.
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
    private void showToast(String msg, boolean override) {
    	// Reusing the existing toast replaces its text at once instead of queueing another toast.
    	if (override && toast != null)
			toast.setText(msg);
    	else
			toast = Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT);
		toast.show();
    }
	private int getRealScreenSize(boolean bAxisX) {
		
		// This holds the width when bAxisX is true. The DisplayMetrics value is kept whenever the
		// reflective call below fails.
		int realHeightPixels = (bAxisX) ? dm.widthPixels : dm.heightPixels;
    	if (android.os.Build.VERSION.SDK_INT >= 14 && android.os.Build.VERSION.SDK_INT < 17) {
            try {
            	String methodName = (bAxisX) ? "getRawWidth" : "getRawHeight";
                realHeightPixels = (Integer) Display.class.getMethod(methodName).invoke(getWindowManager().getDefaultDisplay());

            } catch (Exception ignored) {
            }
    	}
    	else if (android.os.Build.VERSION.SDK_INT >= 17) {
            try {
                Point realSize = new Point();
                // getRealSize gives the full display size, including areas taken by system
                // decorations.
                Display.class.getMethod("getRealSize", Point.class).invoke(getWindowManager().getDefaultDisplay(), realSize);
                realHeightPixels = (bAxisX) ? realSize.x : realSize.y;
            } catch (Exception ignored) {
            }
    	}
    	logMsg("realHeightPixels: "+Integer.toString(realHeightPixels));
    	return realHeightPixels;
	}
	
	private String retrieveHeaderOfRecordFile(File recordFile) {
		FileInputStream fis;
		byte[] buffer;
		String fileHeader = "";
		String readout;
		try {
			fis = new FileInputStream(recordFile);		
			buffer = new byte[32]; 			
			// More than 24 bytes must be read so that bytes 16 to 23, the header text and the
			// start time, are all present. Shorter files leave recStartTimeLine unchanged and
			// return "".
			if (fis.read(buffer) > 24) {
				readout = new String(buffer);
				readout = readout.substring(16,24);
				// The start time is big-endian in bytes 22 and 23. For example, 0x01 and 0x2C give
				// 256 * 1 + 44 = 300, which the log below treats as hundredths of a second.
				recStartTimeLine = 256 * byteToUnsignedInt(buffer[22]) 
								+ byteToUnsignedInt(buffer[23]);
				logMsg("      (Retrieve Header of Record file: " + readout 
						+ " , Start Time: "
						+ Integer.toString(recStartTimeLine)
						+ " " + recStartTimeLine/100/60
						+ ":" + recStartTimeLine/100
						+ ")");
				// Only a header that starts with "$" counts; its remaining seven characters are
				// returned. recStartTimeLine is still updated when the header does not match.
				if(readout.startsWith("$")) fileHeader = readout.substring(1);
			}
			fis.close();
		} catch (IOException e) {
			logMsg("      (Exception during Retrieve Header of Record file!)");
			e.printStackTrace();
		}
		return fileHeader;
	}
	
	private void logMsg(String msg){
	}
}
