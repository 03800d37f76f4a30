/*
 * Wraps an Audience Network rewarded video behind the AdAdapterManager callbacks. initAdapter
 * starts the SDK and keeps the context, handleAd builds and loads an ad for the placement in the
 * extras, and playVideo shows it once it is loaded. Each SDK event is passed on to one manager
 * callback, such as onAdRecieved, onAdDisplay or onAdClosed.
 */
package com.jalnotra.adbid.video.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.RewardedVideoAd;
import com.facebook.ads.RewardedVideoAdListener;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

/**
 * <p/>
 * FaceBook Video 广告 Adapter
 */

public class AdFaceBookVideoAdapter extends AdAdapterManager {
    private final String TAG = AdFaceBookVideoAdapter.class.getSimpleName();
    /**
     * Set only by initAdapter and used to build each ad, so initAdapter must run before handleAd
     * or the ad is built with a null context.
     */
    private Context mContext = null;
    /**
     * The current ad; it is replaced on every handleAd call, so only one is held at a time.
     */
    private RewardedVideoAd rewardedVideoAd;

    @Override
    protected void initAdapter(Context context) {
        AdViewUtils.logInfo("initAdapter AdTTAdBannerAdapter");
        mContext = context;
        AudienceNetworkAds.initialize(context);
    }

    @Override
    public void handleAd(Context context, Bundle extras) {
        extras.getString("appId");
        String posId = extras.getString("posId");
        // Destroy any earlier ad before replacing it, since this field is the only reference kept
        // to it.
        if (rewardedVideoAd != null) rewardedVideoAd.destroy();
        rewardedVideoAd = new RewardedVideoAd(mContext, posId);
        // The listener is attached before loadAd below so that no load result is missed.
        rewardedVideoAd.setAdListener(new RewardedVideoAdListener() {

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e(TAG, "Rewarded video ad failed to load: " + adError.getErrorMessage());
                onAdFailed(adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                Log.d(TAG, "Rewarded video ad is loaded and ready to be displayed!");
                onAdRecieved(true);
            }

            @Override
            public void onAdClicked(Ad ad) {
                Log.d(TAG, "Rewarded video ad clicked!");
                // The SDK gives no view or coordinates for the click, so null and zeros are
                // passed.
                onAdClick(null, null, 0, 0);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                Log.d(TAG, "Rewarded video ad impression logged!");
                onAdDisplay();
            }

            @Override
            public void onRewardedVideoCompleted() {
                Log.d(TAG, "Rewarded video completed!");
                onVideoFinished();
            }

            @Override
            public void onRewardedVideoClosed() {
                Log.d(TAG, "Rewarded video ad closed!");
                onAdClosed();
            }
        });
        rewardedVideoAd.loadAd();
    }

    @Override
    public boolean playVideo(Context context) {
        // Nothing is shown if no ad was requested or loading has not finished, yet true is
        // returned in every case, so the result does not tell whether playback began.
        if (rewardedVideoAd != null && rewardedVideoAd.isAdLoaded())
            rewardedVideoAd.show();
        return true;
    }

    private void showAdWithDelay() {
        Handler handler = new Handler();
        // Show the ad after 15 minutes
        int delay = 15 * 60 * 1000;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (rewardedVideoAd == null || !rewardedVideoAd.isAdLoaded()) {
                    return;
                }
                // Do not show an expired or invalidated ad
                if (rewardedVideoAd.isAdInvalidated()) {
                    return;
                }
                rewardedVideoAd.show();
            }
        }, delay);
    }

    @Override
    public View getAdView() {
        // No view is supplied; the video is shown through playVideo.
        return null;
    }
}
