package com.ElsaBex;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.util.SparseArray;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import com.ElsaBex.model.YTMedia;
import com.ElsaBex.model.YTSubtitles;
import com.ElsaBex.model.YoutubeMeta;
import java.util.HashMap;
import java.util.List;

/**
 * Plays a YouTube link in a VideoView. All state is static, so it outlives any single instance of
 * this activity and carries over between launches.
 */
public class ACTPlayerActivity extends Activity implements View.OnClickListener {
     private static VideoView actVideoView;
     /**
      * Only shown in the quality toast. The stream selection below never updates it, so the toast
      * does not necessarily match qualityYT.
      */
     public static String youTubeFmtQuality = "144";    // 極低品質

     private static Intent mIntent = null;
     /**
      * In seconds; multiplied by 1000 before seeking, so 90 becomes 90000 ms.
      */
     private static int seekToSec = 0;                  // 起始播放秒數
     /**
      * In milliseconds, passed to seekTo unchanged. Any value of 0 or less means there is no
      * resume point, and seekToSec is used.
      */
     private static int stopPosition = -1;              // 續播的時間位置

      private static int qualityYT = 0;                 // YouTube品質
      private static YtFile streamYT = null;            // for YouTube

    private static HashMap<String, YtFile> videoURLs = null;   // for YouTube

    private static boolean wifiConnect = false;         // WIFI網路連線

    /**
     * While non-zero, the 720, 480 and 1080 choices are skipped in both orders, and so is the 240
     * first choice in the low-stream order.
     */
    private static int failedRetry = 0;                 // 前次選取的畫質無法播放時進行sub-HQ的重播

    private static boolean displayOn = true;
    /**
     * A value of 1 or more uses the high-first order even without Wi-Fi. Otherwise the 240-first
     * order is used unless Wi-Fi or Ethernet is up.
     */
    private static int lowStream = 2;
    private static boolean showCfmPlayQuality = true;

