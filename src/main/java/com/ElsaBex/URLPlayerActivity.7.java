package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaMetadata;
import android.media.MediaPlayer;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.util.Timer;
import java.util.TimerTask;

public class URLPlayerActivity extends Activity implements View.OnClickListener {
    private static boolean aPntMoving;
    private static VideoView actVideoView;
    private static AudioManager mAudioManager;
    private static boolean playCompleted = true;
    private static MediaPlayer recMp;
    private static DisplayMetrics dm = new DisplayMetrics();
    public static boolean bitAMbi = true;

    private static InterstitialAd interstitialAMb;

    private static Bitmap album ;
    private static String songName = "", artistName = "";
    private static int favorHeart = -1;
    private static boolean isRecording = false;
    private static int recordLength = 0;

    private ImageButton abPracticeButton;
    private ImageButton dspOffButton;
    private ImageButton favorHeartButton;
    private ImageButton forwardButton;
    private ImageButton playButton;
    private ImageButton rewindButton;
    private ImageButton singleRepeatButton;
    private SeekBar recPlaybackSeekBar;
    private TextView recTimeLengthTextView;

    private static int serviceDisconnectTimer = 0;

    protected Timer controllerBarTimer;

    protected Timer recordSeekBarTimer;
    /**
     * Restarts the recording clock: any running timer is cancelled first so two timers never both
     * add to recordLength. A delay or period of 0 only stops it and resets recordLength to 0. Each
     * tick adds one second, so the shown time matches real time only with a 1000 ms period; after
     * 5 ticks it shows formatTime(5000).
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
                // TimerTask runs on the Timer's own thread, and views may only be touched on the
                // UI thread, so the work is posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // Ticks while not recording leave the count alone, so the clock pauses
                        // with the recording and carries on from the same value.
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
    protected Timer recPlaybackSeekBarTimer;
    /**
     * Refreshes the playback text and seek bar for recMp. It follows the same rules as the
     * recording timer: it cancels first, and a delay or period of 0 only stops it.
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
     * Pauses before leaving so audio stops at once. playCompleted is cleared before
     * exitOnWellPlayback(0) so the exit counts as user-stopped, not as a finished song.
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
     * Maps keys to player actions and returns true when the key is consumed. Most actions fire on
     * ACTION_DOWN and swallow the matching ACTION_UP, so one press acts once. A key whose target
     * button is null is still consumed. Returning false passes the key on to the system.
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
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    playButton.performClick();
                }
                return true;

            // From API 21 the key goes on to the MediaSession callback, which does the same work.
            // Below that it is handled here.
            case KeyEvent.KEYCODE_MEDIA_PLAY:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= 21)
                    return false;

                if (actVideoView != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }
                    // State 3 is PlaybackState.STATE_PLAYING, at speed 1. The app name is added to
                    // the artist in full-width brackets, e.g. "Artist（AppName）".
                    sendMediaInfo(3, songName, artistName + "（" + (String) getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
                    playerPlay(true);
                }
                return true;

            case KeyEvent.KEYCODE_MEDIA_PAUSE:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= 21)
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
                    // An interstitial may be shown on every pause from this key.
                    showInterstitialAds();
                }
                return true;

            // Heart range 1..3; a value outside the range resets it to 0
            case KeyEvent.KEYCODE_PROG_YELLOW:
            case KeyEvent.KEYCODE_F11:
                if (favorHeartButton != null) {
                    if (event.getAction() == KeyEvent.ACTION_UP)
                        return true;
                    // favorHeart is adjusted before performClick, so the click runs with the
                    // adjusted value.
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

            case KeyEvent.KEYCODE_MENU:
            case 256:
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
                    // A held key acts as a held finger on the A-B button. Key down sends a touch
                    // down 30 ms later on the UI thread, and key up sends the touch up. Both are
                    // guarded by aPntMoving, so a new press is ignored until the previous movement
                    // has ended. The (10,10) point is in the button's own coordinates.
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

            // From API 21 this returns false so the MediaSession gets the key. Below 21 it runs
            // the same code as KEYCODE_1.
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= 21)
                    return false;
                // fall through
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_NUMPAD_1:
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_L:
            case KeyEvent.KEYCODE_PAGE_UP:
                if (event.getAction() == KeyEvent.ACTION_UP)
                    return true;
                moveToPrevious();
                return true;

            // From API 21 this returns false so the MediaSession gets the key. Below 21 it runs
            // the same code as KEYCODE_3.
            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // From API 21 on the MediaSession handles it
                if (Build.VERSION.SDK_INT >= 21)
                    return false;
                // fall through
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_NUMPAD_3:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_PAGE_DOWN:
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

            // Volume keys always change the music stream and show the system volume UI.
            // mAudioManager must be set before any key reaches here.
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
    private static MediaSession mMediaSession = MainActivity.mMediaSession;
    /**
     * A session is only created when none exists, but the callback is replaced on every call, so
     * the latest activity instance gets the transport commands. It starts out as STATE_PLAYING at
     * position 0 with speed 0. Only on API 21 and up.
     */
    private void setMediaSessionAndCallBack() {
        if (Build.VERSION.SDK_INT >= 21) {
            if (mMediaSession == null) {
                logMsg("Init MediaSession");
                mMediaSession = new MediaSession(this, "PlayerServiceMediaSession");
            }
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
                    // actVideoView must be non-null whenever the session can deliver onPlay.
                    sendMediaInfo(3, songName, artistName + "（" + (String) getText(R.string.app_name) + "）", album, actVideoView.getDuration(), actVideoView.getCurrentPosition(), 0, 1);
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
                    // rewindButton must already be bound before the session delivers onRewind.
                    rewindButton.performClick();}

                @Override
                public void onFastForward() {
                    logMsg("MediaSession onFastForward");
                    if (controllerBarTimer != null) {
                        controllerBarTimerDelay(2000);
                    } else {
                        appearControllerBar(true);
                    }
                    // forwardButton must already be bound before the session delivers
                    // onFastForward.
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
     * Does nothing below API 21 or without a session. rBackState is a PlaybackState state
     * constant. Passing elapsedRealtime with the position lets controllers extrapolate. At
     * position 30000 ms and speed 1, a controller reads 32000 two seconds later.
     */
    private void sendMediaInfo(int rBackState, String music_title, String music_artist, Bitmap albumBitmap, long totalDuration, long CurrentPosition, long track_number, float playbackSpeed) {
        if (mMediaSession != null && Build.VERSION.SDK_INT >= 21) {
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
                    .setState(rBackState, CurrentPosition, playbackSpeed, SystemClock.elapsedRealtime())
                    .build();
            mMediaSession.setPlaybackState(mMediaPlaybackState);
        }
    }
    // **** for Bitmap **** //
    public static Bitmap GetURLBitmap(URL url) {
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
    InterstitialAdLoadCallback AMbiListener;
    /**
     * Runs only while ads are enabled and no interstitial is held. The load is posted to the UI
     * thread after 5000 ms. AMbiListener is read when the timer fires, so it must be assigned by
     * then.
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
    private void showInterstitialAds() {
        // All three conditions are needed: the ad is enabled, the ad object exists, and it has
        // been marked loaded.
        if (bitAMbi && interstitialAMb != null && interstitialAMbiLoaded) {
            logMsg("Display AdMob Interstitial Ads");
            // adJustShow is set before show() so it is already true while the ad is on screen.
            adJustShow = true;

            interstitialAMb.show(this);
        }
    }
    private Toast toast;
    /**
     * With lengthChoice true, an existing toast has its text replaced, so rapid messages update
     * one toast instead of queueing. Otherwise, or when no toast exists yet, a new one is made.
     * Both paths are LENGTH_SHORT.
     */
    private void showToast(String msg, boolean lengthChoice)
    {
        if (lengthChoice && this.toast != null) {
            toast.setText(msg);
        } else {
            toast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_SHORT);
        }
        toast.show();

    }

    /**
     * Returns the full display size including system bars. It falls back to dm's width or height
     * when below API 14 or when reflection fails, so dm must have been filled before this call.
     */
    private int getRealScreenSize(boolean XorY)
    // True is X, False is Y
    {
        int getSize = XorY ? dm.widthPixels : dm.heightPixels;;
        Exception invokeError = null;

        // Display.getRawWidth/getRawHeight before API 17, Display.getRealSize(Point) from API 17, both by reflection
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
            try {
                Method mGetRawW = Display.class.getMethod(XorY ? "getRawWidth" : "getRawHeight");
                // The reflected call returns an Integer, unboxed here.
                getSize = (Integer) mGetRawW.invoke(this.getWindowManager().getDefaultDisplay());
            } catch (Exception e) {

                invokeError = e;
            }
        }
        else if (Build.VERSION.SDK_INT >= 17) {
            try {
                android.graphics.Point realSize = new android.graphics.Point();
                Display.class.getMethod("getRealSize", android.graphics.Point.class).invoke(this.getWindowManager().getDefaultDisplay(), realSize);
                // getRealSize fills the Point in place, so the result is read from realSize, not
                // from invoke's return value.
                getSize = XorY ? realSize.x : realSize.y;
            } catch (Exception e) {

                invokeError = e;
            }
        }

        logMsg("realHeightPixels: " + Integer.toString(getSize));

        return getSize;
    }

}
