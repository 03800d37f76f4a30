/*
 * Loads a Google AdMob banner straight into a caller-supplied parent layout and forwards its
 * listener events to the AdAdapterManager callbacks. All of the work happens in handleAd: it
 * initializes the SDK with the bundle's app id, creates the AdView, picks its size, sets the ad
 * unit, attaches the listener, places the view and loads it. initAdapter only logs, so nothing is
 * prepared before handleAd. getAdView returns the AdView, which is null until handleAd has run.
 * handleAd has no try/catch, so a missing bundle entry or a wrong parent type throws to the caller
 * instead of reaching onAdFailed.
 */
package com.jalnotra.adbid.banner.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdGoogleAdMobBannerAdapter extends AdAdapterManager {



    /**
     * get Adview from the specific sdk
     */
    @Override
    public View getAdView() {
        return adView;
    }

    /**
     * only logs; the sdk is initialized in handleAd
     *
     * @param context
     */
    @Override
    protected void initAdapter(Context context) {
        AdViewUtils.logInfo("currentThread "+Thread.currentThread());
        AdViewUtils.logInfo("initAdapter AdBaiduBannerAdapter");
    }
    /**
     * A new view is created on every handleAd call and replaces the previous one.
     */
    private AdView adView;

    /**
     * handle Ad loading
     *  @param context context
     * @param adInfo
     */
    @Override
    public void handleAd(Context context, Bundle adInfo) {

            String appid = adInfo.getString("appId");
            String slotId = adInfo.getString("posId");
            int[] adSize = adInfo.getIntArray("adSize");
            int adDemisionWidth =adSize[0];
            int adDemisionHeight =adSize[1];
            RelativeLayout parentViewlayout = (RelativeLayout) adInfo.getSerializable("parentView");

        // The SDK is initialized on every handleAd call, using the app id from the bundle.
        MobileAds.initialize(context, appid);
        adView = new AdView(context);
        AdRequest request = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();
        // 320x50 maps to BANNER and 300x250 to MEDIUM_RECTANGLE; any other pair, for example
        // 728x90, falls back to SMART_BANNER.
        if (adDemisionWidth == 320 & adDemisionHeight == 50){
            adView.setAdSize(AdSize.BANNER);
        }
        else  if (adDemisionWidth == 300 & adDemisionHeight == 250){
            adView.setAdSize(AdSize.MEDIUM_RECTANGLE);
        }
        else{
            adView.setAdSize(AdSize.SMART_BANNER);
        }

        // The ad unit comes from the bundle's "posId" entry.
        adView.setAdUnitId(slotId);


        adView.setAdListener(new AdListener(){
            // The error code is not passed on, so every load failure is reported with the same
            // message.
            public void onAdFailedToLoad(int errorCode) {
                AdGoogleAdMobBannerAdapter.this.onAdFailed("!!!load failed !!!");
            }

            @Override
            public void onAdLoaded() {
                Log.d("adlistener", "---- on ad loaded() --- " );
                // A load reports receipt and readiness; display is reported only by
                // onAdImpression.
                onAdRecieved(true);
                onAdReady(true);
            }

            @Override
            public void onAdClicked() {
                Log.d("adlistener", "-- onAdClicked()-- " );
                onAdClick(null, null, 888, 888);
            }

            @Override
            public void onAdImpression() {
                Log.d("adListener", "---onAdImpression()--- " );
                onAdDisplay(true);
            }

            @Override
            public void onAdClosed() {
                AdGoogleAdMobBannerAdapter.this.onAdClosed();
            }
        });


        RelativeLayout.LayoutParams adLayoutParams = null;
        adLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        // The AdView itself is added, centered, with no intermediate container, and it is the same
        // view that getAdView returns.
        parentViewlayout.addView(adView, adLayoutParams);
        // Loading starts after the listener is set and the view is attached to the parent.
        adView.loadAd(request);



    }

}
