/*
 * Extends AdVGListener so the host supplies the icon, logo, skip and content views and a notify
 * type, and is told of custom notifications and of MRAID view loading.
 */
package com.jalnotra.interfaces;

import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.jalnotra.utils.SpreadView;

/**
 * 开屏的回调接口
 */
public interface KySpreadListener extends AdVGListener {
    String getBehaveIcon();

    Drawable getSpreadLogo();

    SpreadView getSkipView();

    SpreadView getSpreadView();

    int getNotifyType();

    void onAdNotifyCustomCallback(ViewGroup viewgroup, int currentSec, int type);

    void mraidViewHasLoaded();
}
