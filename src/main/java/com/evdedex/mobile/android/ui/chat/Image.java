package com.evdedex.mobile.android.ui.chat;

/**
 * A captured screen area, kept as compressed JPEG bytes.
 */
public class Image
{
    public final int x;
    public final int y;
    public final int width;
    public final int height;
    public final byte[] data;

    public Image(int x, int y, int width, int height, byte[] data)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
