/*
 * Checks the hand-off from the ACT player to YouTubePlayerActivity. throughApiPlayer launches
 * ACTPlayerActivity from a link and waits for the activity it starts for a result. It then runs
 * that activity on the same intent and hands its result code and intent back to the ACT player.
 * The tests then read the ACT player's own result. setUp adds "apionly" to the stub host, with one
 * video line and one m4a line.
 */
package com.ElsaBex;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A video the ACT player can't play goes to YouTubePlayerActivity, whose result comes back. */
@RunWith(RobolectricTestRunner.class)
public class FallbackTest {

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Before
    public void setUp() throws Exception {
        Host.start();
        Host.video("apionly", false, "137 mp4 1080 -1 v1080.mp4", "140 m4a -1 128 a.m4a");
    }

    /** Runs the API player that the ACT player opens and hands its result back. */
    static Activity throughApiPlayer(String link, String id) throws Exception {
        // Starting from a link rather than an id lets a test use the short youtu.be form.
        Activity act = Host.playerFromLink(ACTPlayerActivity.class, link).get();
        // The hand-off happens after background work, so the main looper is idled until a started
        // activity shows up.
        Host.until(() -> shadowOf(act).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult opened = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(YouTubePlayerActivity.class.getName(), opened.intent.getComponent().getClassName());
        assertEquals("ACT", opened.intent.getStringExtra("calledFrom"));
        assertEquals(id, opened.intent.getDataString());
        // The handed-off intent is expected to carry tryAPIifACTfail set to false.
        assertFalse(opened.intent.getBooleanExtra("tryAPIifACTfail", true));

        // Registered through opened, so tearDown destroys the API player too.
        Activity api = Host.opened(Robolectric.buildActivity(YouTubePlayerActivity.class, opened.intent).setup()).get();
        Host.until(api::isFinishing);
        // receiveResult calls the ACT player's onActivityResult, as a real return from the API
        // player would.
        shadowOf(act).receiveResult(opened.intent, shadowOf(api).getResultCode(), shadowOf(api).getResultIntent());
        assertTrue(act.isFinishing());
        return act;
    }

    @Test
    public void theApiPlayersResultForAShortLinkComesBackAsActsOwn() throws Exception {
        Activity act = throughApiPlayer("https://youtu.be/apionly", "apionly");
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        // The API player pairs callerResult false with RESULT_OK, which gives this text, and it
        // reports playCompleted only when the video ends.
        assertEquals("ACT Fail but API Pass", shadowOf(act).getResultIntent().getStringExtra("failedOnACTorAPI"));
        assertTrue(shadowOf(act).getResultIntent().getBooleanExtra("playCompleted", false));
    }

    @Test
    public void anIdTheHostDoesNotKnowFailsBoth() throws Exception {
        // An id the stub host does not know fails in the API player as well, so the result is
        // RESULT_CANCELED with "Both Fail".
        Activity act = throughApiPlayer(Host.link("unknownid"), "unknownid");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(act).getResultCode());
        assertEquals("Both Fail", shadowOf(act).getResultIntent().getStringExtra("failedOnACTorAPI"));
    }
}
