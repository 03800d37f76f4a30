/* Stand-in for the second stream extractor library's subtitle type; the players read none. */
package com.ElsaBex.model;

public class YTSubtitles {
}
