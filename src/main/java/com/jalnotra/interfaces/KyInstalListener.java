/*
 * Extends AdVGListener with visibility change reports and a display mode query.
 */
package com.jalnotra.interfaces;

public interface KyInstalListener extends AdVGListener {

    void onVisiblityChange(int visibility);

    /**
     * Interstitial layout mode
     * */
    int getDisplayMode();
}
