/*
 * Loads an AdColony banner or medium rectangle into a container view centered in a caller-supplied
 * parent, and reports the ad's lifecycle through the AdAdapterManager callbacks. handleAd reads
 * the app id, zone id and dp size from the bundle, maps the size to an AdColony size, and
 * configures the SDK. It then builds the container through createBannerView before requesting the
 * ad, so the container already exists when the fill callback adds the ad view to it.
 * createBannerView builds the layout from the context stored by initAdapter, so initAdapter has to
 * run before handleAd. getAdView returns that container, which stays null until handleAd has built
 * it.
 */
package com.jalnotra.adbid.banner.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdSize;
import com.adcolony.sdk.AdColonyAdView;
import com.adcolony.sdk.AdColonyAdViewListener;
import com.adcolony.sdk.AdColonyReward;
import com.adcolony.sdk.AdColonyRewardListener;
import com.adcolony.sdk.AdColonyZone;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdColonyBannerAdapter extends AdAdapterManager {

    /**
     * Used only when the bundle has no "appId" entry; ZONE_ID likewise stands in when "posId" is
     * absent.
     */
    private final String APP_ID = "YOUR_ADCOLONY_APP_ID";
    private final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
    private final String TAG = "AdColonyDemo";
    /**
     * Set by handleAd from the requested dimensions; if neither known pair matches, it keeps its
     * earlier value, which is null on the first call.
     */
    private AdColonyAdSize adSize;
    private RelativeLayout adLayout = null;
    private Context mContext = null;
    /**
     * get Adview from the specific sdk
     */
    @Override
    public View getAdView() {
        return adLayout;
    }

    /**
     * keeps the context used to build the banner container
     *
     * @param context
     */
    @Override
    protected void initAdapter(Context context) {
        AdViewUtils.logInfo("initAdapter AdTTAdBannerAdapter");
        this.mContext = context;


    }

    /**
     * Pixel sizes of the container, recomputed on every createBannerView call; the int cast drops
     * any fraction.
     */
    private int adWidth, adHeight;
    /**
     * Replaces adLayout on each call. The bundle must carry a RelativeLayout under "parentView",
     * because the cast and addView below depend on it.
     */
    protected void createBannerView(final Bundle bundle) {

        adLayout = new RelativeLayout(mContext);
        double adDensity = AdViewUtils.getDensity(mContext);
        // The container takes the chosen size in dp: 300x250 for a medium rectangle, else 320x50.
        // At density 2.0 a banner is 640x100 px.
        boolean rectangle = this.adSize == AdColonyAdSize.MEDIUM_RECTANGLE;
        adWidth = (int) ((rectangle ? 300 : 320) * adDensity);
        adHeight = (int) ((rectangle ? 250 : 50) * adDensity);

        adLayout.setLayoutParams(new RelativeLayout.LayoutParams(adWidth, adHeight));
        // A missing entry gives null and makes addView throw; the exception reaches the catch in
        // handleAd, which reports a failure.
        final RelativeLayout parentViewlayout = (RelativeLayout) bundle.getSerializable("parentView");
        RelativeLayout.LayoutParams adLayoutParams = null;
        adLayoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        // The container is centered in the parent and the parent's other children are left in
        // place.
        adLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        parentViewlayout.addView(adLayout, adLayoutParams);
    }

    /**
     * handle Ad loading
     *
     * @param context context
     * @param adInfo
     */
    @Override
    public void handleAd(final Context context, Bundle adInfo) {
        try {

            String appid = adInfo.getString("appId", APP_ID);
            String slotId = adInfo.getString("posId", ZONE_ID);
            // Index 0 is the width and index 1 the height, in dp. A missing key makes the reads
            // below throw, which ends in the catch block.
            int[] adSize = adInfo.getIntArray("adSize");
            int adDemisionWidth = adSize[0];
            int adDemisionHeight = adSize[1];
            // Only exactly 320x50 or 300x250 is recognized; 728x90, for example, changes nothing.
            if (adDemisionWidth == 320 & adDemisionHeight == 50) {
                this.adSize = AdColonyAdSize.BANNER;
            } else if (adDemisionWidth == 300 & adDemisionHeight == 250) {
                this.adSize = AdColonyAdSize.MEDIUM_RECTANGLE;
            }
            // The context is cast to Activity, so a context of any other kind throws here before
            // anything is shown.
            AdColony.configure((Activity) context, appid, slotId);
            createBannerView(adInfo);
            // Rewards are only logged; no reward reaches the manager callbacks.
            AdColony.setRewardListener(new AdColonyRewardListener() {
                public void onReward(AdColonyReward reward) {
                    Log.d(TAG, "onReward");
                }
            });


            // The zone id is used both for configuration and as the request key, and the size
            // chosen above goes in as the last argument.
            AdColony.requestAdView(slotId, new AdColonyAdViewListener() {
                @Override
                public void onRequestFilled(AdColonyAdView adColonyAdView) {
                    // The filled banner goes into the container, so it is ready and shown now.
                    adLayout.addView(adColonyAdView);
                    onAdRecieved(true);
                    onAdReady(true);
                    onAdDisplay(true);
                }

                @Override
                public void onRequestNotFilled(AdColonyZone zone) {
                    // The failure message carries the id of the zone that went unfilled.
                    onAdFailed("adcolonyZone: error for " + zone.getZoneID(), true);
                }
                @Override
                public void onOpened(AdColonyAdView ad) {

                }
                @Override
                public void onClicked(AdColonyAdView ad) {
                    onAdClick(null, null, 888, 888);
                }
                @Override
                public void onClosed(AdColonyAdView ad) {
                    onAdClosed();
                }

            }, this.adSize);



        } catch (Exception e) {
            e.printStackTrace();
            // This covers bundle parsing, the cast, SDK configuration and building the container;
            // once the request is sent, outcomes arrive only through the listener.
            onAdFailed("ad colony banner  not found");
        }
    }

}
