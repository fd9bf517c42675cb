package com.ixsarix.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 *
 * This class is used to hold subscription info.
 */

public class SubscriptionModel implements Parcelable {
    private String Duration;
    private String Price;
    private String PlanId;
    private String Currency;
    private String Discount;
    private String AutoRenewflag;
    private String ASP;
    private String PricePlanVersion;

    /**
     * Parcelable requires this CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<SubscriptionModel> CREATOR = new Parcelable.Creator<SubscriptionModel>() {
        @Override
        public SubscriptionModel createFromParcel(Parcel parcel) {
            return new SubscriptionModel(parcel);
        }

        @Override
        public SubscriptionModel[] newArray(int size) {
            return new SubscriptionModel[size];
        }
    };

    /**
     * This is the only constructor, so instances come only from a Parcel. The read order must
     * match writeToParcel exactly, and both put ASP before AutoRenewflag, unlike the field order.
     * Changing either side alone shifts every later field.
     */
    private SubscriptionModel(Parcel in) {
        Duration = in.readString();
        Price = in.readString();
        PlanId = in.readString();
        Currency = in.readString();
        Discount = in.readString();
        ASP = in.readString();
        AutoRenewflag = in.readString();
        PricePlanVersion = in.readString();
    }

    /**
     * Only the exact lowercase string "true" counts. A null flag, or "TRUE", gives false.
     */
    public boolean isAutoRenew() {
        return TextUtils.equals("true", AutoRenewflag);
    }

    /**
     * Unlike the other getters, this returns null when the version is unset.
     */
    public String getPlanVersion() {
        return PricePlanVersion;
    }

    /**
     * These getters never return null and map a missing value to "".
     */
    public String getDuration() {
        return this.Duration == null ? "" : this.Duration;
    }

    public String getPrice() {
        return this.Price == null ? "" : this.Price;
    }

    public String getCurrency() {
        return this.Currency == null ? "" : this.Currency;
    }

    public String getDiscountPercentage() {
        return this.Discount == null ? "" : Discount;
    }

    public String getASP() {
        return this.ASP == null ? "" : ASP;
    }


    @Override
    public int describeContents() {
        // The parcel carries only strings and no file descriptors, so there are no special
        // contents.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Duration);
        dest.writeString(Price);
        dest.writeString(PlanId);
        dest.writeString(Currency);
        dest.writeString(Discount);
        dest.writeString(ASP);
        dest.writeString(AutoRenewflag);
        dest.writeString(PricePlanVersion);
    }
}
