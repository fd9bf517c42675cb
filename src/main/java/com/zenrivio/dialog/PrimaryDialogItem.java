/*
 * Immutable description of a primary dialog's contents that can travel in a Bundle as a
 * Parcelable; the parcel carries title, message, button text, icon and colour, while the bullet
 * array id lives only in the object.
 */
package com.zenrivio.dialog;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a primary dialog shows: message, optional title, button text (null: the default), icon and
 * message colour (-1: none).
 */
public class PrimaryDialogItem implements Parcelable {
    public static final Parcelable.Creator<PrimaryDialogItem> CREATOR = new Parcelable.Creator<PrimaryDialogItem>() {
        @Override
        public PrimaryDialogItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes: title, message, button text, icon, colour;
            // the five-argument constructor takes them in that same order.
            return new PrimaryDialogItem(in.readString(), in.readString(), in.readString(), in.readInt(), in.readInt());
        }

        @Override
        public PrimaryDialogItem[] newArray(int size) {
            return new PrimaryDialogItem[size];
        }
    };

    private final String message;
    private final String title;
    private final String buttonText;
    private final int iconResId;
    private final int textColor;

    /**
     * Title-less form: the title is null.
     */
    public PrimaryDialogItem(String message, String buttonText, int iconResId, int textColor) {
        this(null, message, buttonText, iconResId, textColor);
    }

    public PrimaryDialogItem(String title, String message, String buttonText, int iconResId, int textColor) {
        this.title = title;
        this.message = message;
        this.buttonText = buttonText;
        this.iconResId = iconResId;
        this.textColor = textColor;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getButtonText() {
        return buttonText;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getTextColor() {
        return textColor;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any change to this order needs the same change in CREATOR, or the strings land in the
        // wrong fields.
        dest.writeString(title);
        dest.writeString(message);
        dest.writeString(buttonText);
        dest.writeInt(iconResId);
        dest.writeInt(textColor);
    }

    /** The string array listed as bullets under the message (0: none); kept in this process only. */
    private int bulletItemsResId;

    /**
     * Adds the bullet array id; the shorter constructors leave it 0, meaning no bullets.
     */
    public PrimaryDialogItem(String title, String message, String buttonText, int iconResId, int textColor,
                             int bulletItemsResId) {
        this(title, message, buttonText, iconResId, textColor);
        this.bulletItemsResId = bulletItemsResId;
    }

    public int getBulletItemsResId() {
        return bulletItemsResId;
    }
}
