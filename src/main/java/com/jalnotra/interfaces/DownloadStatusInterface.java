/*
 * Download callbacks keyed by an ad id and a which index, plus cache status, size and path checks
 * for a URL.
 */
package com.jalnotra.interfaces;

public interface DownloadStatusInterface {

    void downloadCanceled(int adId, int which);

    void onDownloadFinished(int adId, int which, String path);

    void onDownloadFailed(int adId, int which, int reason);

    void onShouldPlayOnline(int adId, int which);

    int getDownloadStatus(String cacheFolderName, String url, long adId);

    boolean checkCacheSize(long size);

    boolean getDownloadPath(String cacheFolderName, String urlStr);
}
