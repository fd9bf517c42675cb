/*
 * Empty abstract Fragment base that the web fragments extend as a common type.
 */
package com.zenrivio.partner.web.ui;

import androidx.fragment.app.Fragment;

public abstract class BaseFragment extends Fragment {
    public BaseFragment() {
        // Default Constructor
    }
}
