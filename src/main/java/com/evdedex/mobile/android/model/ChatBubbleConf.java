/*
 * A mutable holder for one chat bubble's look, filled from the branding and read by whatever draws
 * the bubble. Each field has a default and a matching getter and setter, with no checks on the
 * values set.
 */
package com.evdedex.mobile.android.model;

/**
 * How a chat bubble looks (from the branding): colours, border, font, links, width, side.
 */
public class ChatBubbleConf
{
    /**
     * Defaults to 255, the fully opaque end of Android's 0 to 255 alpha range.
     */
    private int alpha = 255;
    /**
     * The colour fields are Android colour ints and default to 0, which is fully transparent,
     * until the branding sets them.
     */
    private int backgroundColor;
    private int borderColor;
    private int borderWidth;
    /**
     * Unlike the other fields this is a float; it defaults to 0.8.
     */
    private float bubbleWidth = 0.8f;
    private int fontColor;
    /**
     * The bubble text and the link text both default to size 14 and are set separately.
     */
    private int fontSize = 14;
    /**
     * Defaults to false, so a bubble is right-aligned unless the branding sets it.
     */
    private boolean leftAlignment;
    private int linkBackgroundColor;
    /**
     * The link fields style the links inside a bubble apart from the bubble's own colours, border
     * and font.
     */
    private int linkBorderColor;
    private int linkBorderWidth;
    private int linkFontColor;
    private int linkFontSize = 14;

    public int getAlpha() { return alpha; }
    public void setAlpha(int alpha) { this.alpha = alpha; }
    public int getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(int color) { this.backgroundColor = color; }
    public int getBorderColor() { return borderColor; }
    public void setBorderColor(int color) { this.borderColor = color; }
    public int getBorderWidth() { return borderWidth; }
    public void setBorderWidth(int width) { this.borderWidth = width; }
    public float getBubbleWidth() { return bubbleWidth; }
    public void setBubbleWidth(float width) { this.bubbleWidth = width; }
    public int getFontColor() { return fontColor; }
    public void setFontColor(int color) { this.fontColor = color; }
    public int getFontSize() { return fontSize; }
    public void setFontSize(int size) { this.fontSize = size; }
    public boolean isLeftAlignment() { return leftAlignment; }
    public void setLeftAlignment(boolean left) { this.leftAlignment = left; }
    public int getLinkBackgroundColor() { return linkBackgroundColor; }
    public void setLinkBackgroundColor(int color) { this.linkBackgroundColor = color; }
    public int getLinkBorderColor() { return linkBorderColor; }
    public void setLinkBorderColor(int color) { this.linkBorderColor = color; }
    public int getLinkBorderWidth() { return linkBorderWidth; }
    public void setLinkBorderWidth(int width) { this.linkBorderWidth = width; }
    public int getLinkFontColor() { return linkFontColor; }
    public void setLinkFontColor(int color) { this.linkFontColor = color; }
    public int getLinkFontSize() { return linkFontSize; }
    public void setLinkFontSize(int size) { this.linkFontSize = size; }
}
