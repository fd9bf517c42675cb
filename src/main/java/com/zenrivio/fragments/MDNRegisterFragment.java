/*
 * When the primary button is pressed, reads the number typed in the layout's field and either
 * shows an error or finishes the collection with the country code put in front. The secondary
 * button records the skip in the settings store before finishing without a number.
 */
package com.zenrivio.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrivio.verizon.settings.VerizonSettings;
import com.quavevex.suite.R;

/**
 * Number step of MDN collection: the typed number (without the country code) ends the collection;
 * Skip ends it without one and is remembered, so the number is not asked for again.
 */
public class MDNRegisterFragment extends BaseMDNCollectionFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mdn_register, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.primary_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed first, so surrounding spaces are accepted; empty input or
                // any non-digit character leads to the error dialog.
                String number = ((EditText) view.findViewById(R.id.mdn_number)).getText().toString().trim();
                if (TextUtils.isEmpty(number) || !TextUtils.isDigitsOnly(number)) {
                    showErrorDialog();
                } else {
                    // The country code is joined as text, so a code of 1 and the input 234 give
                    // 1234.
                    finishWithMdn(getCountryCode() + number);
                }
            }
        });
        view.findViewById(R.id.secondary_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerizonSettings.getInstance(getActivity()).setMdnCollectionSkipped(true);
                finishWithoutMdn();
            }
        });
    }
}
