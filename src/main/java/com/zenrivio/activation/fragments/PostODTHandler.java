package com.zenrivio.activation.fragments;

/**
 * What the start-up screens learn after a purchase flow: whether the purchase went through.
 */
public class PostODTHandler {
    private static final PostODTHandler sInstance = new PostODTHandler();
    private volatile boolean purchaseSucceeded;

    public static PostODTHandler getInstance() {
        return sInstance;
    }

    public void setPurchaseSucceeded(boolean succeeded) {
        purchaseSucceeded = succeeded;
    }
}
