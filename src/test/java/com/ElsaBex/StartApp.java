/*
 * Runs one whole playback session as a single JUnit test. A StubHost serves stubs/sample, and both
 * host properties are set to its address. MainActivity is built with the link, and the activity it
 * starts for a result is built from that intent. In a loop, each step handles a fallback activity
 * the player starts, prepares the VideoView once it has a URI, advances it by 1000 ms, and signals
 * completion at the end. screen, result and quality turn the views, the result intent and the
 * chosen stream into printed text.
 */
package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import stubhost.StubHost;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): runs ElsaBex in Robolectric as a user opens a video in it. It serves
 * stubs/sample on a loopback port as the YouTube host, launches MainActivity with the link
 * (-Dlink, default the sample video's), opens what MainActivity opens, plays the host's part
 * (the media is prepared with -Dduration ms, time passes a second at a time for -Dseconds, the
 * media completes at its end) and prints what the screen shows and the result. It clicks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void run() throws Exception {
        StubHost server = new StubHost(new File("stubs/sample"), 0);
        System.setProperty("youtube.host", server.address());
        System.setProperty("songdb.host", server.address());
        String link = System.getProperty("link", "");
        // Both an unset and an empty -Dlink fall back to the sample video's link.
        if (link.isEmpty()) link = "https://www.youtube.com/watch?v=sample1";
        // Integer.getInteger returns the default (6000 ms, 10 s) when the property is unset or is
        // not an integer.
        int duration = Integer.getInteger("duration", 6000);
        int seconds = Integer.getInteger("seconds", 10);
        System.out.println("YouTube host stand-in at " + server.address() + "; opening " + link);

        Activity main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        // This consumes the started intent; null means MainActivity started nothing for a result,
        // and the run ends there.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        if (opened == null) {
            System.out.println("MainActivity opened nothing" + (main.isFinishing() ? " and finished" : ""));
            return;
        }
        Activity player = open(opened.intent);
        // Any player class other than URLPlayerActivity is treated as having act_videoView.
        int videoId = player instanceof URLPlayerActivity ? R.id.url_videoView : R.id.act_videoView;
        boolean prepared = false;
        // The loop runs for second = 0 through seconds, so 10 gives up to 11 steps. It stops early
        // if the player finishes.
        for (int second = 0; second <= seconds && !player.isFinishing(); second++) {
            // The player's queue is peeked first and popped only when an intent is there. The
            // fallback activity gets up to 10000 ms to finish, its result is passed back to the
            // player, and the loop ends.
            ShadowActivity.IntentForResult fallback = shadowOf(player).peekNextStartedActivityForResult();
            if (fallback != null) {
                shadowOf(player).getNextStartedActivityForResult();
                Activity api = open(fallback.intent);
                Host.pass(() -> api.isFinishing(), 10000);
                System.out.println(api.getClass().getSimpleName() + " ended: " + result(api));
                shadowOf(player).receiveResult(fallback.intent, shadowOf(api).getResultCode(), shadowOf(api).getResultIntent());
                break;
            }
            VideoView view = player.findViewById(videoId);
            ShadowVideoView video = shadowOf(view);
            if (!prepared && video.getVideoURIString() != null) {
                prepared = true;
                // The duration is set before onPrepared is called, so the player's listener can
                // read it; the listener gets null in place of a MediaPlayer.
                video.setDuration(duration);
                video.getOnPreparedListener().onPrepared(null);
                System.out.println("Chosen stream: " + video.getVideoURIString() + quality(video.getVideoURIString()));
                System.out.println("Quality toast: " + ShadowToast.getTextOfLatestToast());
                screen("Prepared", player);
            } else if (prepared && view.isPlaying()) {
                // Each step moves 1000 ms forward, capped at the duration. With 6000 ms, the
                // position reaches 6000 on the sixth step, then one more second passes and
                // completion is signalled.
                view.seekTo(Math.min(view.getCurrentPosition() + 1000, duration));
                if (view.getCurrentPosition() >= duration) {
                    Host.pass(() -> false, 1000);
                    screen("At the end of the media", player);
                    video.getOnCompletionListener().onCompletion(null);
                }
            }
            Host.pass(() -> false, 1000);
        }
        if (prepared && !player.isFinishing()) screen("After " + seconds + " s", player);
        System.out.println(player.isFinishing() ? player.getClass().getSimpleName() + " ended: " + result(player)
                : "Run stopped with the player open; its result so far: " + result(player));
        server.stop();
    }

    static Activity open(Intent intent) throws Exception {
        System.out.println("Opening " + intent.getComponent().getShortClassName() + " for " + intent.getDataString());
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
    }

    static String quality(String url) {
        try {
            for (YouTubeHost.Stream stream : YouTubeHost.streams(url.split("/")[3], true).streams)
                if (stream.url.equals(url)) return " (" + stream.height + "p " + stream.ext + ", itag " + stream.itag + ")";
        } catch (Exception ignored) {
        }
        return "";
    }

    static String result(Activity activity) {
        int code = shadowOf(activity).getResultCode();
        Intent data = shadowOf(activity).getResultIntent();
        StringBuilder text = new StringBuilder(code == Activity.RESULT_OK ? "RESULT_OK" : code == Activity.RESULT_CANCELED ? "RESULT_CANCELED" : "result " + code);
        if (data != null && data.getExtras() != null) {
            // Only these extras are printed, in this order, and each only if present.
            for (String key : new String[]{"playCompleted", "moveToPrevNext", "favorHeart", "displayOn", "lockPlaybackView", "songId", "failedOnACTorAPI"})
                if (data.getExtras().containsKey(key)) text.append(' ').append(key).append('=').append(data.getExtras().get(key));
        }
        return text.toString();
    }

    static void screen(String when, Activity player) {
        System.out.println("== Screen: " + when + " ==");
        // The controller bar is read from the player's private mPopupWindow field; it stays null
        // until the player builds it.
        PopupWindow popup = ReflectionHelpers.getField(player, "mPopupWindow");
        if (popup == null) {
            System.out.println("  (no controller bar yet)");
            return;
        }
        View bar = popup.getContentView();
        System.out.println("  Controller bar: " + (popup.isShowing() ? "shown" : "hidden until the screen is touched"));
        System.out.println("  Song info: " + ((TextView) bar.findViewById(R.id.songinfo_textview)).getText());
        SeekBar seek = bar.findViewById(R.id.playback_seekBar);
        System.out.println("  Time: " + ((TextView) bar.findViewById(R.id.timeline_textview)).getText() + " / "
                + ((TextView) bar.findViewById(R.id.timelength_textview)).getText() + "  (seek bar " + seek.getProgress() + " of " + seek.getMax()
                + (seek.isEnabled() ? "" : ", disabled") + ")");
        // back, then the row of buttons that locking hides, between bars, then lock
        ViewGroup row = bar.findViewById(R.id.controllerbuttons_linearlayout);
        // Children of the row's parent other than the row are printed as single buttons. The row's
        // buttons sit between two " |" marks and are printed only while the row is visible, so a
        // hidden row prints as " | |".
        ViewGroup parts = (ViewGroup) row.getParent();
        StringBuilder line = new StringBuilder("  Buttons:");
        for (int i = 0; i < parts.getChildCount(); i++) {
            if (parts.getChildAt(i) != row) {
                button(line, parts.getChildAt(i), player);
                continue;
            }
            line.append(" |");
            for (int j = 0; j < row.getChildCount() && row.getVisibility() == View.VISIBLE; j++)
                button(line, row.getChildAt(j), player);
            line.append(" |");
        }
        System.out.println(line);
    }

    static void button(StringBuilder line, View view, Activity player) {
        // Every child this is given must be an ImageButton, or the cast throws. Invisible buttons
        // are left out.
        ImageButton button = (ImageButton) view;
        if (button.getVisibility() != View.VISIBLE) return;
        // getCreatedFromResId returns 0 for a drawable not loaded from a resource; that case
        // prints "?".
        int image = shadowOf(button.getDrawable()).getCreatedFromResId();
        // The button's id entry name is printed without "_button", so an id named lock_button
        // prints as lock.
        line.append(' ').append(player.getResources().getResourceEntryName(button.getId()).replace("_button", ""))
                .append('[').append(image != 0 ? player.getResources().getResourceEntryName(image) : "?")
                .append(button.isEnabled() ? "" : ", disabled").append(']');
    }
}
