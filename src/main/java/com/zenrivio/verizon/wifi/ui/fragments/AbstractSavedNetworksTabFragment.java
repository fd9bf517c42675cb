/*
 * Base for the entries on the saved-networks screen that follow the Wi-Fi protection setting.
 * After the view is created, and whenever the "WiFiprotection" storage key changes, it sets the
 * enabled state, swaps the icon, recolors the next arrow and then calls the subclass's
 * updateContent. reloadData posts updateContent through TaskRunner and runs it only while the
 * fragment still has an activity.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.debug.Tracer;
import com.zenrivio.android.storage.ConfigFile;
import com.quavevex.suite.R;

public abstract class AbstractSavedNetworksTabFragment extends AbstractSavedNetworksFeatureFragment {

    private static final String logTag = AbstractSavedNetworksTabFragment.class.getSimpleName();

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        refresh();
    }

    @Override
    public void onStorageChanged(final ConfigFile file, final String key) {
        // Changes to any other key are ignored.
        if (key.equals("WiFiprotection")) {
            Tracer.debug(logTag, "Wi-Fi setting changed");
            refresh();
        }
    }

    private void refresh() {
        refreshUi();
    }

    private void refreshUi() {
        // The enabled state is applied before updateContent, so subclasses rebuild their content
        // against the current protection state.
        applyProtectionState();
        updateContent();
    }

    private void applyProtectionState() {
        boolean enabled = isWifiProtectionEnabled();
        setContentEnabled(enabled);
    }

    protected void setContentEnabled(final boolean enabled) {
        setRootEnabled(enabled);
        setIconState(enabled);
        setNextArrowState(enabled);
    }

    private void setRootEnabled(boolean enabled) {
        rootView.setEnabled(enabled);

        // Only direct children are toggled; views nested deeper keep their own enabled state.
        if (rootView instanceof ViewGroup) {
            ViewGroup container = (ViewGroup) rootView;
            for (int i = 0; i < container.getChildCount(); i++) {
                View child = container.getChildAt(i);
                if (child != null) {
                    child.setEnabled(enabled);
                }
            }
        }
    }

    private void setIconState(boolean enabled) {
        // The disabled icon is shown whenever protection is off.
        int icon = enabled ? mAttrIcon : mAttrDisabledIcon;
        setIcon(icon);
    }

    private void setNextArrowState(boolean enabled) {
        ImageView next = rootView.findViewById(R.id.next);
        // Layouts without a next view skip the arrow styling.
        if (next == null) {
            return;
        }

        int color;

        if (enabled) {
            color = getActivity().getResources().getColor(R.color.black);
        } else {
            color = getActivity().getResources().getColor(R.color.text_disable_color);
        }
        next.setImageResource(R.drawable.arrow_right);
        // SRC_ATOP tints the arrow drawable with black when enabled or with the disabled text
        // color otherwise.
        next.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    protected abstract void updateContent();

    /**
     * Notifies the current fragment that the Wi-Fi network list data change
     */
    @Override
    protected void reloadData() {
        // The posted work may run after the fragment is detached, so it checks getActivity before
        // updating.
        TaskRunner.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    Tracer.debug(logTag, "Update UI for Saved Wi-Fi tab: "+this);
                    updateContent();
                }
            }
        });
    }
}
