package com.zenrivio.fragment;

import android.content.Intent;

/**
 * An activity that holds the app's fragments.
 */
public interface FragmentHost {
    FragmentManagerEx getFragmentManagerEx();

    void startActivityFromFragment(Object fragment, Intent intent, int requestCode);
}
