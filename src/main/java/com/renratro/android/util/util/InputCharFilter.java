/*
 * An InputFilter for a PIN field that strips every character that is not a digit from the typed or
 * pasted text.
 */
package com.renratro.android.util.util;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Lets only digits into a PIN field.
 */
public class InputCharFilter implements InputFilter
{
    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend)
    {
        StringBuilder kept = new StringBuilder();
        for (int i = start; i < end; i++)
        {
            if (Character.isDigit(source.charAt(i)))
            {
                kept.append(source.charAt(i));
            }
        }
        // Null tells Android to accept the input unchanged when every character was a digit;
        // otherwise "12a3" becomes "123".
        return kept.length() == end - start ? null : kept;
    }
}
