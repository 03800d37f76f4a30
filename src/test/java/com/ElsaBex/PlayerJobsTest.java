/*
 * Tests the player controls once for each player, as named in players(). play() opens the player
 * on "three", waits for a stream and reports the media prepared with DURATION. It then takes the
 * controller bar from the player's private mPopupWindow. The tests press bar buttons, send keys
 * and touches, call media session callbacks and drive the lifecycle through the controller. They
 * read the results back from the shadow activity and from button drawables. Two nested shadows
 * change device behaviour for single tests through @Config. tearDown closes every player opened,
 * since one test may call play() several times.
 */
package com.ElsaBex;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The players' own jobs, through each player as MainActivity opens it, the test doing the host's part. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * The name pattern {0} puts "ACT" or "URL" into each test's name; each array fills the
     * constructor's three parameters.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> players() {
        return Arrays.asList(new Object[]{"ACT", ACTPlayerActivity.class, R.id.act_videoView},
                new Object[]{"URL", URLPlayerActivity.class, R.id.url_videoView});
    }

    /**
     * 200000 ms, reported as the media length when playback is prepared.
     */
    static final int DURATION = 200000;
    final Class<? extends Activity> playerClass;
    final int videoId;
    ActivityController<? extends Activity> controller;
    Activity player;
    VideoView view;
    ShadowVideoView video;
    View bar;

    /**
     * name only labels the run; the class and the view id select the player.
     */
    public PlayerJobsTest(String name, Class<? extends Activity> playerClass, int videoId) {
        this.playerClass = playerClass;
        this.videoId = videoId;
    }

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        // the host has a microphone and a screen brightness setting
        android.provider.Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), android.provider.Settings.System.SCREEN_BRIGHTNESS, 200);
        // Without this feature the record tests would have no microphone to record from.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_MICROPHONE, true);
    }

    /** Opens the player on the "three" video and reports the media prepared. */
    void play(Object... extras) throws Exception {
        // Each call replaces controller and player; earlier players stay in Host.OPENED until
        // tearDown.
        controller = Host.player(playerClass, "three", extras);
        player = controller.get();
        video = Host.prepared(player, videoId, DURATION);
        view = player.findViewById(videoId);
        // The bar's views live in the popup's content, not in the activity layout, so every lookup
        // goes through bar().
        bar = ((PopupWindow) ReflectionHelpers.getField(player, "mPopupWindow")).getContentView();
    }

    <T extends View> T bar(int id) {
        return bar.findViewById(id);
    }

    int image(int buttonId) {
        // getCreatedFromResId gives the drawable resource the button shows, which is how these
        // tests read a button's state.
        return shadowOf(((ImageButton) bar(buttonId)).getDrawable()).getCreatedFromResId();
    }

    void click(int buttonId) {
        bar(buttonId).performClick();
        // Idling runs anything the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void touch(View target, int action, float x) {
        // One MotionEvent at (x, 5) with no meta state; x picks the side of the target that is
        // touched.
        target.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, 5, 0));
    }

    int resultInt(String key) {
        // -99 marks an absent key, apart from the -1, 0 and 1 the players return.
        return shadowOf(player).getResultIntent().getIntExtra(key, -99);
    }

    boolean resultBoolean(String key) {
        return shadowOf(player).getResultIntent().getBooleanExtra(key, false);
    }

    float brightness() {
        return player.getWindow().getAttributes().screenBrightness;
    }

    @Test
    public void playPauseRewindAndForward() throws Exception {
        play();
        // Preparing the media is expected to start playback at once.
        assertTrue(view.isPlaying());
        click(R.id.play_button);
        assertFalse(view.isPlaying());
        assertEquals(R.drawable.play, image(R.id.play_button));
        click(R.id.play_button);
        assertTrue(view.isPlaying());
        assertEquals(R.drawable.pause, image(R.id.play_button));

        view.seekTo(60000);
        // 60000 less the 15 s step gives 45000; fast-forward adds the 15 s back.
        click(R.id.rewind_button);
        assertEquals(45000, view.getCurrentPosition());
        click(R.id.fastforward_button);
        assertEquals(60000, view.getCurrentPosition());
    }

    @Test
    public void aLaunchWithoutAnArtistNamePlaysAndShowsTheSongName() throws Exception {
        // A null artistName should still play, with the song name, here the id "three", shown
        // alone.
        play("artistName", null);
        assertFalse(player.isFinishing());
        assertEquals("three", ((TextView) bar(R.id.songinfo_textview)).getText().toString());
    }

    @Test
    public void displayOffAndOn() throws Exception {
        play();
        click(R.id.displayoff_button);
        assertEquals(R.drawable.backlightoff, image(R.id.displayoff_button));
        // the display stays on while the controller bar shows, and goes off when it hides
        Host.pass(3500);
        click(R.id.displayoff_button);
        // Turning the display back on restores the system brightness of 200 on the window's 0 to 1
        // scale, 200/255.
        assertEquals(200 / 255f, brightness(), 0.0001f);
        assertEquals(R.drawable.backlighton, image(R.id.displayoff_button));
    }

    @Test
    public void heartClicksCycleLongPressResetsAndNextReportsIt() throws Exception {
        play();
        int[] hearts = {R.drawable.heartgray3pb, R.drawable.heartyellow1pb, R.drawable.heartyellow2pb, R.drawable.heartyellow3pb,
                R.drawable.heartgreen1pb, R.drawable.heartgreen2pb, R.drawable.heartgreen3pb, R.drawable.heartred1pb,
                R.drawable.heartred2pb, R.drawable.heartred3pb, R.drawable.heartgray3pb};
        // Eleven clicks run the ten states and come back to gray, so the cycle has ten steps.
        for (int heart : hearts) {
            click(R.id.favorheart_button);
            assertEquals(heart, image(R.id.favorheart_button));
        }
        click(R.id.favorheart_button);
        click(R.id.favorheart_button);
        // After two more clicks (yellow 1 and 2) a long press resets to gray, and one click brings
        // yellow 1 back.
        bar(R.id.favorheart_button).performLongClick();
        assertEquals(R.drawable.heartgray3pb, image(R.id.favorheart_button));
        click(R.id.favorheart_button);

        click(R.id.nextsong_button);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(1, resultInt("moveToPrevNext"));
        // The heart changed from its starting value, so it is reported as 1 and not as -1.
        assertEquals(1, resultInt("favorHeart"));
    }

    @Test
    public void previousAndBackReturnTheirResults() throws Exception {
        play();
        click(R.id.prevsong_button);
        assertTrue(player.isFinishing());
        assertEquals(-1, resultInt("moveToPrevNext"));
        assertEquals("an unchanged heart is reported as -1", -1, resultInt("favorHeart"));
        // Previous counts as a completed play, while back below does not.
        assertTrue(resultBoolean("playCompleted"));

        play();
        click(R.id.back_button);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertEquals(0, resultInt("moveToPrevNext"));
        assertFalse(resultBoolean("playCompleted"));
    }

    @Test
    public void singleRepeatReplaysOnCompletion() throws Exception {
        play();
        click(R.id.singlerepeat_button);
        assertEquals(R.drawable.singlerepeat, image(R.id.singlerepeat_button));
        view.seekTo(DURATION);
        video.getOnCompletionListener().onCompletion(null);
        // With single repeat on, completion is expected to restart at 0 and keep playing instead
        // of finishing.
        assertEquals(0, view.getCurrentPosition());
        assertTrue(view.isPlaying());
        assertFalse(player.isFinishing());

        click(R.id.singlerepeat_button);
        // A second click turns repeat off, so the next completion finishes with playCompleted.
        video.getOnCompletionListener().onCompletion(null);
        assertTrue(player.isFinishing());
        assertTrue(resultBoolean("playCompleted"));
    }

    @Test
    public void lockHidesTheButtonsAndDisablesBothSeekBarsAndSyncButLeavesLockAndBack() throws Exception {
        play();
        click(R.id.lock_button);
        assertEquals(R.drawable.lock, image(R.id.lock_button));
        // Locking hides the button row and disables both seek bars and sync, while lock and back
        // stay usable.
        assertFalse(bar(R.id.controllerbuttons_linearlayout).isShown());
        assertFalse(bar(R.id.playback_seekBar).isEnabled());
        assertFalse(bar(R.id.recplayback_seekBar).isEnabled());
        assertFalse(bar(R.id.syncplay_button).isEnabled());
        assertTrue(bar(R.id.back_button).isShown());
        assertTrue("a user can click lock again", bar(R.id.lock_button).isShown());
        click(R.id.lock_button);
        assertTrue(bar(R.id.controllerbuttons_linearlayout).isShown());
        assertTrue(bar(R.id.playback_seekBar).isEnabled());
        assertTrue(bar(R.id.recplayback_seekBar).isEnabled());
        assertTrue(bar(R.id.syncplay_button).isEnabled());
    }

    @Test
    public void abPracticeLoopsFromBToAUntilTheSeekBarIsTouched() throws Exception {
        play();
        view.seekTo(60000);
        View abButton = bar(R.id.abpractice_button);
        // Holding the A-B button at 60000 pauses the video, and while it is held the A point moves
        // back from B.
        touch(abButton, MotionEvent.ACTION_DOWN, 5);
        assertFalse("holding the button pauses", view.isPlaying());
        assertEquals(R.drawable.abpracticing, image(R.id.abpractice_button));
        Host.pass(350);
        touch(abButton, MotionEvent.ACTION_UP, 5);
        int a = view.getCurrentPosition();
        assertTrue("A moves back from B while held: " + a, a < 59000);
        assertEquals(View.VISIBLE, bar(R.id.apnt_textview).getVisibility());
        assertEquals(View.VISIBLE, bar(R.id.bpnt_textview).getVisibility());

        click(R.id.play_button);
        view.seekTo(61000);
        Host.pass(1200);
        // Past B at 61000, the timer is expected to jump back to A within 1.2 s.
        assertEquals("past B the timer goes back to A", a, view.getCurrentPosition());

        // A touch on the playback seek bar is expected to end the loop, hide the A and B marks and
        // reset the button.
        touch(bar(R.id.playback_seekBar), MotionEvent.ACTION_DOWN, 5);
        assertEquals(View.INVISIBLE, bar(R.id.apnt_textview).getVisibility());
        assertEquals(R.drawable.abpractice, image(R.id.abpractice_button));
        view.seekTo(61000);
        Host.pass(1200);
        // With the loop ended, the position past B stays where it was put.
        assertEquals(61000, view.getCurrentPosition());
    }

    @Test
    public void recordingIsStampedAndPlaysBackInStepWithTheVideo() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        List<MediaPlayer> players = new ArrayList<>();
        // Collects every MediaPlayer made, so the last one is the player of the recording.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> players.add(mediaPlayer));
        play();
        // past the start's one-shot check of recordOn and playingRecOn
        Host.pass(600);
        File recordFile = ReflectionHelpers.getStaticField(playerClass, "recordFile");
        // Deleted so that only the bytes written below make up the recording.
        recordFile.delete();
        // Registers a 30 s length for the file's path, so the shadow MediaPlayer can prepare the
        // recording.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(recordFile.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(30000, 0));

        // The video is at 12340 ms when recording starts.
        view.seekTo(12340);
        click(R.id.record_button);
        assertEquals(R.drawable.recon, image(R.id.record_button));
        byte[] microphone = new byte[64];
        Arrays.fill(microphone, (byte) 'x');
        // The shadow recorder writes nothing, so the test writes 64 bytes as if from the
        // microphone.
        Files.write(recordFile.toPath(), microphone);
        click(R.id.record_button);
        Host.pass(300);
        assertEquals(R.drawable.recoff, image(R.id.record_button));
        // Bytes 16 to 23 of the stopped file hold "$" and the song id, then the start in 10 ms
        // units, big-endian: 12340 ms gives 1234, that is 4 * 256 + 210.
        byte[] header = Arrays.copyOfRange(Files.readAllBytes(recordFile.toPath()), 16, 24);
        assertEquals("$three", new String(header, 0, 6));
        assertEquals(1234, (header[6] & 0xff) * 256 + (header[7] & 0xff));

        view.seekTo(0);
        click(R.id.playrec_button);
        assertEquals(R.drawable.pauserec, image(R.id.playrec_button));
        // Playing the recording moves the video from 0 to the recording's start, 12340.
        assertEquals("the video goes to the recording's start", 12340, view.getCurrentPosition());
        MediaPlayer recording = players.get(players.size() - 1);
        assertTrue(recording.isPlaying());
        List<Integer> seeks = new ArrayList<>();
        recording.setOnSeekCompleteListener(mediaPlayer -> seeks.add(mediaPlayer.getCurrentPosition()));
        view.seekTo(20000);
        Host.until(() -> !seeks.isEmpty(), 5000);
        // Moving the video to 20000 should seek the recording to 20000 - 12340 = 7660.
        assertEquals("the recording follows the video", Integer.valueOf(20000 - 12340), seeks.get(0));

        View sync = bar(R.id.syncplay_button);
        // A width of 100 makes x 10 the left part of the button and x 90 the right part.
        sync.layout(0, 0, 100, 40);
        TextView syncText = bar(R.id.syncplay_textview);
        touch(sync, MotionEvent.ACTION_UP, 10);
        assertEquals("-1", syncText.getText().toString());
        assertEquals("Recording later -1", ShadowToast.getTextOfLatestToast());
        touch(sync, MotionEvent.ACTION_UP, 10);
        assertEquals("-2", syncText.getText().toString());
        touch(sync, MotionEvent.ACTION_UP, 90);
        touch(sync, MotionEvent.ACTION_UP, 90);
        touch(sync, MotionEvent.ACTION_UP, 90);
        // Two left touches give -2, and three right touches bring it to +1.
        assertEquals("+1", syncText.getText().toString());
    }

    @Test
    public void withoutTheMicrophonePermissionRecordAsksForIt() throws Exception {
        // With the permission denied, record should only ask for it, leaving recordOn false and
        // the button off.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        play();
        click(R.id.record_button);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(R.drawable.recoff, image(R.id.record_button));
        assertFalse(ReflectionHelpers.<Boolean>getStaticField(playerClass, "recordOn"));
    }

    /** The host's part for a recording stopped before any data: the device's MediaRecorder.stop() throws. */
    @Implements(MediaRecorder.class)
    public static class ShadowEmptyMediaRecorder extends ShadowMediaRecorder {
        @Implementation
        @Override
        protected void stop() {
            throw new RuntimeException("stop failed");
        }
    }

    @Test
    @Config(shadows = ShadowEmptyMediaRecorder.class)
    public void aRecordingStoppedBeforeAnyDataIsDroppedAndRecordingCanStartAgain() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        play();
        Host.pass(600);
        File recordFile = ReflectionHelpers.getStaticField(playerClass, "recordFile");
        click(R.id.record_button);
        // An empty file, as a recording stopped before any data would leave.
        Files.write(recordFile.toPath(), new byte[0]);
        click(R.id.record_button);
        assertEquals(R.drawable.recoff, image(R.id.record_button));
        // The empty recording is removed, and the record button can be used again.
        assertFalse(recordFile.exists());
        assertTrue(bar(R.id.record_button).isEnabled());
    }

    @Test
    public void remoteKeys() throws Exception {
        play();
        view.seekTo(60000);
        key(KeyEvent.KEYCODE_DPAD_RIGHT);
        // DPAD_RIGHT moves 15 s forward from 60000; MEDIA_REWIND moves 15 s back.
        assertEquals(75000, view.getCurrentPosition());
        key(KeyEvent.KEYCODE_MEDIA_REWIND);
        assertEquals(60000, view.getCurrentPosition());
        key(KeyEvent.KEYCODE_ENTER);
        // ENTER pauses, P plays, D turns the display off and G turns on single repeat.
        assertFalse(view.isPlaying());
        key(KeyEvent.KEYCODE_P);
        assertTrue(view.isPlaying());
        key(KeyEvent.KEYCODE_D);
        assertEquals(R.drawable.backlightoff, image(R.id.displayoff_button));
        key(KeyEvent.KEYCODE_G);
        assertEquals(R.drawable.singlerepeat, image(R.id.singlerepeat_button));
        key(141);
        // The raw key codes 141, 140 and 139 are expected to set the heart to yellow 1, green 1
        // and red 1.
        assertEquals(R.drawable.heartyellow1pb, image(R.id.favorheart_button));
        key(140);
        assertEquals(R.drawable.heartgreen1pb, image(R.id.favorheart_button));
        key(139);
        assertEquals(R.drawable.heartred1pb, image(R.id.favorheart_button));
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        key(KeyEvent.KEYCODE_VOLUME_DOWN);
        // The volume keys step the music stream by one, from 5 to 4 and back.
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        key(KeyEvent.KEYCODE_VOLUME_UP);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // onKeyDown returns false for media keys, so they reach the media session instead.
        assertFalse("media keys are left to the media session", player.onKeyDown(KeyEvent.KEYCODE_MEDIA_NEXT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT)));
        key(KeyEvent.KEYCODE_DPAD_UP);
        assertTrue(player.isFinishing());
        // DPAD_UP acts as previous, 3 as next, and MEDIA_STOP finishes without a completed play.
        assertEquals(-1, resultInt("moveToPrevNext"));

        play();
        key(KeyEvent.KEYCODE_3);
        assertEquals(1, resultInt("moveToPrevNext"));
        play();
        key(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(player.isFinishing());
        assertFalse(resultBoolean("playCompleted"));
    }

    void key(int code) {
        // Each key is expected to be handled, so onKeyDown must return true.
        assertTrue(player.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void mediaSessionCallbacks() throws Exception {
        play();
        MediaSession session = ReflectionHelpers.getStaticField(playerClass, "mMediaSession");
        // The session's mCallback is a wrapper whose own mCallback is the player's callback, which
        // is reached by reflection and called directly.
        MediaSession.Callback callback = ReflectionHelpers.getField(ReflectionHelpers.getField(session, "mCallback"), "mCallback");
        view.seekTo(60000);
        callback.onPause();
        assertFalse(view.isPlaying());
        callback.onPlay();
        assertTrue(view.isPlaying());
        callback.onRewind();
        // Rewind and fast-forward use the same 15 s step as the bar buttons.
        assertEquals(45000, view.getCurrentPosition());
        callback.onFastForward();
        assertEquals(60000, view.getCurrentPosition());
        callback.onSkipToNext();
        assertEquals(1, resultInt("moveToPrevNext"));

        play();
        ((MediaSession.Callback) ReflectionHelpers.getField(ReflectionHelpers.getField(
                ReflectionHelpers.getStaticField(playerClass, "mMediaSession"), "mCallback"), "mCallback")).onSkipToPrevious();
        assertEquals(-1, resultInt("moveToPrevNext"));
    }

    @Test
    public void closeSecEndsPlaybackWithResultOk() throws Exception {
        // closeSec 1 is expected to end the play by itself, as a completed play with RESULT_OK.
        play("closeSec", 1);
        Host.until(player::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        assertTrue(resultBoolean("playCompleted"));
    }

    @Test
    public void theErrorListenerRetriesOnceThenExits() throws Exception {
        // The first error retries with the 360 stream. Because tryAPIifACTfail is false, the
        // second error ends the player with RESULT_CANCELED.
        play("tryAPIifACTfail", false);
        video.getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        Host.until(() -> video.getVideoURIString().endsWith("/v360.mp4"));
        assertFalse(player.isFinishing());
        video.getOnErrorListener().onError(new MediaPlayer(), 1, 0);
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
    }

    /** The host's part for media that never starts: its VideoView never reports playing. */
    @Implements(VideoView.class)
    public static class ShadowStalledVideoView extends ShadowVideoView {
        @Implementation
        @Override
        protected boolean isPlaying() {
            return false;
        }
    }

    @Test
    @Config(shadows = ShadowStalledVideoView.class)
    public void theStallWatchdogRetriesAPlaybackThatNeverStartsThenExits() throws Exception {
        controller = Host.player(playerClass, "three", "tryAPIifACTfail", false);
        player = controller.get();
        video = Host.video(player, videoId);
        Host.until(() -> video.getVideoURIString() != null);
        assertTrue(video.getVideoURIString().endsWith("/v720.mp4"));
        // Without playback the watchdog is expected to retry with the 360 stream within 25 s.
        Host.until(() -> video.getVideoURIString().endsWith("/v360.mp4"), 25000);
        // Raising the static retry count to 5 means the next stall is expected to end the player.
        ReflectionHelpers.setStaticField(playerClass, "failedRetry", 5);
        Host.until(player::isFinishing, 25000);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(player).getResultCode());
    }

    @Test
    public void pauseSetsTheAlarmAndResumeCancelsItAndSeeksBack() throws Exception {
        play();
        view.seekTo(50000);
        long before = System.currentTimeMillis();
        controller.pause();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) player.getSystemService(Context.ALARM_SERVICE));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Pausing is expected to set an alarm 3000 ms ahead, within 200 ms, that carries the
        // ATACTION message.
        assertEquals(3000, alarm.getTriggerAtMs() - before, 200);
        assertEquals(AlarmProcedure.ATACTION, shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"));
        assertFalse(view.isPlaying());

        view.seekTo(0);
        controller.resume();
        // Resuming cancels that alarm and seeks back to the 50000 saved at pause, even though the
        // video was moved to 0.
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(50000, view.getCurrentPosition());
        assertTrue(view.isPlaying());
    }

    @Test
    public void savedStateComesBackAfterRecreate() throws Exception {
        play();
        click(R.id.singlerepeat_button);
        click(R.id.favorheart_button);
        click(R.id.favorheart_button);
        // recreate destroys and rebuilds the activity, so the player, its prepared media and its
        // bar are fetched again.
        controller.recreate();
        player = controller.get();
        video = Host.prepared(player, videoId, DURATION);
        bar = ((PopupWindow) ReflectionHelpers.getField(player, "mPopupWindow")).getContentView();
        assertEquals(R.drawable.singlerepeat, image(R.id.singlerepeat_button));
        // Two clicks from the starting state reach yellow 1, as in the heart cycle test, and the
        // recreated player shows it.
        assertEquals(R.drawable.heartyellow1pb, image(R.id.favorheart_button));
        video.getOnCompletionListener().onCompletion(null);
        assertFalse("single repeat replays", player.isFinishing());
    }

    @Test
    public void theInterstitialIsShownWhenPlayIsPaused() throws Exception {
        // The interstitial exists only in the URL player.
        if (playerClass != URLPlayerActivity.class) return;
        ReflectionHelpers.setStaticField(playerClass, "interstitialAMb", null);
        // Reset so that an ad left over from an earlier test does not count.
        ReflectionHelpers.setStaticField(playerClass, "interstitialAMbiLoaded", false);
        play();
        // Gives the player 5.5 s of main-thread time before the pause.
        Host.pass(5500);
        click(R.id.play_button);
        assertFalse(view.isPlaying());
        com.google.android.gms.ads.interstitial.InterstitialAd ad = ReflectionHelpers.getStaticField(playerClass, "interstitialAMb");
        assertTrue(ad.isShown());
    }
}
