package com.renratro.android.psscore.settingcontrollers;

import android.content.Intent;
import android.content.IntentFilter;

import java.io.Closeable;

/**
 * A device setting that can be read, written and watched through broadcast intents.
 */
public interface SettingController extends Closeable {
    Object getState();

    /**
     * Set the state of the setting.
     *
     * @param stateJsonTree - The new state
     */
    boolean setState(Object stateJsonTree);

    IntentFilter getIntentFilter();

    Object getStateFromIntent(Intent intent);

    String getSettingName();

    boolean isAvailable();
}
