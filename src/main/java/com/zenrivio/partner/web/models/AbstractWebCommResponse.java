package com.zenrivio.partner.web.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The abstract base response which every response type will extend. All common functions to all web response classes
 * should be in this class. It implements {@link TransactionResult} to share the transaction success checker.
 */
public abstract class AbstractWebCommResponse implements Parcelable, TransactionResult {
    private int responseCode;
    private String responseDescription;
    private boolean transactionSuccessful;

    public AbstractWebCommResponse() {
        // Default Constructor
    }

    /**
     * Reads fields in the same order writeToParcel writes them: code, description, then the
     * success flag.
     */
    public AbstractWebCommResponse(Parcel in) {
        responseCode = in.readInt();
        responseDescription = in.readString();
        // The success flag travels as one byte, 1 for true and 0 for false.
        transactionSuccessful = in.readByte() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor; changing one without the other
        // corrupts every field read after it.
        dest.writeInt(responseCode);
        dest.writeString(responseDescription);
        dest.writeByte((byte) (transactionSuccessful ? 1 : 0));
    }

    /**
     * Sets response code
     *
     * @param responseCode
     */
    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    /**
     * Sets response description
     *
     * @param responseDescription
     */
    public void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    /*
     * (non Javadoc)
     *
     * @see {@link TransactionResult#isTransactionSuccessful()}
     */
    @Override
    public boolean isTransactionSuccessful() {
        return transactionSuccessful;
    }

    public void setTransactionSuccessful(boolean transactionSuccessful) {
        this.transactionSuccessful = transactionSuccessful;
    }

    @Override
    public String toString() {
        return "Response code: " + responseCode +
                ", Response description: " + responseDescription +
                ", Is transaction successful: " + transactionSuccessful;
    }
}
