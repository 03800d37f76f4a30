/*
 * Stand-in for the second YouTube stream extractor library ("NV"), which no registry here serves:
 * it asks the stubs/ YouTube host (youtube.host), logged in after useDefaultLogin(), and hands
 * the muxed streams (video and audio) and the adaptive ones (the rest) to the listener on the
 * main thread, or the failure when the host refuses or fails.
 */
package com.ElsaBex;

import android.os.AsyncTask;

import com.ElsaBex.model.YTMedia;
import com.ElsaBex.model.YTSubtitles;
import com.ElsaBex.model.YoutubeMeta;

import java.util.ArrayList;
import java.util.List;

public class YoutubeStreamExtractor extends AsyncTask<String, Void, YouTubeHost> {

    public interface ExtractorListner {
        void onExtractionDone(List<YTMedia> adativeStream, List<YTMedia> muxedStream, List<YTSubtitles> subtitles, YoutubeMeta meta);

        void onExtractionGoesWrong(ExtractorException e);
    }

    private final ExtractorListner listener;
    private boolean loggedIn;
    private ExtractorException failure;

    public YoutubeStreamExtractor(ExtractorListner listener) {
        this.listener = listener;
    }

    public YoutubeStreamExtractor useDefaultLogin() {
        loggedIn = true;
        return this;
    }

    public void Extract(String link) {
        execute(link);
    }

    @Override
    protected YouTubeHost doInBackground(String... links) {
        try {
            return YouTubeHost.streams(YouTubeHost.videoId(links[0]), loggedIn);
        } catch (Exception e) {
            failure = new ExtractorException(e.getMessage());
            return null;
        }
    }

    @Override
    protected void onPostExecute(YouTubeHost video) {
        if (video == null) {
            listener.onExtractionGoesWrong(failure);
            return;
        }
        List<YTMedia> adaptive = new ArrayList<>();
        List<YTMedia> muxed = new ArrayList<>();
        for (YouTubeHost.Stream stream : video.streams) {
            boolean both = stream.height > -1 && stream.audioBitrate > -1;
            (both ? muxed : adaptive).add(new YTMedia(stream.itag, stream.url));
        }
        listener.onExtractionDone(adaptive, muxed, new ArrayList<YTSubtitles>(), new YoutubeMeta());
    }
}
