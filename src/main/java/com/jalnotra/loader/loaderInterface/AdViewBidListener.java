package com.jalnotra.loader.loaderInterface;

/**
 * Has one abstract method, so it can be supplied as a lambda.
 */
public interface AdViewBidListener {

    //Bid success price
    void onAdBidPrice(float bidPrice);

}
