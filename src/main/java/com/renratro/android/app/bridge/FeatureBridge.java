package com.renratro.android.app.bridge;

/**
 * The program's features as the app layer sees them.
 */
public interface FeatureBridge
{
}
