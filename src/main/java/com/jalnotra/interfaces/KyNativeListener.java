package com.jalnotra.interfaces;

import android.view.View;

import com.jalnotra.obj.AgDataBean;

import java.util.List;

public interface KyNativeListener extends KyBaseListener {
    /**
     * resultList is a raw List, so element types are unchecked and each item needs a cast.
     */
    void onNativeAdReturned(AgDataBean adb, List resultList);

    void onNativAdClosed(View view);

    /**
     * Return the width of the native ad
     */
    int getNativeWidth();

    /**
     * Return the height of the native ad
     */
    int getNativeHeight();

    int getAdCount();

    //Callback sent when the native ad status changes
    int onNativeStatusChange(int type);
}
