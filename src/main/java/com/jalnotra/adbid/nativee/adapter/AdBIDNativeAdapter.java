/*
 * Native adapter whose hooks only log initialization: handleAd does nothing and getAdView returns
 * null, so no ad is ever loaded or reported.
 */
package com.jalnotra.adbid.nativee.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.jalnotra.adbid.AdAdapterManager;
import com.jalnotra.utils.AdViewUtils;

public class AdBIDNativeAdapter extends AdAdapterManager {

    @Override
    protected void initAdapter(Context context) {
        AdViewUtils.logInfo( "initAdapter AdBIDNativeAdapter");
    }

    @Override
    public void handleAd(Context c, Bundle extra) {}

    @Override
    public View getAdView() {
        return null;
    }
}
