package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.framework.resources.R;

/**
 * An item of a screen's context (overflow) menu: the intent action it opens, or the help or
 * tutorial topic it shows, comes from XML (action, helpContext, tutorialContext).
 */
public class ContextMenuFragment extends MenuFragment {
    protected String action = null;
    protected String helpContext = null;
    protected String tutorialContext = null;

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ContextMenuFragment);
        for (int i = a.getIndexCount() - 1; i >= 0; --i) {
            int index = a.getIndex(i);
            if (index == R.styleable.ContextMenuFragment_action) {
                action = a.getString(index);
            } else if (index == R.styleable.ContextMenuFragment_helpContext) {
                helpContext = a.getString(index);
            } else if (index == R.styleable.ContextMenuFragment_tutorialContext) {
                tutorialContext = a.getString(index);
            }
        }
        a.recycle();
    }
}
