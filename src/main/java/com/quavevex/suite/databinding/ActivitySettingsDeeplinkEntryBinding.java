/*
 * Binds the settings deep-link entry layout, whose single container frame holds the settings
 * screen. inflate creates the view tree and can attach it to a parent, and bind finds the
 * container on a given root.
 */
package com.quavevex.suite.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quavevex.suite.R;

/** View binding of layout activity_settings_deeplink_entry: its root and the fragment container. */
public final class ActivitySettingsDeeplinkEntryBinding {
    private final View rootView;
    public final FrameLayout container;

    private ActivitySettingsDeeplinkEntryBinding(View rootView) {
        this.rootView = rootView;
        this.container = rootView.findViewById(R.id.container);
    }

    public View getRoot() {
        return rootView;
    }

    public static ActivitySettingsDeeplinkEntryBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivitySettingsDeeplinkEntryBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // The view is inflated unattached and added afterwards only when attachToParent is true,
        // which then needs a non-null parent.
        View root = inflater.inflate(R.layout.activity_settings_deeplink_entry, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    /**
     * Only looks up the container; a root without that id leaves the field null.
     */
    public static ActivitySettingsDeeplinkEntryBinding bind(View rootView) {
        return new ActivitySettingsDeeplinkEntryBinding(rootView);
    }
}
