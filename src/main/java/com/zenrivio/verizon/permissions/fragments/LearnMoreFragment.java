package com.zenrivio.verizon.permissions.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quavevex.suite.R;

/**
 * Tells why the app asks for its permissions; back returns to the permission screen.
 */
public class LearnMoreFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(inflater.getContext());
        text.setBackgroundColor(0xFFFFFFFF);
        text.setText(R.string.permissions_learn_more);
        return text;
    }
}
