/*
 * Loads and shows an AdMob interstitial, passing its listener events on to the AdAdapterManager
 * callbacks. handleAd creates the interstitial for the bundle's "posId", attaches the listener and
 * requests a load through startLoadAds. showInstl shows a loaded ad; otherwise it starts another
 * load and returns false, so the caller can try again later.
 */
package com.jalnotra.adbid.instl.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdGoogleAdMobInstlAdapter extends AdAdapterManager {
    private InterstitialAd interstitialAd;

    @Override
    protected void initAdapter(Context c) {
        AdViewUtils.logInfo( "initAdapter AdGoogleAdMobInstlAdapter");
        MobileAds.initialize(c, "ca-app-pub-0000000000000000~0000000000");
    }

    @Override
    public void handleAd(Context c, Bundle extra) {
        try {
            String appId = extra.getString("appId");
            String adId = extra.getString("posId");

            interstitialAd = new InterstitialAd(c);
            interstitialAd.setAdUnitId(adId);

            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    // Qualified with the outer class because AdListener has its own onAdClosed. An
                    // unqualified call here would call the listener's method instead of the
                    // adapter's.
                    AdGoogleAdMobInstlAdapter.this.onAdClosed();
                }

                @Override
                public void onAdLoaded() {
                    onAdRecieved(true);
                    // A finished load is reported both as received and as ready to show.
                    onAdReady(true);
                    // Code to be executed when an ad finishes loading.
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    onAdFailed("failed on load ads");
                }

                @Override
                public void onAdClicked() {
                    onAdClick(null,null,888,888);

                }

                @Override
                public void onAdImpression() {
                    // The SDK impression callback, not the show call, is what reports the ad as
                    // displayed.
                    onAdDisplay(true);
                    // Code to be executed when an impression is recorded for an ad.
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            super.onAdFailed("com.baidu.mobads.InterstitialAd not found");
        }

        // This call sits outside the try, so it also runs after a failed setup. startLoadAds skips
        // the request if interstitialAd was never created.
        startLoadAds();
    }

    /**
     * Requests an ad only when none is loading or already loaded, so repeated calls from handleAd
     * and showInstl don't overlap.
     */
    private void startLoadAds() {
        if (interstitialAd != null && !interstitialAd.isLoading() && !interstitialAd.isLoaded()) {
            AdRequest adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);
        }
    }

    @Override
    public void onAdReady() {
    }

    @Override
    public void onAdFailed(String reason) {
        super.onAdFailed(reason);
    }

    @Override
    public boolean showInstl(Context context) {
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        } else {
            // A miss starts the next load, so a later call can succeed once onAdLoaded fires.
            startLoadAds();
            return false;
        }
    }

    private void resumeGame(long delay) {
    }

    @Override
    public View getAdView() {
        return null;
    }
}
