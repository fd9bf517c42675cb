/*
 * Inflates the phone OTP verification layout and keeps only the resend button and the wait-time
 * text; any other view must be found through getRoot.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.verizon.view.VZWTextView;
import com.quavevex.suite.R;

/** View binding of layout fragment_dw_phone_otp_verification: its root, the resend button and the wait text. */
public final class FragmentDwPhoneOtpVerificationBinding {
    private final View rootView;
    public final VZWTextView resendOtp;
    public final VZWTextView codeWaitTime;

    private FragmentDwPhoneOtpVerificationBinding(View rootView) {
        this.rootView = rootView;
        this.resendOtp = rootView.findViewById(R.id.resendOtp);
        this.codeWaitTime = rootView.findViewById(R.id.codeWaitTime);
    }

    public View getRoot() {
        return rootView;
    }

    public static FragmentDwPhoneOtpVerificationBinding inflate(LayoutInflater inflater, ViewGroup parent,
                                                                boolean attachToParent) {
        // The root is inflated against parent for its layout parameters but is not attached by the
        // inflater; attaching happens only when attachToParent is true, which requires a non-null
        // parent.
        View root = inflater.inflate(R.layout.fragment_dw_phone_otp_verification, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return new FragmentDwPhoneOtpVerificationBinding(root);
    }
}
