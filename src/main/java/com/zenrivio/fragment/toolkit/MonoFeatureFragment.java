package com.zenrivio.fragment.toolkit;

/**
 * A simple feature fragment which is clickable and shows its right icon only while enabled.
 *
 */
public class MonoFeatureFragment extends FeatureFragment {

    @Override
    protected void onEnabledChanged(boolean enabled) {
        // Clickability and the right icon both follow the enabled state.
        setClickable(enabled);
        setRightIcon(enabled);
    }
    
    @Override
    protected boolean isFeatureVisible() {
        return super.isFeatureVisible();
    }
}
