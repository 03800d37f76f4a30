/*
 * Checks stream choice against the stub host, running every case once for each player in PLAYERS.
 * Each player is opened through Host as MainActivity would open it, and the checks read the URL
 * that the player hands its VideoView. setUp starts the shared stub server, which serves the
 * "three" and "locked" videos. streamChoiceRules writes three more videos into the same folder.
 * tearDown closes every player a test opened, so no player timer carries into the next test.
 */
package com.ElsaBex;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Stream extraction and choice, through both players as MainActivity opens them. */
@RunWith(RobolectricTestRunner.class)
public class ExtractionTest {

    /**
     * Each row pairs a player class with the id of its VideoView: open casts element 0, and the
     * tests cast element 1 to Integer.
     */
    static final Object[][] PLAYERS = {{ACTPlayerActivity.class, R.id.act_videoView}, {URLPlayerActivity.class, R.id.url_videoView}};

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
    }

    @SuppressWarnings("unchecked")
    static Activity open(Object[] player, String id, Object... extras) {
        // The extras come as alternating key and value pairs, which Host puts onto the intent
        // before the player starts.
        return Host.player((Class<? extends Activity>) player[0], id, extras).get();
    }

    /**
     * Turns Wi-Fi off and reports a connected mobile network as the active one, so the players see
     * mobile data only.
     */
    static void mobileDataOnly() {
        Context app = RuntimeEnvironment.getApplication();
        ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void playsThe720StreamAtSeekToSec() throws Exception {
        for (Object[] player : PLAYERS) {
            Activity activity = open(player, "three", "seekToSec", 30);
            // "three" offers 720, 360 and 240 mp4 streams, and with default extras the 720 one is
            // expected.
            assertTrue(Host.chosen(activity, (Integer) player[1]).endsWith("/three/v720.mp4"));
            assertEquals("720 p", ShadowToast.getTextOfLatestToast());
            ShadowVideoView video = Host.video(activity, (Integer) player[1]);
            // seekToSec 30 is expected to become a start position of 30000 ms.
            assertEquals(30000, ((android.widget.VideoView) activity.findViewById((Integer) player[1])).getCurrentPosition());
            assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void lowStreamWithoutWifiPlaysThe240Stream() throws Exception {
        mobileDataOnly();
        for (Object[] player : PLAYERS) {
            // With lowStream 0 and no Wi-Fi, the lowest stream, the 240 one, is expected.
            Activity activity = open(player, "three", "lowStream", 0);
            assertTrue(Host.chosen(activity, (Integer) player[1]).endsWith("/three/v240.mp4"));
        }
    }

    @Test
    public void aRestrictedVideoPlaysThroughTheSecondExtractor() throws Exception {
        for (Object[] player : PLAYERS) {
            // "locked" was written as restricted, so its streams are expected through the second
            // extractor.
            Activity activity = open(player, "locked");
            assertTrue(Host.chosen(activity, (Integer) player[1]).endsWith("/locked/v720.mp4"));
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        }
    }

    @Test
    public void anUnknownVideoEndsCanceledWithActFail() throws Exception {
        for (Object[] player : PLAYERS) {
            // tryAPIifACTfail false keeps the player from handing off to the API player, so the
            // failure stays its own.
            Activity activity = open(player, "nosuchvideo", "tryAPIifACTfail", false);
            Host.until(activity::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
            assertEquals("ACT Fail", shadowOf(activity).getResultIntent().getStringExtra("failedOnACTorAPI"));
        }
    }

    @Test
    public void streamChoiceRules() throws Exception {
        // Each stream line reads itag, container and height, then one more number and a file name.
        // Host.video writes a small file under the fifth field's name.
        Host.video("webm", false, "45 webm 720 192 w720.webm", "18 mp4 360 96 m360.mp4");
        Host.video("ladder", false, "137 mp4 1080 128 l1080.mp4", "135 mp4 480 128 l480.mp4", "160 mp4 144 48 l144.mp4");
        Host.video("itags", true, "43 webm 360 128 n360.webm", "36 3gp 240 32 n240.3gp", "140 m4a -1 128 a.m4a");
        for (Object[] player : PLAYERS) {
            // The VideoView id of the player under test.
            int videoId = (Integer) player[1];
            // mp4 streams come before any other container
            assertTrue(Host.chosen(open(player, "webm"), videoId).endsWith("/m360.mp4"));

            // after a playback error the retry skips 720, 480 and 1080
            Activity three = open(player, "three");
            Host.chosen(three, videoId);
            // Reports a playback error, as the device's MediaPlayer would, to make the player
            // retry.
            Host.video(three, videoId).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
            Host.until(() -> Host.video(three, videoId).getVideoURIString().endsWith("/v360.mp4"));
            Activity ladder = open(player, "ladder");
            // From 1080, 480 and 144 the first choice is expected to be 480, and the retry after
            // an error 144.
            assertTrue(Host.chosen(ladder, videoId).endsWith("/l480.mp4"));
            Host.video(ladder, videoId).getOnErrorListener().onError(new MediaPlayer(), 1, 0);
            Host.until(() -> Host.video(ladder, videoId).getVideoURIString().endsWith("/l144.mp4"));

            // the second extractor maps itags to heights: 43 is 360p, 36 is 240p
            assertTrue(Host.chosen(open(player, "itags"), videoId).endsWith("/n360.webm"));
        }
    }
}