    /**
     * Tries YouTubeExtractor first. Only when it returns no files does it fall back to
     * YoutubeStreamExtractor (logged as NV). Both paths pick one stream by the same height
     * preference and start playback at the resume point.
     */
    private void playYoutubeVideo(String youtubeLink) {
        new YouTubeExtractor(this) {
            @Override
            protected void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta) {
                // Metadata is only logged; a null here does not stop playback.
                if (videoMeta != null) {
                    logMsg("Retrieve videoId: " + videoMeta.getVideoId());
                    logMsg("Retrieve videoTitle: " + videoMeta.getTitle());
                }

                // Checked before anything else so that neither path touches a view that is gone.
                if (actVideoView == null) {
                    exitOnErrorAlert();
                    return;
                }

                // A null result is the only trigger for the NV fallback; an empty array takes the
                // else branch.
                if (ytFiles == null) {
                    // Something went wrong we got no urls. Always check this.
                    logMsg("Video Playback Error Previously via ACT, switch to NV");
                    YoutubeStreamExtractor  ytextractor = new YoutubeStreamExtractor(new YoutubeStreamExtractor.ExtractorListner() {
                        @Override
                        public void onExtractionDone(List<YTMedia> adativeStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitles, YoutubeMeta ytMetaData) {
                            // Both lists must be non-empty, but only muxedStream is read below.
                            if (!adativeStream.isEmpty() && !muxedStream.isEmpty()) {
                                if((actVideoView != null) && (actVideoView.isPlaying())) actVideoView.stopPlayback();

                                String streamUrl = "";
                                logMsg("NV retrieved Streams as following:");
                                HashMap<String, String> ytStreamMap = new HashMap<>();
                                for (YTMedia stream: muxedStream) {
                                    String qualityStr = "";
                                    // Map itag to video height
                                    switch (stream.getItag()) {
                                        case 96:
                                             qualityStr = "1080";
                                            break;
                                        case 22:
                                        case 95:
                                            qualityStr = "720";
                                            break;
                                        case 94:
                                             qualityStr = "480";
                                            break;
                                        case 18:
                                        case 43:
                                        case 93:
                                            qualityStr = "360";
                                            break;
                                        case  5:
                                        case 36:
                                        case 92:
                                            qualityStr = "240";
                                            break;
                                        case 17:
                                        case 91:
                                            qualityStr = "144";
                                            break;
                                    }

                                    if (!"".equals(qualityStr)) {
                                         ytStreamMap.put(qualityStr, stream.getUrl());
                                          logMsg("  itag-" + stream.getItag() + "[" + qualityStr + "] " + ytStreamMap.get(qualityStr));
                                    }
                                }

                                // Reset so a stale value from an earlier video is not logged. It
                                // stays 0 if no branch picks a height.
                                qualityYT = 0;
                                WifiManager wifiManager = (WifiManager) MainActivity.mainContext.getSystemService(WIFI_SERVICE);
                                ConnectivityManager mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                                // Counts Ethernet as well as Wi-Fi with a non-zero IP. Either one
                                // enables the high-first order.
                                wifiConnect = (mCM.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) ||
                                        (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0);

                                if (ytStreamMap.size() > 0) {
                                    // High-first order: 720, 360, 240, 480, 1080, 144. 720 and
                                    // 1080 also need API 18 and 480 needs API 16, all on the first
                                    // attempt only. 360, 240 and 144 are always accepted.
                                    if ((lowStream >= 1) || wifiConnect) {
                                        streamUrl = ytStreamMap.get("720");
                                        if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                            qualityYT = 720;
                                        else {
                                            streamUrl = ytStreamMap.get("360");
                                            if (streamUrl != null)
                                                qualityYT = 360;
                                            else {
                                                streamUrl = ytStreamMap.get("240");
                                                if (streamUrl != null)
                                                    qualityYT = 240;
                                                else {
                                                    streamUrl = ytStreamMap.get("480");
                                                    if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN))
                                                        qualityYT = 480;
                                                    else {
                                                        streamUrl = ytStreamMap.get("1080");
                                                        if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                                            qualityYT = 1080;
                                                        else {
                                                            streamUrl = ytStreamMap.get("144");
                                                            if (streamUrl != null) qualityYT = 144;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        // Low-stream preference without WiFi
                                        streamUrl = ytStreamMap.get("240");
                                        if ((streamUrl != null) && (failedRetry == 0))
                                            qualityYT = 240;
                                        else {
                                            streamUrl = ytStreamMap.get("360");
                                            if (streamUrl != null)
                                                qualityYT = 360;
                                            else {
                                                streamUrl = ytStreamMap.get("720");
                                                if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                                    qualityYT = 720;
                                                else {
                                                    streamUrl = ytStreamMap.get("144");
                                                    if (streamUrl != null)
                                                        qualityYT = 144;
                                                    else {
                                                        streamUrl = ytStreamMap.get("480");
                                                        if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN))
                                                            qualityYT = 480;
                                                        else {
                                                            streamUrl = ytStreamMap.get("1080");
                                                            if ((streamUrl != null) && (failedRetry == 0) && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2))
                                                                qualityYT = 1080;
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }

                                // streamUrl starts as "" and becomes null when a map lookup
                                // misses. Either case counts as no stream.
                                if (streamUrl != null && !"".equals(streamUrl)) {
                                    logMsg("Play(NV) " + Integer.toString(qualityYT) + "p Video, URL: " + streamUrl);
                                    Uri uri = Uri.parse(streamUrl);
                                    actVideoView.setVideoURI(uri);
                                    // Listeners and the close timer are set after the URI so that
                                    // they apply to this source.
                                    initVideoViewListener();
                                    setCloseTimer();
                                    if (showCfmPlayQuality)
                                        Toast.makeText(getApplicationContext(), youTubeFmtQuality + " p", Toast.LENGTH_LONG).show();
                                    actVideoView.requestFocus();
                                    // A resume position takes priority over the requested start
                                    // second.
                                    if (stopPosition > 0)
                                        actVideoView.seekTo(stopPosition);
                                    else
                                        actVideoView.seekTo(seekToSec * 1000);
                                    actVideoView.start();
                                    // RESULT_OK is set only once playback has been started.
                                    setResult(RESULT_OK, mIntent);
                                    // Applied after start so that the display state is kept for
                                    // the new playback.
                                    if (!displayOn) displayOnOff(false, false);
                                }
                                else {
                                    // No acceptable stream URL
                                    logMsg("All URLs are not acceptable URL");
                                    exitOnErrorAlert();
                                }
                                // Returns so that the empty-stream error path below runs only when
                                // one of the lists is empty.
                                return;
                            }
                            if(adativeStream.isEmpty()) logMsg("NV adativeStream is Empty");
                            if(muxedStream.isEmpty()) logMsg("NV muxedStream is Empty");
                            logMsg("Video not found! (ytFiles is null && NV Stream is Empty)");
                            exitOnErrorAlert();
                        }
                        @Override
                        public void onExtractionGoesWrong(final ExtractorException e) {
                            logMsg("NV Extractor goes wrong: " + e.getMessage());
                            exitOnErrorAlert();
                        }
                    });
                    ytextractor.useDefaultLogin().Extract(youtubeLink);
                }
                else {
                    // Stops any current playback before its source is replaced.
                    if ((actVideoView != null) && (actVideoView.isPlaying())) actVideoView.stopPlayback();

                    // Rebuilt for each extraction and keyed by height as a string, for example
                    // "720". A later file of the same height replaces an earlier one.
                    videoURLs = new HashMap<String, YtFile>();
                    for (int i = 0; i < ytFiles.size(); i++) {
                        // This local shadows the static streamYT only inside the loop.
                        YtFile streamYT = ytFiles.get(ytFiles.keyAt(i));
                        // First pass keeps only mp4 files whose height and audio bitrate are both
                        // above -1, that is, ones with both video and audio.
                        if ((streamYT.getFormat().getHeight() > -1) && (streamYT.getFormat().getAudioBitrate() > -1) && ("mp4".equals(streamYT.getFormat().getExt()))) {
                            videoURLs.put(Integer.toString(streamYT.getFormat().getHeight()), streamYT);
                            logMsg("[" + streamYT.getFormat().getExt() + "] " + streamYT.getFormat().getHeight() + "p " + streamYT.getFormat().getAudioBitrate() + "Kbps, URL: " + streamYT.getUrl());
                        }
                    }

                    // Only when no mp4 qualifies, any container with both video and audio is
                    // accepted.
                    if (videoURLs.isEmpty()) {
                        for (int i = 0; i < ytFiles.size(); i++) {
                            YtFile streamYT = ytFiles.get(ytFiles.keyAt(i));
                            if ((streamYT.getFormat().getHeight() > -1) && (streamYT.getFormat().getAudioBitrate() > -1)) {
                                videoURLs.put(Integer.toString(streamYT.getFormat().getHeight()), streamYT);
                                videoURLs.put(Integer.toString(streamYT.getFormat().getHeight()), streamYT);
                                logMsg("[" + streamYT.getFormat().getExt() + "] " + streamYT.getFormat().getHeight() + "p " + streamYT.getFormat().getAudioBitrate() + "Kbps, URL: " + streamYT.getUrl());
                            }
                        }
                    }

                    // Reset so the logged height reflects only this selection.
                    qualityYT = 0;
                    WifiManager wifiManager = (WifiManager) MainActivity.mainContext.getSystemService(WIFI_SERVICE);
                    ConnectivityManager mCM = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
                    wifiConnect = (mCM.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_ETHERNET) ||
                            (wifiManager.isWifiEnabled() && wifiManager.getConnectionInfo() != null && wifiManager.getConnectionInfo().getIpAddress() != 0);
                    // Same high-first order and limits as the NV path: 720, 360, 240, 480, 1080,
                    // 144.
                    if ((lowStream >= 1) || wifiConnect) {
                        // From here on, streamYT is the static field, so the chosen file stays
                        // stored after this callback.
                        streamYT = videoURLs.get("720");
                        if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                            qualityYT = 720;
                        else {
                            streamYT = videoURLs.get("360");
                            if (streamYT != null)
                                qualityYT = 360;
                            else {
                                streamYT = videoURLs.get("240");
                                if (streamYT != null)
                                    qualityYT = 240;
                                else {
                                    streamYT = videoURLs.get("480");
                                    if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)))
                                        qualityYT = 480;
                                    else {
                                        streamYT = videoURLs.get("1080");
                                        if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                                            qualityYT = 1080;
                                        else {
                                            streamYT = videoURLs.get("144");
                                            if (streamYT != null) qualityYT = 144;
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // Low-stream preference without WiFi
                        streamYT = videoURLs.get("240");
                        if ((streamYT != null) && (failedRetry == 0))
                            qualityYT = 240;
                        else {
                            streamYT = videoURLs.get("360");
                            if (streamYT != null)
                                qualityYT = 360;
                            else {
                                streamYT = videoURLs.get("720");
                                if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                                    qualityYT = 720;
                                else {
                                    streamYT = videoURLs.get("144");
                                    if (streamYT != null)
                                        qualityYT = 144;
                                    else {
                                        streamYT = videoURLs.get("480");
                                        if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN)))
                                            qualityYT = 480;
                                        else {
                                            streamYT = videoURLs.get("1080");
                                            if ((streamYT != null) && (failedRetry == 0 && (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR2)))
                                                qualityYT = 1080;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Null means none of the known heights were present in videoURLs.
                    if (streamYT != null) {
                        logMsg("Play " + Integer.toString(qualityYT) + "p Video, URL: " + streamYT.getUrl());
                        // Turns escaped "\/" sequences back into "/" before parsing. Without this
                        // the URI would keep the backslashes.
                        Uri uri = Uri.parse(streamYT.getUrl().replace("\\/","/"));
                        actVideoView.setVideoURI(uri);
                        initVideoViewListener();
                        setCloseTimer();
                        if (showCfmPlayQuality)
                            Toast.makeText(getApplicationContext(), youTubeFmtQuality + " p", Toast.LENGTH_LONG).show();
                        actVideoView.requestFocus();
                        // Resume position in milliseconds first; otherwise the start second times
                        // 1000.
                        if (stopPosition > 0)
                            actVideoView.seekTo(stopPosition);
                        else
                            actVideoView.seekTo(seekToSec * 1000);
                        actVideoView.start();
                        // Reports success to the caller only after start() has been called.
                        setResult(RESULT_OK, mIntent);
                        if (!displayOn) displayOnOff(false, false);
                    } else {
                        // No stream with both video and audio
                        logMsg("All URLs are not both Video and Audio co-existed");
                        exitOnErrorAlert();
                    }
                }
            }
        }.execute(youtubeLink);
    }


}
