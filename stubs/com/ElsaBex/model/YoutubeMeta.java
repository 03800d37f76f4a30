/* Stand-in for the second stream extractor library's video metadata; the players read none. */
package com.ElsaBex.model;

public class YoutubeMeta {
}
