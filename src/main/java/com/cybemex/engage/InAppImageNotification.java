/*
 * Base class for in-app notifications that show a downloaded image. A subclass calls loadImage,
 * which queues a Volley request on the shared request queue and later passes the decoded bitmap,
 * or null with an error flag, to the subclass's onImageLoaded. The subclass then calls setImage to
 * size the ImageView to the bitmap and show it, or to hide the view when no bitmap arrived.
 */
package com.cybemex.engage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;

import java.util.Locale;

abstract class InAppImageNotification extends BaseInAppNotification {

    protected InAppImageNotification(
            Context context,
            ForegroundInAppPayload payload,
            boolean isDeferred) {
        super(context, payload, isDeferred);
    }

    protected abstract void onImageLoaded(Bitmap bitmap, boolean error);

    protected final void setImage(Bitmap bitmap, ImageView imageView) {

        if (imageView == null) {
            return;
        }
        if (bitmap != null) {

            // A bitmap shorter than the view's layout height shrinks the view to fit it, e.g.
            // layout height 600 and bitmap 400 gives a 400 view; taller bitmaps fall through to
            // the screen-share cap below.
            if (bitmap.getHeight() < imageView.getLayoutParams().height) {
                String.format(Locale.US, "Setting image height to bitmap Height=%d", (bitmap.getHeight()));
                imageView.getLayoutParams().height = bitmap.getHeight();

            } else if (getPayload().inAppContent.type != Constants.Engage.InAppStyle.FULL_SCREEN_BACKGROUND_IMAGE_MESSAGE){

                // Limit the image to a share of the screen height
                int maxHeight = (int) (EngageUtil.getScreenHeight(getContext()) *
                        (EngageUtil.isTablet() ? 0.60F : 0.45F));
                // Worked case: screen height 2000 on a phone gives maxHeight 900, so a 1200-tall
                // bitmap gets a 900-tall view; the full-screen background style skips this cap.
                if (bitmap.getHeight() > maxHeight) {
                    String.format(Locale.US, "Setting image height to MaxHeight=%s", maxHeight);
                    imageView.getLayoutParams().height = maxHeight;
                }
            }
            imageView.setImageBitmap(bitmap);

        } else {
            // GONE also removes the view's layout space, so a failed image leaves no blank gap.
            imageView.setVisibility(View.GONE);
        }
    }

    protected final void loadImage(final String url) {

        RequestQueue queue = ApiHelper.getInstance(getContext()).getRequestQueue();

        // Volley decodes the image no larger than the screen's width and height, keeping its
        // aspect ratio under CENTER_INSIDE, in ARGB_4444 (2 bytes per pixel).
        ImageRequest request = new ImageRequest(url,
                new Response.Listener<Bitmap>() {
                    @Override
                    public final void onResponse(Bitmap response) {
                        // A null response is reported exactly like a failed request, so
                        // onImageLoaded only needs to check the error flag.
                        if (response != null) {
                            onImageLoaded(response, false);
                        } else {
                            onImageLoaded(null, true);
                        }
                    }
                },
                EngageUtil.getScreenWidth(getContext()),
                EngageUtil.getScreenHeight(getContext()),
                ImageView.ScaleType.CENTER_INSIDE,
                Bitmap.Config.ARGB_4444,
                new Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(VolleyError error) {
                        String.format(Locale.US, "Error loading image URL=%s", url);
                        Log.w("ENGAGE-BaseInAppImg", "Error loading in app notification image");
                        onImageLoaded(null, true);
                    }
                });
        queue.add(request);
    }
}
