/*
 * Shows a Facebook Audience Network banner or rectangle inside a container centered in a
 * caller-supplied parent, and forwards load, error, click and impression events to the
 * AdAdapterManager callbacks. initAdapter stores the context and initializes the SDK. handleAd
 * later builds the AdView from that stored context, so initAdapter must run first. handleAd reads
 * the placement id and dp size from the bundle, builds the container and AdView, attaches the
 * listener, and places the container before it calls loadAd. Ready is reported when the ad loads,
 * but display is reported only at the impression callback.
 */
package com.jalnotra.adbid.banner.adapter;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdFaceBookBannerAdapter extends AdAdapterManager {
    private RelativeLayout adLayout = null;
    private AdView adView;
    private Context mContext = null;
    /**
     * get Adview from the specific sdk
     */
    @Override
    public View getAdView() {
        return adLayout;
    }

    /**
     * initialize Ad sdk
     *
     * @param context
     */
    @Override
    protected void initAdapter(Context context) {
        AdViewUtils.logInfo("initAdapter AdFaceBookBannerAdapter");
        this.mContext = context;
        AudienceNetworkAds.initialize(context);
    }

    private int adWidth, adHeight;
    /**
     * Chosen in handleAd from the requested size; it keeps its previous value when neither 320x50
     * nor 300x250 matches.
     */
    private AdSize adSize;
    /**
     * handle Ad loading
     *  @param context context
     * @param adInfo
     */
    @Override
    public void handleAd(Context context, Bundle adInfo) {
        try {
            String appid = adInfo.getString("appId");
            String slotId = adInfo.getString("posId");
            int[] adSize = adInfo.getIntArray("adSize");
            int adDemisionWidth =adSize[0];
            int adDemisionHeight =adSize[1];
            // The parent has to be a RelativeLayout stored under "parentView"; a missing entry
            // makes addView throw later, and that ends in the catch.
            final RelativeLayout parentViewlayout = (RelativeLayout) adInfo.getSerializable("parentView");
            if (adDemisionWidth == 320 & adDemisionHeight == 50){
                this.adSize = AdSize.BANNER_HEIGHT_50;
            }
            else if (adDemisionWidth == 300 & adDemisionHeight ==250){
                this.adSize = AdSize.RECTANGLE_HEIGHT_250;
            }
            // The container uses the context passed to this call, while the AdView below uses
            // mContext from initAdapter.
            adLayout = new RelativeLayout(context);
            double adDensity = AdViewUtils.getDensity(context);
            // At density 3.0 a 300x250 request gives 900x750 px, and fractions are truncated by
            // the int cast.
            adWidth = (int) (adDemisionWidth * adDensity);
            adHeight = (int) (adDemisionHeight * adDensity);
            adLayout.setLayoutParams(new RelativeLayout.LayoutParams(adWidth, adHeight));

            adView = new AdView(mContext, slotId, this.adSize);
            adLayout.addView(adView);

            // Set an AdListener for the AdView
            adView.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                    onAdFailed("adcolonyZone: error for " + adError.getErrorMessage(), true);
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // Receipt and readiness are reported together when the ad loads; display waits
                    // for onLoggingImpression.
                    onAdRecieved(true);

                    onAdReady(true);
                }

                @Override
                public void onAdClicked(Ad ad) {
                    onAdClick(null, null, 888, 888);
                }

                @Override
                public void onLoggingImpression(Ad ad) {
                    Log.d("adListener", "---onLoggingImpression()--- " );
                    // This is the only place this adapter reports display.
                    onAdDisplay(true);
                }
            });

            RelativeLayout.LayoutParams adLayoutParams = null;
            adLayoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            parentViewlayout.addView(adLayout, adLayoutParams);
            // Loading starts only after the container is in the parent view.
            adView.loadAd();
        } catch (Exception e) {
            // Exceptions here are printed and reported to the caller as a failure.
            e.printStackTrace();
            onAdFailed("facebook banner not found");

        }
    }

}
