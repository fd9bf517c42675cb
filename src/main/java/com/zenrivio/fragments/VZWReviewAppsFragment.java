/*
 * Restyles the rescan menu item after the parent has built the menu, wrapping its whole title in a
 * CustomTypefaceSpan with the medium font from FontLoader. It relies on the parent having added an
 * item under Menu.FIRST.
 */
package com.zenrivio.fragments;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.zenrivio.ap.fragments.ReviewAppsFragment;
import com.zenrivio.utils.CustomTypefaceSpan;
import com.zenrivio.verizon.view.FontLoader;
import com.quavevex.suite.R;

public class VZWReviewAppsFragment extends ReviewAppsFragment {

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        super.onCreateOptionsMenu(menu, inflater);

        MenuItem rescan = menu.findItem(Menu.FIRST);
        Typeface font = FontLoader.getTypeface(getActivity(), getString(R.string.vsm_medium_font));
        SpannableStringBuilder builder = new SpannableStringBuilder(rescan.getTitle());
        // The span runs from index 0 to the title length, and the inclusive flags extend it to
        // text inserted at either end.
        builder.setSpan(new CustomTypefaceSpan(getString(R.string.vsm_medium_font), font), 0, builder.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        rescan.setTitle(builder);
    }


}
