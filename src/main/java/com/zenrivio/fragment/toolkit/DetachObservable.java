package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;

import com.zenrivio.fragment.FragmentRef;

/**
 * A fragment that reads its XML attributes (also when created in code) and tells an observer
 * when it is detached.
 */
public interface DetachObservable {
    interface DetachObserver {
        void OnDetach(FragmentRef fragment);
    }

    void setOnDetachObserver(DetachObserver observer);

    void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState);
}
