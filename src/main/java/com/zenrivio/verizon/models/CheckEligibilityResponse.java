/*
 * An eligibility answer that adds an eligible flag, a list of items and a role type to the base
 * response fields. All of them pass through a Parcel, after the base fields.
 */
package com.zenrivio.verizon.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class CheckEligibilityResponse extends AbstractBaseResponse implements Parcelable {

    private boolean eligible;
    private List<Item> items;
    private int roleType;

    public CheckEligibilityResponse(){
    }

    /**
     * The base fields must be read first, then the flag, the list and the role type, mirroring
     * writeToParcel. Afterwards items is always a non-null list, unlike after the no-argument
     * constructor.
     */
    protected CheckEligibilityResponse(Parcel in) {
        super(in);
        this.eligible = in.readByte() != 0;
        this.items = new ArrayList<>();
        // The class loader of this class lets readList rebuild the Item entries.
        in.readList(this.items, getClass().getClassLoader());
        this.roleType = in.readInt();
    }

    public static final Creator<CheckEligibilityResponse> CREATOR = new Creator<CheckEligibilityResponse>() {
        @Override
        public CheckEligibilityResponse createFromParcel(Parcel in) {
            return new CheckEligibilityResponse(in);
        }

        @Override
        public CheckEligibilityResponse[] newArray(int size) {
            return new CheckEligibilityResponse[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeByte((byte) (this.eligible ? 1 : 0));
        dest.writeList(this.items);
        dest.writeInt(this.roleType);
    }

    public boolean isEligible() {
        return eligible;
    }

    public void setEligible(boolean eligible) {
        this.eligible = eligible;
    }

    public void setRoleType(int roleType) {
        this.roleType = roleType;
    }

    public List<Item> getItems() {
        return items;
    }

    /**
     * The list is created on the first add, so getItems returns null for a freshly built response
     * that has no items.
     */
    public void addItem(Item item) {
        if (this.items == null) {
            this.items = new ArrayList<>();
        }

        items.add(item);
    }

    @Override
    public String toString() {
        return super.toString() + ", Is eligible: " + isEligible() + ", Role type: " + roleType;
    }
}
