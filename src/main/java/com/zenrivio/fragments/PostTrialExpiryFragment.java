/*
 * Supplies text to FreeTrialExpiryFragment's screen: a heading from LaunchIntents, a body built
 * from the stored display price and a "no thanks" secondary label.
 */
package com.zenrivio.fragments;

import com.zenrivio.debug.Tracer;
import com.zenrivio.launch.LaunchIntents;
import com.ixsarix.dataStorage.DataStorage;
import com.ixsarix.utils.StringFormatter;
import com.quavevex.suite.R;

public class PostTrialExpiryFragment extends FreeTrialExpiryFragment{
    private static final String TAG = "PostTrialExpiryFragment";

    @Override
    protected String getExpiryHeading() {
        return LaunchIntents.getExpiryHeading(getActivity());
    }

    @Override
    protected String getBodyText() {
        // Only the VZWDisplayPrice intent extra is logged; the body fills the template with the
        // price held in DataStorage.
        Tracer.debug (TAG, "displayprice :"+getActivity().getIntent().getStringExtra("VZWDisplayPrice"));
        String args[] = {DataStorage.getInstance(getActivity()).getDisplayPrice()};
        return StringFormatter.format(getString(R.string.vz_owner_expiry_ended_body_text), args);
    }

    @Override
    protected String getSecondaryLabel() {
        return getString(R.string.nothanks);
    }

}
