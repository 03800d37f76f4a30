/*
 * Wraps the Google Mobile Ads rewarded video API behind AdAdapterManager. handleAd initializes the
 * SDK with the app id, takes the rewarded instance, registers this class as its listener and
 * starts a load, and playVideo shows the ad once it is loaded. The listener methods pass SDK
 * events on to manager callbacks, while the leave-application and reward events only show a Toast
 * using the context from initAdapter.
 */
package com.jalnotra.adbid.video.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

/**
 * <p/>
 * GoogleMob 广告 Adapter
 */

public class AdGoogleAdMobVideoAdapter extends AdAdapterManager implements RewardedVideoAdListener {
    /**
     * These fixed ids are used when the extras hold no app id or placement id.
     */
    private static final String APP_ID = "ca-app-pub-0000000000000000~0000000000";
    private static final String AD_UNIT_ID = "ca-app-pub-0000000000000000/0000000000";
    private Context mContext = null;
    private RewardedVideoAd rewardedVideoAd;
    /**
     * Placement used by loadRewardedVideoAd; it is replaced on every handleAd call and falls back
     * to AD_UNIT_ID.
     */
    private String adUnitId = AD_UNIT_ID;

    @Override
    protected void initAdapter(Context context) {
        mContext = context;
    }

    @Override
    public void handleAd(Context context, Bundle extras) {
        // The defaults apply when the key is missing or mapped to null, so a bundle with no ids
        // still loads with the fixed ones.
        String appId = extras.getString("appId", APP_ID);
        adUnitId = extras.getString("posId", AD_UNIT_ID);

        MobileAds.initialize(context, appId);

        rewardedVideoAd = MobileAds.getRewardedVideoAdInstance(context);
        rewardedVideoAd.setRewardedVideoAdListener(this);

        loadRewardedVideoAd();

    }

    @Override
    public boolean playVideo(Context context) {
        // handleAd must have run first, since rewardedVideoAd is null until then; true is returned
        // whether or not the ad was shown.
        if (rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.show();
        }
        return true;
    }

    private void loadRewardedVideoAd() {
        // Skips the request when an ad is already loaded, so a ready ad is kept rather than
        // reloaded.
        if (!rewardedVideoAd.isLoaded()) {
            rewardedVideoAd.loadAd(adUnitId, new AdRequest.Builder().build());
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        Toast.makeText(mContext, "onRewardedVideoAdLeftApplication",
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoAdClosed() {
        AdViewUtils.logInfo("++++++ [AdGoogleMobVideo]++ onRewardedVideoAdClosed   +++++++");
        onAdClosed();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        AdViewUtils.logInfo("++++++ [AdGoogleMobVideo]++ onRewardedVideoAdFailedToLoad   +++++++");
        // The numeric SDK code becomes the failure message, so code 3 is reported as "3".
        onAdFailed(String.valueOf(errorCode));

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        AdViewUtils.logInfo("++++++ [AdGoogleMobVideo]++ onRewardedVideoAdLoaded   +++++++");
        onAdRecieved(true);
    }

    @Override
    public void onRewardedVideoAdOpened() {
        AdViewUtils.logInfo("++++++ [AdGoogleMobVideo]++ onRewardedVideoAdOpened   +++++++");
        onAdDisplay();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // mContext comes from initAdapter, so that method must run before a reward arrives.
        Toast.makeText(mContext, String.format(" onRewarded! currency: %s amount: %d",
                reward.getType(), reward.getAmount()), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRewardedVideoStarted() {
        AdViewUtils.logInfo("++++++ [AdGoogleMobVideo]++ onRewardedVideoStarted   +++++++");
        onVideoStartPlay();
    }

    @Override
    public void onRewardedVideoCompleted() {
        AdViewUtils.logInfo("++++++ [AdGoogleMobVideo]++ onRewardedVideoCompleted   +++++++");
        onVideoFinished();
    }

    @Override
    public View getAdView() {
        return null;
    }
}
