/*
 * A Button that, outside the layout editor, reads an optional fontName attribute from the
 * VZWButton styleable and applies the typeface FontLoader returns for it. It also turns on
 * filtering of touches while the window is obscured.
 */
package com.zenrivio.verizon.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.zenrivio.framework.resources.R;
import com.zenrivio.widget.Button;

public class VZWButton extends Button {

    public VZWButton(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if(!isInEditMode()) {
            applyFontAttributes(attrs);
        }
    }

    public VZWButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        if(!isInEditMode()) {
            applyFontAttributes(attrs);
        }
    }

    public VZWButton(Context context) {
        super(context);
        if(!isInEditMode()) {
            // With null attrs, obtainStyledAttributes resolves no XML values, so no fontName is
            // found, but touch filtering is still enabled.
            applyFontAttributes(null);
        }
    }

    private void applyFontAttributes(AttributeSet attrs) {
        if(!isInEditMode()) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs,
                    R.styleable.VZWButton, 0, 0);

            // getIndexCount is 0 when no VZWButton attribute was given, and getString returns null
            // when fontName is absent; either case keeps the default typeface.
            if(typedArray != null && typedArray.getIndexCount() > 0) {
                String fontName = typedArray.getString(R.styleable.VZWButton_fontName);

                if(fontName != null) {
                    setFont(fontName);
                }
            }

            typedArray.recycle();
        }
        // Runs even when no font was applied; in edit mode the constructors skip this whole
        // method, so filtering stays off there.
        setFilterTouchesWhenObscured(true);
    }

    /**
     * If FontLoader returns null for the name, the current typeface is left in place. The method
     * can also be called after construction to change the font.
     */
    public void setFont(String fontName) {
        Typeface typeface = FontLoader.getTypeface(getContext(), fontName);

        if(typeface != null) {
            setTypeface(typeface);
        }
    }

}
