package com.ElsaBex;

import android.app.Activity;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.PopupWindow;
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

/**
 * Plays a video and records the microphone over it, then plays the recording back with the video
 * kept in step. Its state is held in static fields, so it is shared by every instance of the
 * activity in the process.
 */
public class URLPlayerActivity extends Activity implements View.OnClickListener{
    private static TranslateAnimation animIn;
    private static TranslateAnimation animOut;
    private static VideoView actVideoView;
    private static boolean displayOn = true;
    private ImageButton favorHeartButton;
    private static String songId = "";
    private ImageButton recordButton;
    private ImageButton playrecButton;
    private static String recFileName = "";
    private static String toPath;
    private static File recordFile;
    private static DisplayMetrics dm = new DisplayMetrics();
    private static int recStartTimeLine = 0;
    private static boolean recordOn = false;
    private static boolean isRecording = false;
    private MediaRecorder mediaRecorder;
    private static boolean playingRecOn = false;
    private static int recordStartPoint = 0;
    private static int recordStartPointDeviation = 0;
    private static MediaPlayer recMp;
    private static int recordLength = 0;
    private static boolean appearPlayrecButton = false;
    private static boolean playingRecOnActivityPause = false;
    private static int pausePositionOfRecMp = 0;
    private SeekBar recPlaybackSeekBar;
    private static boolean syncPlayRecordFile = false;
    private RelativeLayout relativeLayoutSyncPlay;
    private PopupWindow mPopupWindow;
    private SystemUiHider mSystemUiHider;
    private SeekBar playbackSeekBar;
    protected Timer playbackSeekBarTimer;
    private TextView recTimeLengthTextView;
    private TextView recTimeLineTextView;
    private MyCustomRelativeLayout relativeLayoutPlayerBase;
    private RelativeLayout relativeLayoutRecSeekBar;
    private Toast toast;
    String recCurrentTimeLine;
    String recTotalTimeLength;
    MediaPlayer.OnCompletionListener mpRecCompletionListener;
    MediaRecorder.OnInfoListener recordListener;
    Handler mHideHandler;
    Runnable mHideRunnable;


