package com.ElsaBex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The app's start and its shared state: it schedules the first song-DB poll and opens
 * ACTPlayerActivity for the YouTube link it is launched with, then schedules the poll again and
 * finishes when the player returns.
 */
public class MainActivity extends Activity {

    public static MediaSession mMediaSession = null;
    public static int rotationMode = 0;
    public static Context mainContext;
    public static String devLang = " ";
    public static SharedPreferences settings;

    // Preference keys
    public static final String DC_MSG = "databaseDownloadByAnyConnection";
    public static final String PN_MSG = "pushNotifiedMsg";
    public static final String LT_MSG = "lastPollingTime";
    public static final String SU_MSG = "switchUrlKTVdatabase";
    public static final String ID_MSG = "installDate";
    public static final String OD_MSG = "orgDatabaseSize";

    public static String installDate = "";
    public static boolean withinFourteenDaysAfterInstall = false;
    public static String toPath;
    public static boolean threadPause = false;
    public static Thread mThread;
    public static boolean finishMainActivity = false;

    /**
     * Song-DB hosts, a row each: the base URL with "copylinkid" where a file's id goes, then the
     * ids of the Length file (TW, CN) and of the DB file (TW, CN). The host is the setting
     * songdb.host.
     */
    public static String[][] urlKTVdatabase = {
            {System.getProperty("songdb.host", "http://localhost") + "/copylinkid/", "lengthTW", "lengthCN", "dbTW", "dbCN"}};
    public static int switchUrlKTVdatabase = 0;
    public static String fileKTVdatabase = "KTVSongsDB";
    public static String fileKTVdatabaseTemp = "KTVSongsDBTemp";
    public static String fileRecommendBoard = "RecommendBoard";
    public static boolean downloadDBInProgress = false;
    public static boolean downloadDBCompleted = false;
    public static boolean downloadDBSuccessful = false;
    public static boolean downloadDBShowProgress = false;
    public static boolean cancelDownloadFileAsync = false;

    private static final int PLAYER_REQUEST = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainContext = getApplicationContext();
        settings = getSharedPreferences(AlarmProcedure.SETTING_PREF, Context.MODE_PRIVATE);

        // The first start stores today as the install date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        if (!settings.contains(ID_MSG)) {
            settings.edit().putString(ID_MSG, dateFormat.format(new Date())).commit();
        }
        installDate = settings.getString(ID_MSG, installDate);
        try {
            long installedMillis = dateFormat.parse(installDate).getTime();
            withinFourteenDaysAfterInstall = System.currentTimeMillis() - installedMillis < 14L * 24 * 60 * 60 * 1000;
        } catch (Exception e) {
            withinFourteenDaysAfterInstall = false;
        }

        // The first start also counts as the last poll, so the first check comes one interval later.
        if (!settings.contains(LT_MSG)) {
            settings.edit().putLong(LT_MSG, System.currentTimeMillis()).commit();
        }
        schedulePoll();

        Uri link = getIntent().getData();
        String videoId = link == null ? null
                : link.getQueryParameter("v") != null ? link.getQueryParameter("v") : link.getLastPathSegment();
        if (videoId == null || videoId.isEmpty()) {
            finish();
            return;
        }
        // The players take the text after the link's last '=' as the video id.
        Intent playerIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.youtube.com/watch?v=" + videoId),
                this, ACTPlayerActivity.class);
        Bundle extras = new Bundle();
        extras.putString("artistName", "");
        extras.putString("songName", videoId);
        extras.putString("songId", videoId);
        extras.putBoolean("displayOn", true);
        extras.putInt("lowStream", 2);
        extras.putBoolean("showCfmPlayQuality", true);
        extras.putBoolean("tryAPIifACTfail", true);
        extras.putBoolean("abilityYouTubeService",
                YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this) == YouTubeInitializationResult.SUCCESS);
        extras.putInt("favorHeart", -1);
        extras.putInt("orgFavorHeart", -1);
        playerIntent.putExtras(extras);
        startActivityForResult(playerIntent, PLAYER_REQUEST);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PLAYER_REQUEST) {
            // The player cancelled the poll on resume and leaves it to MainActivity on return.
            schedulePoll();
            finish();
        }
    }

    private void schedulePoll() {
        Intent alarmIntent = new Intent(this, AlarmProcedure.class);
        alarmIntent.putExtra("msg", AlarmProcedure.ATACTION);
        AlarmProcedure.setNextPollingThreadTimer(this, AlarmProcedure.OnStartThreadIntervalSetting, 0, alarmIntent);
    }

    /**
     * Downloads host + file into toPath under the temporary name; a whole file replaces
     * fileKTVdatabase and its size is stored under OD_MSG. Arguments: host, file, toPath,
     * temporary name.
     */
    public static class DownloadFileAsync extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPreExecute() {
            downloadDBInProgress = true;
        }

        @Override
        protected Void doInBackground(String... aurl) {
            try {
                URLConnection connection = new URL(aurl[0] + aurl[1]).openConnection();
                connection.connect();
                long length = connection.getContentLength();
                new File(aurl[2]).mkdirs();
                File temp = new File(aurl[2] + aurl[3]);
                long total = 0;
                try (InputStream input = new BufferedInputStream(connection.getInputStream());
                     OutputStream output = new FileOutputStream(temp)) {
                    byte[] data = new byte[8192];
                    int count;
                    while (!cancelDownloadFileAsync && (count = input.read(data)) != -1) {
                        output.write(data, 0, count);
                        total += count;
                    }
                }
                if (!cancelDownloadFileAsync && total == length) {
                    File database = new File(aurl[2] + fileKTVdatabase);
                    database.delete();
                    if (temp.renameTo(database)) {
                        settings.edit().putLong(OD_MSG, total).commit();
                        downloadDBSuccessful = true;
                    }
                } else {
                    temp.delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            downloadDBCompleted = true;
            downloadDBInProgress = false;
            return null;
        }
    }
}
