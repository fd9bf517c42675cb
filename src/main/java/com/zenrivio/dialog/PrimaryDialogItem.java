package com.zenrivio.dialog;

import java.io.Serializable;

/**
 * What a primary dialog shows: message, optional title, button text (null: the default), icon and
 * message colour (-1: none).
 */
public class PrimaryDialogItem implements Serializable {
    private final String message;
    private final String title;
    private final String buttonText;
    private final int iconResId;
    private final int textColor;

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
}
