package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.framework.resources.R;

/**
 * ListGroupFragment adjusts the background levels of the first and last
 * visible child fragments when it starts or when a child's visibility changes.
 */
public class ListGroupFragment extends GroupFragment {
    /**
     * If true, adjust the background levels of the first and last
     * visible fragments.
     */
    protected boolean adjustItemBackground = true;

    @Override
    public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate2(context, attrs, savedInstanceState);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListGroupFragment);
        adjustItemBackground = a.getBoolean(R.styleable.ListGroupFragment_adjustItemBackground,
                adjustItemBackground);
        a.recycle();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        updateItemBackgrounds();
    }
    
    @Override
    public void onHiddenChanged(FragmentRef fragment) {
        super.onHiddenChanged(fragment);
        updateItemBackgrounds();
    }

    /**
     * Every visible child is first reset to level 0, and then the first and last visible children
     * are overwritten. A child that stops being first or last therefore loses its old level.
     * Hidden children keep whatever level they had.
     */
    private void updateItemBackgrounds() {
        if (!adjustItemBackground) {
            return;
        }

        Object first = null;
        Object last = first;

        FragmentRef fragmentRef;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            fragmentRef = getChildAt(i);
            if (!fragmentRef.isHidden()) {
                last = fragmentRef.getFragment();
                // first keeps the earliest visible fragment, while last moves on to each later
                // one. For visible children A, B, C this gives first=A and last=C.
                first = null != first ? first : last;
                // level 0: an item in the middle
                if (last instanceof Selectable) {
                    ((Selectable) last).setBackgroundLevel(0);
                }
            }
        }

        // With no visible child, nothing is done beyond the resets.
        if (null != last) {
            // With exactly one visible child, first and last are the same object, so it gets level
            // 3 instead of 1 and 2.
            if (first == last) {
                // level 3: the only visible item
                if (first instanceof Selectable) {
                    ((Selectable) first).setBackgroundLevel(3);
                }
            } else {
                // level 1: first item, level 2: last item
                if (first instanceof Selectable) {
                    ((Selectable) first).setBackgroundLevel(1);
                }
                if (last instanceof Selectable) {
                    ((Selectable) last).setBackgroundLevel(2);
                }
            }
        }
    }
}
