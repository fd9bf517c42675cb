package com.evdedex.mobile.android.ui.chat;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.Patterns;
import android.widget.Toast;

/**
 * Shared look and checks of the chat screens.
 */
public final class UIHelper
{
    private UIHelper()
    {
    }

    public static GradientDrawable getChatBackground()
    {
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.WHITE, Color.WHITE});
    }

    /** A top-to-bottom gradient from the color to a darker shade of it. */
    public static GradientDrawable getGradientBackground(int color)
    {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= 0.8f;
        return new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {color, Color.HSVToColor(hsv)});
    }

    /** Shows a validation message; the context names where it comes from (for the log). */
    public static void showValidationErrorMsg(Activity activity, String message, String context, int duration)
    {
        Toast.makeText(activity, message, duration).show();
    }

    public static boolean validateEmailAddress(String value)
    {
        return Patterns.EMAIL_ADDRESS.matcher(value).matches();
    }

    public static boolean validateNumeric(String value)
    {
        return value.matches("\\d+");
    }
}
