/*
 * A plain fragment that shows the extras layout through the base fragment's own view creation,
 * adding no behaviour of its own.
 */
package com.quavevex.suite.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.fragment.toolkit.BaseFragment;
import com.zenrivio.mms.resources.R;

public class ExtrasItemFragment extends BaseFragment {
    public ExtrasItemFragment() {
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);
        // Set after the parent's initialization so this layout replaces any default that call
        // assigned.
        mAttrLayout = R.layout.fragment_layout_extras;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
