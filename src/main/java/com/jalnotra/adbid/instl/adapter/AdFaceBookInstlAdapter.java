/*
 * Loads and shows an Audience Network interstitial, passing SDK events on to the AdAdapterManager
 * callbacks. initAdapter stores the context and initializes the SDK. handleAd then builds the
 * interstitial from the bundle's "posId" and starts a load. The isRecieved flag is set on load and
 * cleared by showInstl, so each loaded ad is shown at most once.
 */
package com.jalnotra.adbid.instl.adapter;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdFaceBookInstlAdapter extends AdAdapterManager {
    private Context mContext = null;
    private AdView adView;
    private AdSize adSize;
    private int adWidth;
    private int adHeight;
    private static final String TAG = "AdFaceBookInstlAdapter";
    private InterstitialAd interstitialAd;
    /**
     * Set only in onAdLoaded and reset in showInstl, so showInstl returns false until a fresh load
     * completes.
     */
    private boolean isRecieved = false;

    @Override
    protected void initAdapter(Context c) {
        AdViewUtils.logInfo( "initAdapter AdFaceBookBannerAdapter");
        mContext = c;
        AudienceNetworkAds.initialize(c);
    }

    @Override
    public void handleAd(Context c, Bundle extra) {
        try {
            String appId = extra.getString("appId");
            String adId = extra.getString("posId");
            // The bundle must hold an "adSize" array with at least two entries. Any exception here
            // is caught, printed and reported through onAdFailed.
            int[] dimen = extra.getIntArray("adSize");
            int adWidth = dimen[0];
            int adHeight = dimen[1];

            // Built with mContext from initAdapter rather than the c argument, so initAdapter has
            // to run before handleAd.
            interstitialAd = new InterstitialAd(mContext,adId);
            interstitialAd.setAdListener(new InterstitialAdListener() {
                @Override
                public void onInterstitialDisplayed(Ad ad) {
                    Log.e(TAG, "Interstitial ad displayed.");
                    onAdDisplay(true);
                }

                @Override
                public void onInterstitialDismissed(Ad ad) {
                    Log.e(TAG, "Interstitial ad dismissed.");
                    onAdClosed();
                }

                @Override
                public void onError(Ad ad, AdError adError) {
                    Log.e(TAG, "Interstitial ad failed to load: " + adError.getErrorMessage());
                    onAdFailed("onError: "+adError.getErrorMessage());
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    Log.d(TAG, "Interstitial ad is loaded and ready to be displayed!");
                    // Set before the callbacks so that a showInstl call made in response to
                    // onAdRecieved or onAdReady already finds the ad available.
                    isRecieved = true;
                    onAdRecieved(true);
                    onAdReady(true);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    Log.d(TAG, "Interstitial ad clicked!");
                    // The SDK click callback supplies no view or motion event, so both are passed
                    // as null.
                    onAdClick(null,null,888,888);
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    // Interstitial ad impression logged callback
                    Log.d(TAG, "Interstitial ad impression logged!");
                }
            });

            // The load is asynchronous, and its outcome arrives through onAdLoaded or onError
            // above.
            interstitialAd.loadAd();

        } catch (Exception e) {
            e.printStackTrace();
            onAdFailed("facebook interstitial not found");
        }
    }

    @Override
    public boolean showInstl(Context context) {
        try {
            if (isRecieved) {
                // Cleared before showing, so a second call for the same ad returns false.
                isRecieved = false;
                if (interstitialAd!= null)
                    interstitialAd.show();
                // The flag alone decides the result; the null check only guards the show call.
                return true;
            }
        } catch (Exception e) {e.printStackTrace();}

        // Reached when nothing has loaded since the last show, or when show threw.
        return false;
    }

    /**
     * Runs the check-and-show on a Handler tied to the calling thread's Looper, after 15 * 60 *
     * 1000 = 900000 ms (15 minutes). By then the ad must still be loaded and not invalidated.
     */
    private void showAdWithDelay() {
        /**
         * Displays the loaded ad after a delay.
         */
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (interstitialAd == null || !interstitialAd.isAdLoaded()) {
                    return;
                }
                // Do not show the ad if it has expired or been invalidated.
                if (interstitialAd.isAdInvalidated()) {
                    return;
                }
                // Show the ad
                interstitialAd.show();
            }
        }, 15 * 60 * 1000);
    }

    @Override
    public View getAdView() {
        // An interstitial covers the screen through showInstl, so there is no view to embed.
        return null;
    }
}
