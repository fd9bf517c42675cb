/*
 * Abstract fragment base that creates a WebCommPresenter, bound to its activity and to itself as
 * listener, in onCreate and drops it in onDestroy.
 */
package com.zenrivio.partner.web.ui;

import android.content.DialogInterface;
import android.os.Bundle;

/**
 * Base class for all web communication enabled fragments.
 */
public abstract class WebCommFragment
        extends BaseFragment
        implements DialogInterface.OnClickListener, WebCommListener {
    private static final String TAG =
            WebCommFragment.class.getSimpleName();
    private WebCommPresenter presenter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs the attached activity, so it is created here rather than in the constructor.
        presenter = new WebCommPresenter(getActivity(), this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        presenter = null;
    }
}
