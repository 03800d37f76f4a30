/*
 * Stand-in: the client side of the stubs/ YouTube host (stubhost.StubHost), shared by the two
 * stream extractor stand-ins and the YouTube player service stand-in. YouTube itself can't be
 * reached here; the host's address is the system property youtube.host.
 */
package com.ElsaBex;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class YouTubeHost {

    /** One stream as the host describes it: itag, container, height, audio bitrate, URL. */
    public static class Stream {
        public final int itag;
        public final String ext;
        public final int height;
        public final int audioBitrate;
        public final String url;

        Stream(String[] cells) {
            itag = Integer.parseInt(cells[0]);
            ext = cells[1];
            height = Integer.parseInt(cells[2]);
            audioBitrate = Integer.parseInt(cells[3]);
            url = cells[4];
        }
    }

    public String videoId;
    public String title = "";
    public final List<Stream> streams = new ArrayList<>();

    public static String host() {
        return System.getProperty("youtube.host", "https://www.youtube.com");
    }

    /** The id after "v=" up to the next parameter, else the link's last path segment. */
    public static String videoId(String link) {
        int v = link.indexOf("v=");
        String id = v >= 0 ? link.substring(v + 2) : link.substring(link.lastIndexOf('/') + 1);
        int end = id.indexOf('&');
        return end >= 0 ? id.substring(0, end) : id;
    }

    /** Asks the host for a video's streams; an unknown or refused video throws. */
    public static YouTubeHost streams(String videoId, boolean loggedIn) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(host() + "/streams/" + videoId).openConnection();
        if (loggedIn) connection.setRequestProperty("Authorization", "default");
        int code = connection.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("YouTube host answered " + code + " for " + videoId);
        }
        YouTubeHost answer = new YouTubeHost();
        answer.videoId = videoId;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"))) {
            String line;
            while ((line = in.readLine()) != null) {
                String[] cells = line.split("\t");
                if ("title".equals(cells[0])) answer.title = cells.length > 1 ? cells[1] : "";
                else if (cells.length == 5) answer.streams.add(new Stream(cells));
            }
        }
        return answer;
    }
}
