/*
 * Callbacks that tell the host how a video ad progresses, fails or bids, and that let the ad ask
 * the host for the screen orientation.
 */
package com.jalnotra.interfaces;

import java.io.Serializable;

public interface AdViewVideoInterface extends Serializable{
    void onReceivedVideo(String choice);

    void onVideoReady();

    void onVideoStartPlayed();

    void onVideoClosed();

    void onVideoFinished();

    void onFailedReceivedVideo(String error);

    void onPlayedError(String error);

    void onAdBidPrice(float bidPrice);

    int getOrientation();
}
