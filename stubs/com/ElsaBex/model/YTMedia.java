/* Stand-in for the second stream extractor library's stream type: an itag and its URL. */
package com.ElsaBex.model;

public class YTMedia {
    private final int itag;
    private final String url;

    public YTMedia(int itag, String url) {
        this.itag = itag;
        this.url = url;
    }

    public int getItag() {
        return itag;
    }

    public String getUrl() {
        return url;
    }
}
