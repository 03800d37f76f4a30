/*
 * Robolectric tests of how MainActivity handles its launch intent. A YouTube link must start
 * ACTPlayerActivity for a result, passing the video id and fixed extras, and must set the next
 * alarm about 180 s ahead. When the player returns, the alarm must be set again and the main
 * activity must finish. A launch without a usable link must finish at once. The tests share the
 * application's AlarmManager through alarms(), and tearDown calls Host.closeAll after each test.
 */
package com.ElsaBex;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void tearDown() {
        Host.closeAll();
    }

    @Test
    public void aLinkOpensThePlayerAndSetsTheFirstPoll() {
        // Read before the launch, so the alarm's offset is measured from a moment no later than
        // when MainActivity set it.
        long before = System.currentTimeMillis();
        Activity main = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=abcdefg&t=30"))).setup().get();

        Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(ACTPlayerActivity.class.getName(), player.getComponent().getClassName());
        // The t=30 parameter is dropped, so the player gets only the link up to its v= value.
        assertEquals("https://www.youtube.com/watch?v=abcdefg", player.getDataString());
        // The artist is empty, while the song name and the id both come from the video id.
        assertEquals("", player.getStringExtra("artistName"));
        assertEquals("abcdefg", player.getStringExtra("songName"));
        assertEquals("abcdefg", player.getStringExtra("songId"));
        assertTrue(player.getBooleanExtra("displayOn", false));
        assertEquals(2, player.getIntExtra("lowStream", 0));
        assertTrue(player.getBooleanExtra("showCfmPlayQuality", false));
        assertTrue(player.getBooleanExtra("tryAPIifACTfail", false));
        assertTrue(player.getBooleanExtra("abilityYouTubeService", false));
        assertEquals(-1, player.getIntExtra("favorHeart", 0));
        assertEquals(-1, player.getIntExtra("orgFavorHeart", 0));

        assertPollSetFrom(before);
    }

    /** The next alarm is the song-DB poll, 180 s after the given time. */
    static void assertPollSetFrom(long before) {
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        long ahead = alarm.getTriggerAtMs() - before;
        // The 2 s margin allows for time between reading before and setting the alarm; for
        // example, a trigger at before + 180450 passes.
        assertTrue("poll " + ahead + " ms ahead", ahead >= 180000 && ahead < 182000);
        // The alarm's PendingIntent must carry the extra msg equal to AlarmProcedure.ATACTION.
        assertEquals(AlarmProcedure.ATACTION, shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg"));
    }

    static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }

    @Test
    public void whenThePlayerReturnsThePollIsSetAgain() throws Exception {
        Host.start();
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(Host.link("three")))).setup().get();
        Intent player = shadowOf(main).getNextStartedActivityForResult().intent;
        Host.opened(Robolectric.buildActivity(ACTPlayerActivity.class, player).setup());
        // peekNextScheduledAlarm gives null when no alarm is left, so opening the player must have
        // removed the one MainActivity set.
        assertNull("the player cancels the poll", alarms().peekNextScheduledAlarm());

        long before = System.currentTimeMillis();
        // Delivers RESULT_OK for the player's request, as if the player had finished.
        shadowOf(main).receiveResult(player, Activity.RESULT_OK, new Intent());
        assertTrue(main.isFinishing());
        assertPollSetFrom(before);
    }

    @Test
    public void noLinkOrOneWithNoIdFinishesAtOnce() {
        // Covers an ACTION_MAIN launch with no data and a VIEW launch with an empty URI; each must
        // finish without starting any activity.
        for (Intent launch : new Intent[]{new Intent(Intent.ACTION_MAIN), new Intent(Intent.ACTION_VIEW, Uri.EMPTY)}) {
            Activity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
            assertTrue(main.isFinishing());
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }
}
