/*
 * Shows a short toast either from a string resource id or from a text; both overloads call
 * Toast.makeText with LENGTH_SHORT and show the toast at once.
 */
package com.renratro.android.util.toast;

import android.content.Context;
import android.widget.Toast;

/**
 * Short toasts from a text or a string resource.
 */
public final class ToastUtil
{
    private ToastUtil()
    {
    }

    public static void show(Context context, int textId)
    {
        Toast.makeText(context, textId, Toast.LENGTH_SHORT).show();
    }

    public static void show(Context context, String text)
    {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
