package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quavevex.suite.R;

/** View binding of layout email_otp: its root (the screen looks its views up by id). */
public final class EmailOtpBinding {
    private final View rootView;

    private EmailOtpBinding(View rootView) {
        this.rootView = rootView;
    }

    public View getRoot() {
        return rootView;
    }

    public static EmailOtpBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.email_otp, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new EmailOtpBinding(root);
    }
}
