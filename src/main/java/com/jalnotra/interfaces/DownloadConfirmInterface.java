/*
 * Callbacks for the user's answer to a download prompt, or for an error.
 */
package com.jalnotra.interfaces;

public interface DownloadConfirmInterface {
    void confirmDownload();
    void cancelDownload();
    void error();
}
