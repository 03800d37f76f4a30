/*
 * Base lifecycle callbacks for an ad, where each event carries the AgDataBean and an isFilled
 * flag, and rotatedAd receives an Android Message.
 */
package com.jalnotra.interfaces;

import android.os.Message;

import com.jalnotra.obj.AgDataBean;

import java.io.Serializable;

public interface KyBaseListener extends Serializable {
    void onReceived(AgDataBean agd, boolean isFilled);

    void onDisplay(AgDataBean agd, boolean isFilled);

    void onCloseBtnClicked();

    void onAdFailed(AgDataBean bean, String errorMsg, boolean normalClose);

    void onReady(AgDataBean agd, boolean isFilled);

    void rotatedAd(Message msg);
}
