/*
 * Binds the detail screen of one breach: name, reported date, description, the affected email and
 * asset type, the password and masked-value sections, the unknown-account block, a phone label and
 * action views such as remediate and safety info. The constructor resolves all twenty-two views in
 * one pass. Both inflate overloads and bind end there, so the caller can use any field right after
 * inflate or bind.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.zenrivio.verizon.view.VZWTextView;

import com.quavevex.suite.R;

/** View binding of layout individual_breach_details: its root and the views the code uses. */
public final class IndividualBreachDetailsBinding {
    private final View rootView;
    public final VZWTextView breachName;
    public final VZWTextView breachReportedDate;
    public final VZWTextView breachDescription;
    public final VZWTextView breachedEmail;
    public final VZWTextView breachedAssetType;
    /**
     * Fields declared as View, such as this one, accept any view type in the layout; only the
     * VZWTextView fields need that exact type, or a subclass, at the matching id.
     */
    public final View additionalBreaches;
    public final View greatPassword;
    public final View remediateButton;
    public final View safetyInfo;
    public final VZWTextView breachTitleView;
    public final View breachHeaderView;
    public final View passwordContainer;
    public final View passwordSection;
    public final VZWTextView maskedValueView;
    public final View shortValueWarning;
    public final View bottomContainer;
    public final View unknownAccountContainer;
    public final VZWTextView unknownAccountTitle;
    public final View detailsContainer;
    public final VZWTextView primaryText;
    public final VZWTextView secondaryText;
    public final VZWTextView phoneLabel;

    /**
     * Each lookup runs once; with twenty-two ids, a layout change means checking every id here,
     * since a missing id leaves its field null rather than failing.
     */
    private IndividualBreachDetailsBinding(View rootView) {
        this.rootView = rootView;
        this.breachName = rootView.findViewById(R.id.breachName);
        this.breachReportedDate = rootView.findViewById(R.id.breachReportedDate);
        this.breachDescription = rootView.findViewById(R.id.breachDescription);
        this.breachedEmail = rootView.findViewById(R.id.breachedEmail);
        this.breachedAssetType = rootView.findViewById(R.id.breachedAssetType);
        this.additionalBreaches = rootView.findViewById(R.id.additionalBreaches);
        this.greatPassword = rootView.findViewById(R.id.greatPassword);
        this.remediateButton = rootView.findViewById(R.id.remediateButton);
        this.safetyInfo = rootView.findViewById(R.id.safetyInfo);
        this.breachTitleView = rootView.findViewById(R.id.breachTitleView);
        this.breachHeaderView = rootView.findViewById(R.id.breachHeaderView);
        // passwordContainer and passwordSection are two separate ids, so both must exist in the
        // layout for both fields to be non-null.
        this.passwordContainer = rootView.findViewById(R.id.passwordContainer);
        this.passwordSection = rootView.findViewById(R.id.passwordSection);
        this.maskedValueView = rootView.findViewById(R.id.maskedValueView);
        this.shortValueWarning = rootView.findViewById(R.id.shortValueWarning);
        this.bottomContainer = rootView.findViewById(R.id.bottomContainer);
        this.unknownAccountContainer = rootView.findViewById(R.id.unknownAccountContainer);
        this.unknownAccountTitle = rootView.findViewById(R.id.unknownAccountTitle);
        this.detailsContainer = rootView.findViewById(R.id.detailsContainer);
        this.primaryText = rootView.findViewById(R.id.primaryText);
        this.secondaryText = rootView.findViewById(R.id.secondaryText);
        this.phoneLabel = rootView.findViewById(R.id.phoneLabel);
    }

    public View getRoot() {
        return rootView;
    }

    public static IndividualBreachDetailsBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static IndividualBreachDetailsBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Inflated with the parent's layout parameters but not attached by the inflater, so the
        // returned root is always this layout's root and never the parent.
        View root = inflater.inflate(R.layout.individual_breach_details, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    public static IndividualBreachDetailsBinding bind(View rootView) {
        return new IndividualBreachDetailsBinding(rootView);
    }
}
