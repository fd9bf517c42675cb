package com.zenrivio.purchase;

import android.content.Context;

import java.security.SecureRandom;

/**
 * Base class for any purchase request.
 */
public abstract class PurchaseRequest{
    public static enum State {
        Requesting,
        Authorized,
        Synchronizing,
        Synchronized,
        Finished
    };
    
    public static enum Type {
        Purchased,
        Canceled,
        Refunded
    }
    
    private String requestId;
    private Type type;
    private int result;
    private String productId;
    private State state;
    private boolean recurring;

    /**
     * Constructor. Will create a unique request id for this purchase request.
     * 
     * @param productId Product ID to be purchased.
     * @param recurring Indicates if it's a recurring purchase.
     */
    public PurchaseRequest(String productId, boolean recurring) {
        state = State.Requesting;
        type = Type.Purchased;
        result = 0;
        
        // Lock on the class because the counter is static and shared by every request; without it
        // two threads could read the same value and get equal ids.
        synchronized (PurchaseRequest.class) {
            // The id is the session salt, a dash, then the counter, e.g. salt -4711 and counter 3
            // give "-4711-3". The salt may be negative, so an id can start with a dash.
            this.requestId = sessionSalt
                    + "-"
                    + Long.toString(requestCounter);
            ++requestCounter;
        }
        
        this.productId = productId;
        this.recurring = recurring;
    }
    
    /**
     * Signifies whether this is a recurring purchase.
     * 
     * @return Signifies whether this is a recurring purchase.
     */
    public boolean isRecurring() {
        return recurring;
    }
    
    /**
     * Returns the unique identifier of this request
     * @return The unique identifier of this request
     */
    public String getRequestId() {
        return requestId;
    }

    /**
     * Returns the product Id of the purchase request object.
     * @return The product Id of the purchase request object.
     */
    public String getProductId() {
        return productId;
    }

    /**
     * Returns the result of this request
     * @return The result of this request
     */
    public int getResult() {
        return result;
    }

    /**
     * Sets the result of this request.
     * 
     * @param result The result to set.
     */
    public void setResult(int result) {
        this.result = result;
    }

    /**
     * Returns the type of purchase request, e.g. Purchased, Refunded or Cancelled.
     * @return The type of purchase request, e.g. Purchased, Refunded or Cancelled.
     */
    public Type getType() {
        return type;
    }

    /**
     * Sets the type of purchase request, e.g. Purchased, Refunded or Cancelled.
     * @param type The purchase request type to set.
     */
    public void setType(Type type) {
        this.type = type;
    }

    /**
     * Gets the current state of this request
     * @return the current state of this request
     */
    public State getState() {
        return state;
    }

    /**
     * Sets the current state of this request and reports the change to the purchase notifier.
     * @param state The new state.
     */
    public void setState(State state) {
        // Assign before notifying so the notifier reads the new state from this request.
        this.state = state;
        PurchaseNotifier.getInstance().notifyStateChanged(this);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(256);
        sb.append("PurchaseRequest { ")
            .append("mRequestId = ")
            .append(requestId)
            .append(", mProductId = ")
            .append(productId)
            .append(", mState = ")
            .append(state)
            .append(", mType = ")
            .append(type)
            .append(", mResult = ")
            .append(result)
            .append(" }");
        return sb.toString();
    }

    // Carries out this request.
    public abstract void execute(Context ctx);
    
    // Random salt generated during session
    private static final Integer sessionSalt = new SecureRandom().nextInt();

    // Counter for each purchase request
    private static long requestCounter = 0;
}
