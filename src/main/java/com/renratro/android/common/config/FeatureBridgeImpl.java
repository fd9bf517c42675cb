package com.renratro.android.common.config;

import com.renratro.android.app.bridge.FeatureBridge;

/**
 * The program's feature bridge.
 */
public class FeatureBridgeImpl implements FeatureBridge
{
}
