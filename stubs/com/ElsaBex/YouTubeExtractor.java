/*
 * Stand-in for the YouTube stream extractor library, which no registry here serves: it asks the
 * stubs/ YouTube host (youtube.host) for the video's streams in the background and hands them,
 * keyed by itag, to onExtractionComplete on the main thread; null when the host refuses the
 * video or doesn't know it.
 */
package com.ElsaBex;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;

public abstract class YouTubeExtractor extends AsyncTask<String, Void, SparseArray<YtFile>> {

    private VideoMeta videoMeta;

    public YouTubeExtractor(Context context) {
    }

    protected abstract void onExtractionComplete(SparseArray<YtFile> ytFiles, VideoMeta videoMeta);

    @Override
    protected SparseArray<YtFile> doInBackground(String... links) {
        try {
            YouTubeHost video = YouTubeHost.streams(YouTubeHost.videoId(links[0]), false);
            videoMeta = new VideoMeta(video.videoId, video.title);
            SparseArray<YtFile> files = new SparseArray<>();
            for (YouTubeHost.Stream stream : video.streams) {
                files.put(stream.itag, new YtFile(new YtFile.Format(stream.height, stream.audioBitrate, stream.ext), stream.url));
            }
            return files;
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(SparseArray<YtFile> ytFiles) {
        onExtractionComplete(ytFiles, videoMeta);
    }
}
