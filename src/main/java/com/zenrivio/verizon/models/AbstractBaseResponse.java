/*
 * Base for server response models that carry a response code, a description and a success flag. It
 * parcels these three fields in a fixed order for subclasses to extend. A static registry is
 * filled once, when the class loads, from every VerizonErrorCodes constant. getErrorMessage uses
 * it to turn a failed response's code into a known error name.
 */
package com.zenrivio.verizon.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.verizon.web.models.ErrorCodeRegistry;
import com.zenrivio.verizon.web.models.VerizonErrorCodes;

public abstract class AbstractBaseResponse implements Parcelable {

    private int responseCode;
    private String responseDescription;
    private boolean transactionSuccessful;

    // Registry of Verizon error codes
    private static final ErrorCodeRegistry ERROR_CODES = new ErrorCodeRegistry();

    // Register VZW error codes
    static {
        // getEnumConstants returns null only for a non-enum class; the check keeps registration
        // from failing in that case.
        final VerizonErrorCodes[] values = VerizonErrorCodes.class.getEnumConstants();
        if (values != null) {
            for (VerizonErrorCodes code : values) {
                Logger.debug("Test", "Adding: " + code.getCode());
                ERROR_CODES.register(code);
            }
        }
    }

    public AbstractBaseResponse(){

    }

    /**
     * Reads in the exact order writeToParcel writes: int code, string description, then a byte
     * where any nonzero value means success. Subclasses read their own fields after this.
     */
    public AbstractBaseResponse(Parcel in) {
        this.responseCode = in.readInt();
        this.responseDescription = in.readString();
        this.transactionSuccessful = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.responseCode);
        dest.writeString(this.responseDescription);
        dest.writeByte((byte) (this.transactionSuccessful ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(int responseCode) {
        this.responseCode = responseCode;
    }

    public String getResponseDescription() {
        return responseDescription;
    }

    public void setResponseDescription(String responseDescription) {
        this.responseDescription = responseDescription;
    }

    public boolean isTransactionSuccessful() {
        return transactionSuccessful;
    }

    public void setTransactionSuccessful(boolean transactionSuccessful) {
        this.transactionSuccessful = transactionSuccessful;
    }

    @Override
    public String toString() {
        return "Response code: " + responseCode + ", Response description: " + responseDescription +
                ", Is transaction successful: " + transactionSuccessful;
    }

    /**
     * For an unsuccessful answer: the name of its known server error code, else its description.
     * Null for a successful one.
     */
    public String getErrorMessage() {
        if (transactionSuccessful) {
            return null;
        }
        com.zenrivio.verizon.web.models.ErrorCodeProvider known = ERROR_CODES.get(responseCode);
        // Lookup is by numeric code. An unregistered code falls back to the server's description,
        // which may itself be null.
        return known != null ? known.toString() : responseDescription;
    }
}
