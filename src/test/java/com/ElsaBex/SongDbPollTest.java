/*
 * Tests the periodic song-DB poll that AlarmProcedure runs when it receives an ALARM_TRIGGER
 * broadcast, under Robolectric. Before each test a local host is started, MainActivity's static
 * download flags are cleared, and MainActivity is launched once so that it stores the time the
 * first poll counts from. Each test writes the files the host will serve and points the DB-host
 * table at them. It then fires the alarm by sending its PendingIntent and reads the delay of the
 * alarm the poll schedules next. anIntervalPasses moves the stored poll time back by one interval,
 * so no test has to wait.
 */
package com.ElsaBex;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The song-DB poll, driven by ALARM_TRIGGER broadcasts delivered as the alarm delivers them. */
@RunWith(RobolectricTestRunner.class)
public class SongDbPollTest {

    Application app;
    /**
     * The app's own ElsaBex folder, where the poll saves KTVSongsDB.
     */
    File toPath;

    @Before
    public void setUp() throws Exception {
        Host.start();
        app = RuntimeEnvironment.getApplication();
        toPath = new File(app.getFilesDir(), "ElsaBex");
        // These flags are static, so they are cleared before each test; otherwise a Completed flag
        // left by an earlier test would satisfy the until checks at once.
        MainActivity.downloadDBInProgress = MainActivity.downloadDBCompleted = MainActivity.downloadDBSuccessful = false;
        // the app's first start, which stores the time that the first poll counts from
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    }

    /** One poll interval passes since the last poll that MainActivity or a poll stored. */
    void anIntervalPasses() {
        SharedPreferences settings = MainActivity.settings;
        // When a time is stored, it is moved back by fNextCheckInfoIntervalSetting seconds in
        // milliseconds; an interval of 600 s, for example, moves it back by 600000 ms.
        if (settings.contains(MainActivity.LT_MSG))
            settings.edit().putLong(MainActivity.LT_MSG, settings.getLong(MainActivity.LT_MSG, 0)
                    - AlarmProcedure.fNextCheckInfoIntervalSetting * 1000L).commit();
    }

    /** Points the DB-host table at the stand-in, with the DB file and Length file given. */
    void dbHost(String name, int dbBytes, String lengthFile) throws Exception {
        File db = new File(Host.folder, "db" + name);
        db.mkdirs();
        Files.write(new File(db, "KTVSongsDB").toPath(), new byte[dbBytes]);
        if (lengthFile != null) {
            File length = new File(Host.folder, "len" + name);
            length.mkdirs();
            Files.write(new File(length, "KTVSongsDBLength").toPath(), lengthFile.getBytes());
        }
        // The table has a single row: the base address, then the length folder twice and the DB
        // folder twice, so the poll can reach only the folders written above.
        MainActivity.urlKTVdatabase = new String[][]{{Host.address() + "/copylinkid/", "len" + name, "len" + name, "db" + name, "db" + name}};
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Fires the poll alarm and waits for the poll to set the next one; returns its delay in s. */
    long fire() throws Exception {
        Intent trigger = new Intent(app, AlarmProcedure.class).putExtra("msg", AlarmProcedure.ATACTION);
        AlarmProcedure.setAlarmTimer(app, 1, System.currentTimeMillis(), trigger);
        // getNextScheduledAlarm removes the alarm from the shadow's list, so the peek below sees
        // only an alarm that the poll sets afterwards.
        ShadowAlarmManager.ScheduledAlarm due = alarms().getNextScheduledAlarm();
        long firedAt = System.currentTimeMillis();
        due.operation.send();
        Host.until(() -> alarms().peekNextScheduledAlarm() != null);
        // Integer division truncates: a 600 s delay measured a few milliseconds late reads as 599,
        // which is why the checks accept 599.
        return (alarms().getNextScheduledAlarm().getTriggerAtMs() - firedAt) / 1000;
    }

    @Test
    public void oneIntervalAfterTheFirstStartANewDbIsDownloadedAndThenAnnounced() throws Exception {
        dbHost("A", 600000, null);
        new File(toPath, "KTVSongsDB").delete();

        long next = fire();
        // Just after the first start the interval has not passed, so the poll only reschedules
        // itself and starts no download.
        assertTrue("next alarm in " + next + " s", next >= 599 && next <= 900);
        assertFalse("no check before the interval", MainActivity.downloadDBInProgress || MainActivity.downloadDBCompleted);

        anIntervalPasses();
        next = fire();
        // Once the interval has passed, the poll starts a check and comes back in about 60 s to
        // follow it.
        assertTrue("next alarm in " + next + " s", next >= 59 && next <= 61);
        Host.until(() -> MainActivity.downloadDBCompleted);
        assertEquals(600000, new File(toPath, "KTVSongsDB").length());
        assertEquals(600000, MainActivity.settings.getLong(MainActivity.OD_MSG, 0));

        next = fire();
        assertTrue("next alarm in " + next + " s", next >= 599 && next <= 900);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        assertTrue(shadowOf(posted).getContentText().toString().startsWith(app.getString(R.string.newSongsCheckedIn)));
    }

    @Test
    public void withNoUsableLengthTheLengthFileIsRead() throws Exception {
        dbHost("B", 1000, "#600000#");
        new File(toPath, "KTVSongsDB").delete();
        anIntervalPasses();

        fire();
        Host.until(() -> MainActivity.downloadDBCompleted);
        assertEquals(1000, new File(toPath, "KTVSongsDB").length());
    }

    @Test
    public void aLocalDbOfTheServersLengthIsKept() throws Exception {
        dbHost("C", 600000, null);
        toPath.mkdirs();
        File local = new File(toPath, "KTVSongsDB");
        Files.write(local.toPath(), new byte[600000]);
        // 30 days is 2592000000 ms, which is more than an int can hold, so the product is computed
        // in long from 30L.
        local.setLastModified(System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000);
        MainActivity.settings.edit().putLong(MainActivity.OD_MSG, 600000).commit();
        anIntervalPasses();

        long next = fire();
        assertTrue("next alarm in " + next + " s", next >= 599 && next <= 900);
        // The local file matches the length in OD_MSG and the server's DB length, so no download
        // starts and the long interval is kept.
        assertFalse(MainActivity.downloadDBInProgress || MainActivity.downloadDBCompleted);
    }
}
