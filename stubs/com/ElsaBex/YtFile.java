/* Stand-in for the YouTube stream extractor library's file type: one stream's format and URL. */
package com.ElsaBex;

public class YtFile {

    public static class Format {
        private final int height;
        private final int audioBitrate;
        private final String ext;

        Format(int height, int audioBitrate, String ext) {
            this.height = height;
            this.audioBitrate = audioBitrate;
            this.ext = ext;
        }

        public int getHeight() {
            return height;
        }

        public int getAudioBitrate() {
            return audioBitrate;
        }

        public String getExt() {
            return ext;
        }
    }

    private final Format format;
    private final String url;

    YtFile(Format format, String url) {
        this.format = format;
        this.url = url;
    }

    public Format getFormat() {
        return format;
    }

    public String getUrl() {
        return url;
    }
}
