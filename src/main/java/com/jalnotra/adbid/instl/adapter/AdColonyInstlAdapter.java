/*
 * Wraps the AdColony SDK as an interstitial adapter for the bidding manager. handleAd reads the
 * app and zone ids from the server bundle, configures AdColony with the context saved by
 * initAdapter, and requests an interstitial. The request's listener forwards fill, failure, open,
 * click and close events to the inherited callbacks. The filled ad and a received flag are shared
 * with showInstl, which shows the ad once per fill.
 */
package com.jalnotra.adbid.instl.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.adcolony.sdk.AdColony;
import com.adcolony.sdk.AdColonyAdOptions;
import com.adcolony.sdk.AdColonyAppOptions;
import com.adcolony.sdk.AdColonyInterstitial;
import com.adcolony.sdk.AdColonyInterstitialListener;
import com.adcolony.sdk.AdColonyUserMetadata;
import com.adcolony.sdk.AdColonyZone;
import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdColonyInstlAdapter extends AdAdapterManager {
	private final String APP_ID = "YOUR_ADCOLONY_APP_ID";
	private final String ZONE_ID = "YOUR_ADCOLONY_ZONE_ID";
	private String zoneId = ZONE_ID;
	private final String TAG = "AdColonyDemo";
	private AdColonyInterstitialListener listener;
	private AdColonyAdOptions adOptions;
	private AdColonyInterstitial ad=null;
	private boolean isRecieved=false;
	private Context mContext=null;
	@Override
	protected void initAdapter(Context context) {	
		AdViewUtils.logInfo("initAdapter AdColonyInstlAdapter");
		this.mContext = context;		
	}

	@Override
	public void handleAd(Context context, Bundle serverParameter) {
		try {
			// Server values override the constants, and a missing key falls back to them.
			String appId = serverParameter.getString("appId", APP_ID);
			zoneId = serverParameter.getString("posId", ZONE_ID);
			// Clearing the cached ad makes the later null check true, so every call issues a fresh
			// request.
			ad = null;
			AdColonyAppOptions appOptions = new AdColonyAppOptions()
					.setUserID("unique_user_id")
					.setKeepScreenOn(true);
			// Casts the context saved by initAdapter, so initAdapter must run first with an
			// Activity; otherwise the exception reaches the catch and reports failure.
			AdColony.configure((Activity) mContext, appOptions, appId, new String[]{zoneId});
			AdColonyUserMetadata userMetadata = new AdColonyUserMetadata()
					.setUserAge(26)
					.setUserEducation("bachelors_degree")
					.setUserGender("male");
					adOptions = new AdColonyAdOptions()
					.setUserMetadata(userMetadata);

			listener = new AdColonyInterstitialListener() {
				@Override
				public void onRequestFilled(AdColonyInterstitial adIn) {
					// Stores the fill for showInstl, and the flag allows a single show.
					ad = adIn;
					isRecieved=true;
					onAdRecieved(true);
					onAdReady(true);
					AdViewUtils.logInfo("onRequestFilled");
				}

				@Override
				public void onRequestNotFilled(AdColonyZone zone) {
					onAdFailed("onRequestNotFilled: "+zone.getZoneID());
					AdViewUtils.logInfo("onRequestNotFilled");
				}

				@Override
				public void onOpened(AdColonyInterstitial ad) {
					onAdDisplay(true);
					AdViewUtils.logInfo("onOpened");
				}

				@Override
				public void onExpiring(AdColonyInterstitial ad) {
					// Requests the same zone again with this listener, so a new fill replaces the
					// expiring ad.
					AdColony.requestInterstitial(zoneId, this, adOptions);
					Log.d(TAG, "onExpiring");
				}

				@Override
				public void onClicked(AdColonyInterstitial ad) {
					onAdClick(null, null, 888.0F, 888.0F);
				}

				@Override
				public void onClosed(AdColonyInterstitial ad) {
					onAdClosed();
				}
			};

			if(ad==null||ad.isExpired()) {
				AdColony.requestInterstitial(zoneId, listener, adOptions);
			}		
		}catch (Exception e) {
			e.printStackTrace();
			super.onAdFailed("AdColonyInstlAdapter not found");
		}
	}
	@Override
	public boolean showInstl(Context context) {
		try {
			if(isRecieved) {
				// The flag is cleared before showing, so a second call returns false until the
				// next fill, and true is returned even when no ad is held.
				isRecieved=false;
				if(null != ad) {
					ad.show();
				}
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
	
	@Override
	public View getAdView() { 	
		return null;
	}
}