    private void recordOnOff(boolean OnOff) {
        syncPlayRecordFile = false;
        // An active playback is stopped and its player released before the recorder takes the
        // microphone and the file.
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
                // AAC/MPEG-4 output is used only from API 10 up. Older devices get AMR-NB in 3GPP
                // at 8 kHz.
                if (Build.VERSION.SDK_INT >= 10) {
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
                // Source, format, encoder and output file must all be set before prepare(), or
                // prepare fails.
                mediaRecorder.setOutputFile(recordFile.getAbsolutePath());

                // 10 * 60 * 1000 = 600000 ms. Reaching it is reported to recordListener.
                mediaRecorder.setMaxDuration(10 * 60 * 1000); // limit duration to 10 minutes
                mediaRecorder.setOnInfoListener(recordListener);
                mediaRecorder.prepare();

                // && binds tighter than ||, so the test is (timer set and no seek bar) or a seek
                // bar max of at most 500 ms. While the video duration is not yet known, the
                // recorder stays prepared but is not started.
                if (playbackSeekBarTimer != null && playbackSeekBar == null || playbackSeekBar.getMax() <= 500) {  //0.5 sec
                    isRecording = false;
                    logMsg("Record has not started, waiting YouTube Video Play start");
                } else {
                    isRecording = true;
                    try {
                        mediaRecorder.start();
                        recordSeekBarTimerThread(1000, 1000);
                        showToast((String) getText(R.string.recordStart), true);
                        // The start is stored in 10 ms units so it fits the two header bytes. For
                        // example, a video position of 83450 ms becomes 8345.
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

                recordLength = 0;
                if (recTimeLineTextView != null) recTimeLineTextView.setText("00:00");
                if (recTimeLengthTextView != null) recTimeLengthTextView.setText("00:00");
                if (recPlaybackSeekBar != null) recPlaybackSeekBar.setProgress(0);
                showPlayRecordComponents(true);
            } catch (IOException e) {
                recordOn = false;
                logMsg("Record is failed on Exception !");
                e.printStackTrace();
            }
        } else {
            logMsg("Record is switched to Off !");
            if (mediaRecorder != null) {
                if (isRecording) {
                    playrecButton.setEnabled(false);
                    recordButton.setEnabled(false);
                    mediaRecorder.stop();
                } else { // remove Record File, since Record is stopped even before start
                    logMsg("Record is stopped before start, remove the file !");
                    if (recordFile.exists()) recordFile.delete();
                    showPlayRecordComponents(false);
                }
                mediaRecorder.release();
                mediaRecorder = null;
            }
            // Zero arguments stop the recording seek bar timer.
            recordSeekBarTimerThread(0, 0);
            recordOn = false;
            isRecording = false;

            if (recordFile.exists()) {
                showToast((String) getText(R.string.recordProceeding), true);
                // The 100 ms delay lets the stopped recorder release the file before it is renamed
                // and rewritten on the UI thread.
                new Timer().schedule(new TimerTask() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // This is the enclosing TimerTask's cancel(), since Runnable has
                                // none. It makes the one-shot task cannot fire again.
                                cancel();

                                final byte bufferSIZE = 16;
                                byte buffer[] = new byte[bufferSIZE];
                                int count;
                                int isFirstBufferFrag = 0;

                                try {
                                    //rename currently recording file
                                    File recordFileOrg = new File(toPath + "org." + recFileName);
                                    // The finished recording is moved aside and copied back under
                                    // its own name with the header patched in. The moved copy is
                                    // then deleted.
                                    recordFile.renameTo(recordFileOrg);

                                    //append metadata into first buffer
                                    InputStream is = new FileInputStream(recordFileOrg);
                                    OutputStream os = new FileOutputStream(recordFile);
                                    while ((count = is.read(buffer)) > 0 ) {
                                        // The header goes into the second 16-byte chunk (file
                                        // offsets 16 to 23), since the counter is still 0 for the
                                        // first chunk. It is written only when that chunk is
                                        // longer than 10 bytes and does not already start with
                                        // '$', so a file that is already tagged is copied
                                        // unchanged.
                                        if (isFirstBufferFrag == 1 && buffer[0] != (byte)"$".getBytes()[0] && count > 10) {  //insert headers into first buffersize
                                            buffer[0] = (byte)"$".getBytes()[0];
                                            // Layout: byte 0 is '$', bytes 1 to 5 are the first
                                            // five bytes of the trimmed songId, and bytes 6 and 7
                                            // hold recStartTimeLine big-endian. songId must have
                                            // at least five bytes after trimming.
                                            buffer[1] = (byte)songId.trim().getBytes()[0];
                                            buffer[2] = (byte)songId.trim().getBytes()[1];
                                            buffer[3] = (byte)songId.trim().getBytes()[2];
                                            buffer[4] = (byte)songId.trim().getBytes()[3];
                                            buffer[5] = (byte)songId.trim().getBytes()[4];
                                            // Only the low 16 bits are kept, so the start time
                                            // must stay below 65536 units of 10 ms, about 655
                                            // seconds. For example 8345 is written as 0x20, 0x99,
                                            // and the log reads it back as 32*256+153 = 8345.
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
                                    // A throwaway player is prepared only to read the new file's
                                    // duration for the seek bar and time labels, then it is
                                    // released.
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

                                // These re-enable the buttons that were disabled before
                                // mediaRecorder.stop(), once post-processing is done, whether or
                                // not the header write succeeded.
                                playrecButton.setEnabled(true);
                                recordButton.setEnabled(true);
                                logMsg("Record file at " + toPath + recFileName);
                                Toast toast = Toast.makeText(getApplicationContext(), (String) getText(R.string.recordStored) +  "\n" +
                                        (String) getText(R.string.recordFolder) + toPath + "\n" + (String) getText(R.string.recordFile) + recFileName, Toast.LENGTH_LONG);
                                toast.setGravity(Gravity.FILL_HORIZONTAL, toast.getXOffset(), toast.getYOffset());
                                toast.show();
                                appearPlayrecButton = true;
                                showPlayRecordComponents(true);
                            }
                        });
                    }
                }, 100);

            } else {
                // With no file to process, the buttons are re-enabled at once.
                playrecButton.setEnabled(true);
                recordButton.setEnabled(true);
            }
        }
        // The icon follows recordOn, which is false again if preparing or starting failed.
        recordButton.setImageResource(recordOn ? R.drawable.recon : recOffIcon);
    }


    private void playrecOnOff(boolean OnOff)
    {
        // Playback cannot start while recording. Recording is stopped, and playback is retried
        // after 5 s, which leaves time for the 100 ms post-processing task to re-enable
        // playrecButton.
        if (recordOn){ // Can't Play record, because Record is not finished
            recordOnOff(false);
            new Timer().schedule(new TimerTask(){
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            cancel();
                            // The retry runs only if post-processing has finished and neither
                            // recording nor playback has been started meanwhile.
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

        playingRecOn = false;
        int recPlayIcon = R.drawable.playrec;
        if (OnOff) {
            logMsg("Play Record is started !");
            try{
                if (recordFile.exists()){
                    String recMetaData = retrieveHeaderOfRecordFile(recordFile);
                    if (recMetaData != ""){
                        // This converts the stored 10 ms units back to milliseconds. For example,
                        // 8345 becomes 83450 ms into the video.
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
                        // the icon are reset before the early return.
                        if (recMp.getDuration() < 1000) { // recording length must longer than 1 sec
                            logMsg("Record File [" + recordFile + "] is less than 1 sec, Ignore the playback !");
                            playingRecOn = false;
                            pausePositionOfRecMp = 0;
                            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            if (playrecButton != null) playrecButton.setImageResource(playingRecOn ? R.drawable.pauserec : recPlayIcon);
                            return;
                        }
                        recPlaybackSeekBarTimerThread(500, 1000); //Check recording playback SeekBar position, then display in TextView
                        if (recPlaybackSeekBar != null) {
                            recPlaybackSeekBar.setMax(recMp.getDuration());
                            // Starts from the seek bar position, so a position chosen before
                            // playing is honoured.
                            recMp.seekTo(recPlaybackSeekBar.getProgress());
                        }
                        // While the activity is paused, the player is prepared but not started.
                        if (!playingRecOnActivityPause) recMp.start();
                    } else {
                        recPlaybackSeekBarTimerThread(500, 1000); //Check recording playback SeekBar position, then display in TextView
                        if (!recMp.isPlaying() && !playingRecOnActivityPause) recMp.start();
                    }
                    pausePositionOfRecMp = recMp.getCurrentPosition();
                    if (actVideoView != null && actVideoView.isPlaying()) {  //video follows audio playback
                        // The video is aligned to the audio at recording position + start point +
                        // deviation, clamped to 0..duration. For example, 2000 + 83450 - 300 gives
                        // 85150 ms.
                        if ((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) < 0){
                            actVideoView.seekTo(0);
                        } else if ((recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation) > actVideoView.getDuration()){
                            actVideoView.seekTo(actVideoView.getDuration());
                        } else {
                            actVideoView.seekTo(recMp.getCurrentPosition() + recordStartPoint + recordStartPointDeviation);
                        }
                        if (playbackSeekBar != null) playbackSeekBar.setProgress(actVideoView.getCurrentPosition());
                        // A seek bar max of 500 ms or less means the video duration is unknown.
                        // The audio is paused until the video is ready.
                        if (playbackSeekBar == null || playbackSeekBar.getMax() <= 500) { // video is not ready yet
                            recMp.pause();
                            logMsg("Play Record is paused for waiting YouTube Video Ready");
                            showToast((String) getText(R.string.recordPlayWaiting), true);
                        }
                        if (MainActivity.withinFourteenDaysAfterInstall && relativeLayoutSyncPlay.getVisibility() == View.VISIBLE) {
                            Toast.makeText(this.getApplicationContext(), (String) getText(R.string.syncPlayMessage), Toast.LENGTH_LONG).show();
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
            recPlaybackSeekBarTimerThread(0, 0);
            // Playback is paused rather than released, so recMp and pausePositionOfRecMp let a
            // later start resume where it stopped.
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
     * In portrait the heart button gives way to the record controls. In landscape, and whenever
     * the controls are hidden, it stays visible.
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
     * Levels 0 to 9 pick a heart icon. Any other value leaves the current image.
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
        if (android.os.Build.VERSION.SDK_INT < 16) return;
        if (android.os.Build.VERSION.RELEASE.equals("4.1.1") || android.os.Build.VERSION.RELEASE.equals("4.1")) return;

        // Any pending hide is dropped first, so only the latest delay applies.
        mHideHandler.removeCallbacks(mHideRunnable);
        mHideHandler.postDelayed(mHideRunnable, delayMillis);
    }

    private void flipController(View view1, boolean io, int dur)
    {
        if (io) {
            // Starting at screen height plus view height places the view fully below the screen
            // before it slides up.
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

    private void appearControllerBar(boolean InOut) {
        if (InOut) {
            if (mPopupWindow == null) {
                logMsg("Init PopupWindow of Controller Bar");
                initPopuptWindow();
            }
            logMsg("Show PopupWindow of Controller Bar");
            try {
                if (android.os.Build.VERSION.SDK_INT >= 16 && !android.os.Build.VERSION.RELEASE.equals("4.1.1") && !android.os.Build.VERSION.RELEASE.equals("4.1")) {
                    // The popup is shown only while its anchor is on screen. Otherwise
                    // showAtLocation has no window to attach to.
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
                // Each time it is shown, the bar hides itself again after 3 s unless the timer is
                // restarted.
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
                // Restores the display state that was in effect before the bar appeared.
                displayOnOff(displayOn, false);
            }
        }
    }


    protected Timer controllerBarTimer;
    private void controllerBarTimerDelay(int delay){
        // Only one hide timer is kept. Calling again pushes the hide back rather than adding
        // another.
        if (controllerBarTimer != null) controllerBarTimer.cancel();

        controllerBarTimer = new Timer();
        controllerBarTimer.schedule(new TimerTask() {  //Hide controller after the delay
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        cancel();
                        // Clearing the field tells callers such as playrecOnOff that no hide is
                        // pending.
                        controllerBarTimer = null;
                        if (mPopupWindow != null && mPopupWindow.isShowing()) { // hide controller after Timer
                            logMsg("Hide PopupWindow of Controller Bar by Timer");
                            try {
                                mPopupWindow.dismiss();
                            } catch (IllegalArgumentException e) {
                                logMsg("Illegal Argument Exception when Hide PopuoWindow\n" + e.getMessage());
                            }
                            // The system UI is hidden again shortly after the bar goes away.
                            delayedHide(100);
                            displayOnOff(displayOn, false);
                        }
                    }
                });
            }
        }, delay);
    }

}
