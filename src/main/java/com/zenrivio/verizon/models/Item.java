/*
 * Describes one catalog item built from a JSON object, with identifiers, descriptions, prices and
 * subscription fields, and carries it across processes as a Parcelable. populateFromJson fills
 * every field except extraText through the setters. It then derives displayPrice from actualPrice,
 * and getPriceLabel returns that value. The Parcel constructor and writeToParcel keep one fixed
 * field order, so the two must change together.
 */
package com.zenrivio.verizon.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Item implements Parcelable {

    private String id;
    private String name;
    private String shortDescription;
    private String longDescription;
    private String contentId;
    private String avgUserRating;
    private String extraText;
    private String pppId;
    private String pppDesc;
    private double purchasePrice;
    private String discountPrice;
    private String nextRecurDate;
    private String purchaseStatus;
    private String subscriptionLevel;
    private String catalogItem;
    private String catalogText;
    private double actualPrice;
    private String displayPrice;

    public Item() {
    }

    /**
     * Reads 16 strings and two doubles in the order writeToParcel writes them. The doubles sit at
     * purchasePrice and actualPrice, and any change of order would shift every later field.
     */
    protected Item(Parcel in) {
        this.id = in.readString();
        this.name = in.readString();
        this.shortDescription = in.readString();
        this.longDescription = in.readString();
        this.contentId = in.readString();
        this.avgUserRating = in.readString();
        this.extraText = in.readString();
        this.pppId = in.readString();
        this.pppDesc = in.readString();
        this.purchasePrice = in.readDouble();
        this.discountPrice = in.readString();
        this.nextRecurDate = in.readString();
        this.purchaseStatus = in.readString();
        this.subscriptionLevel = in.readString();
        this.catalogItem = in.readString();
        this.catalogText = in.readString();
        this.actualPrice = in.readDouble();
        this.displayPrice = in.readString();
    }

    public static final Creator<Item> CREATOR = new Creator<Item>() {
        @Override
        public Item createFromParcel(Parcel in) {
            return new Item(in);
        }

        @Override
        public Item[] newArray(int size) {
            return new Item[size];
        }
    };

    public String getId() {
        return id;
    }

    public void setId(String itemId) {
        this.id = itemId;
    }

    public String getName() {
        return name;
    }

    public void setName(String itemName) {
        this.name = itemName;
    }

    public void setShortDescription(String shortDescription) {
        this.shortDescription = shortDescription;
    }

    public void setLongDescription(String longDescription) {
        this.longDescription = longDescription;
    }

    public String getContentId() {
        return contentId;
    }

    public void setContentId(String contentId) {
        this.contentId = contentId;
    }

    public void setAvgUserRating(String rating) {
        this.avgUserRating = rating;
    }

    public String getCatalogText() {
        return this.catalogText;
    }

    public void setPppId(String pppId) {
        this.pppId = pppId;
    }

    public String getPppId() {
        return this.pppId;
    }

    public void setPppDesc(String pppDesc) {
        this.pppDesc = pppDesc;
    }

    public double getPurchasePrice() {
        return this.purchasePrice;
    }

    public void setPurchasePrice(double purchasePrice) {
        this.purchasePrice = purchasePrice;
    }

    public void setDiscountPrice(String discountPrice) {
        this.discountPrice = discountPrice;
    }

    public void setNextRecurDate(String nextRecurDate) {
        this.nextRecurDate = nextRecurDate;
    }

    public void setPurchaseStatus(String purchaseStatus) {
        this.purchaseStatus = purchaseStatus;
    }

    public String getSubscriptionLevel() {
        return subscriptionLevel;
    }

    public void setSubscriptionLevel(String subscriptionLevel) {
        this.subscriptionLevel = subscriptionLevel;
    }

    public void setCatalogItem(String catalogItem) {
        this.catalogItem = catalogItem;
    }

    public void setCatalogText(String catalogText) {
        this.catalogText = catalogText;
    }

    /**
     * Returns displayPrice, which stays null until populateFromJson or setDisplayPrice sets it.
     */
    public String getPriceLabel () {
        return getDisplayPrice ();
    }

    public boolean isVzSecureAccount() {
        // contentId must be non-null when this runs; after populateFromJson it always is, because
        // optString returns an empty string for a missing key. The comparison is exact and
        // case-sensitive.
        return contentId.equals("VZSECURE-ACCT");
    }

    /**
     * A null object leaves the item unchanged. Otherwise every field it covers is overwritten even
     * when its key is missing. A missing string key gives an empty string, and a missing price key
     * gives NaN from optDouble.
     */
    public void populateFromJson(JSONObject jsonObject) {
        if (jsonObject == null) {
            return;
        }

        setId(jsonObject.optString("ITEM_ID"));
        setName(jsonObject.optString("ITEM_NAME"));
        setShortDescription(jsonObject.optString("SHORT_DESC"));
        setLongDescription(jsonObject.optString("LONG_DESC"));
        setContentId(jsonObject.optString("CONTENT_ID"));
        // Keys are matched exactly, so the mixed spellings such as "AvgUserRating" next to
        // "PPP_ID" must match the JSON as sent.
        setAvgUserRating(jsonObject.optString("AvgUserRating"));
        setPppId(jsonObject.optString("PPP_ID"));
        setPppDesc(jsonObject.optString("PPP_DESC"));
        setPurchasePrice(jsonObject.optDouble("PURCHASE_PRICE"));
        setDiscountPrice(jsonObject.optString("DiscountPrice"));
        setNextRecurDate(jsonObject.optString("NextRecurDate"));
        setPurchaseStatus(jsonObject.optString("PurchaseStatus"));
        setSubscriptionLevel(jsonObject.optString("SUBSCRIPTION_LEVEL"));
        setCatalogItem(jsonObject.optString("CatalogItem"));
        setCatalogText(jsonObject.optString("CATALOG_TEXT"));
        setActualPrice(jsonObject.optDouble("ACTUAL_PRICE"));
        // Whole prices print without a decimal part, and other prices print as Java formats a
        // double: 12.0 gives "12" and 12.5 gives "12.5". A missing price is NaN, whose remainder
        // is NaN and not 0, so it prints as "NaN". A whole value past the int range, such as 3e9,
        // is clamped by the cast to 2147483647.
        setDisplayPrice(getActualPrice() % 1 ==0 ? String.valueOf((int)getActualPrice()) : String.valueOf(getActualPrice()));
    }

    public double getActualPrice() {
        return actualPrice;
    }

    public void setActualPrice(double actualPrice) {
        this.actualPrice = actualPrice;
    }

    public String getDisplayPrice() {
        return displayPrice;
    }

    public void setDisplayPrice(String displayPrice) {
        this.displayPrice = displayPrice;
    }

    /**
     * Prints only the id, the name, both prices and the short description.
     */
    @Override
    public String toString() {
        return "Item id: " + id + ", Item name: " + name + ", Purchase price: " + purchasePrice +
                ", Short description: " + shortDescription + ", Actual price: " + actualPrice;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The writing order must stay identical to the Parcel constructor. The doubles go between
     * pppDesc and discountPrice, and between catalogText and displayPrice.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.shortDescription);
        dest.writeString(this.longDescription);
        dest.writeString(this.contentId);
        dest.writeString(this.avgUserRating);
        dest.writeString(this.extraText);
        dest.writeString(this.pppId);
        dest.writeString(this.pppDesc);
        dest.writeDouble(this.purchasePrice);
        dest.writeString(this.discountPrice);
        dest.writeString(this.nextRecurDate);
        dest.writeString(this.purchaseStatus);
        dest.writeString(this.subscriptionLevel);
        dest.writeString(this.catalogItem);
        dest.writeString(this.catalogText);
        dest.writeDouble(this.actualPrice);
        dest.writeString(this.displayPrice);
    }
}
