/*
 * Downloads the first address passed to execute on a background thread and decodes the stream into
 * a Bitmap. On the main thread, it sets the bitmap on the view only when decoding produced one.
 */
package com.renratro.android.pss.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loads a picture from its address into the view (the supporter's photo); nothing on failure.
 */
public class UrlImageHandler extends AsyncTask<String, Void, Bitmap>
{
    private final ImageView view;

    public UrlImageHandler(ImageView view)
    {
        this.view = view;
    }

    @Override
    protected Bitmap doInBackground(String... urls)
    {
        // Only urls[0] is read, so execute must be given at least one address. The
        // try-with-resources block closes the stream after decoding.
        try (InputStream in = new URL(urls[0]).openStream())
        {
            // decodeStream returns null for data that is not an image, and that case also leaves
            // the view unchanged.
            return BitmapFactory.decodeStream(in);
        }
        catch (IOException e)
        {
            // An I/O error gives null, and the view keeps whatever picture it already had.
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap)
    {
        if (bitmap != null)
        {
            view.setImageBitmap(bitmap);
        }
    }
}
