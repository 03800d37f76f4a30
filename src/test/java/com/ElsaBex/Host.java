package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.VideoView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubhost.StubHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part in the tests: the stubs/ server on a loopback port with a few videos, the
 * launch of MainActivity with a link and of the player it opens, and the media events that the
 * device's VideoView would report.
 */
class Host {
    static File folder;

    /** One server for the whole run, whichever Robolectric sandbox asks first. */
    static synchronized void start() throws Exception {
        if (System.getProperty("stubhost.folder") == null) {
            folder = Files.createTempDirectory("stubhost").toFile();
            video("three", false, "22 mp4 720 192 v720.mp4", "18 mp4 360 96 v360.mp4", "133 mp4 240 64 v240.mp4");
            video("locked", true, "22 mp4 720 192 v720.mp4", "18 mp4 360 96 v360.mp4", "137 mp4 1080 -1 v1080.mp4");
            System.setProperty("youtube.host", new StubHost(folder, 0).address());
            System.setProperty("stubhost.folder", folder.getPath());
        }
        folder = new File(System.getProperty("stubhost.folder"));
    }

    static String address() {
        return System.getProperty("youtube.host");
    }

    static void video(String id, boolean restricted, String... streams) throws Exception {
        File dir = new File(folder, id);
        dir.mkdirs();
        StringBuilder description = new StringBuilder("title Song " + id + "\n" + (restricted ? "restricted\n" : ""));
        for (String stream : streams) {
            description.append(stream).append('\n');
            Files.write(new File(dir, stream.split(" ")[4]).toPath(), new byte[]{1, 2, 3});
        }
        Files.write(new File(dir, "streams.txt").toPath(), description.toString().getBytes(StandardCharsets.UTF_8));
    }

    static String link(String id) {
        return "https://www.youtube.com/watch?v=" + id;
    }

    /** MainActivity launched with the link, and the intent of the player it opens. */
    static Intent playerIntentFromMain(String link) {
        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        return shadowOf(main).getNextStartedActivityForResult().intent;
    }

    /** The player class opened as MainActivity opens ACTPlayerActivity, with extras changed. */
    static <T extends Activity> ActivityController<T> player(Class<T> playerClass, String id, Object... extras) {
        return playerFromLink(playerClass, link(id), extras);
    }

    static <T extends Activity> ActivityController<T> playerFromLink(Class<T> playerClass, String link, Object... extras) {
        Intent intent = playerIntentFromMain(link);
        intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), playerClass);
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) intent.putExtra((String) extras[i], (Integer) value);
            else if (value instanceof Boolean) intent.putExtra((String) extras[i], (Boolean) value);
            else intent.putExtra((String) extras[i], (String) value);
        }
        return opened(Robolectric.buildActivity(playerClass, intent).setup());
    }

    static final java.util.List<ActivityController<?>> OPENED = new java.util.ArrayList<>();

    static <T extends Activity> ActivityController<T> opened(ActivityController<T> controller) {
        OPENED.add(controller);
        return controller;
    }

    /** Closes the players a test opened, so that none of their timers outlives the test. */
    static void closeAll() {
        for (ActivityController<?> controller : OPENED) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
            }
        }
        OPENED.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main thread run until the condition holds (background work posts to it). */
    static void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        until(condition, 10000);
    }

    static void until(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    static ShadowVideoView video(Activity player, int id) {
        return shadowOf((VideoView) player.findViewById(id));
    }

    /** Lets the main thread run for the given time, or until the condition holds. */
    static void pass(java.util.function.BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end && !condition.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pass(long millis) throws InterruptedException {
        pass(() -> false, millis);
    }

    /** Waits for the player to choose a stream, or to finish; the chosen stream's URL. */
    static String chosen(Activity player, int id) throws InterruptedException {
        ShadowVideoView video = video(player, id);
        until(() -> video.getVideoURIString() != null || player.isFinishing());
        return video.getVideoURIString();
    }

    /** Waits for the stream to be chosen, then reports the media prepared with this duration. */
    static ShadowVideoView prepared(Activity player, int id, int durationMs) throws InterruptedException {
        ShadowVideoView video = video(player, id);
        chosen(player, id);
        if (player.isFinishing()) return video;
        video.setDuration(durationMs);
        video.getOnPreparedListener().onPrepared(null);
        shadowOf(Looper.getMainLooper()).idle();
        return video;
    }
}
