package com.zenrivio.vsm.sdk;

import android.content.Context;

import app.manager.ThreatController;

import java.util.List;

/**
 * Builds what the virus scan managers are set up with: the actions that can be taken on threats.
 */
public interface SdkBuilder {
    List<ThreatController.ActionOutcome> buildActions(Context context);
}
