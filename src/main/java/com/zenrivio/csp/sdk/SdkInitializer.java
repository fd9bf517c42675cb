package com.zenrivio.csp.sdk;

import android.content.Context;

import com.zenrivio.csp.service.CSPClientService;

import java.util.HashSet;
import java.util.Set;

/**
 * Starts a CSP library part once a process: "csp" creates the CSP client service.
 */
public final class SdkInitializer {
    private static final Set<String> initialized = new HashSet<String>();

    private SdkInitializer() {
    }

    public static synchronized void initialize(Context context, String sdkName) {
        if (!initialized.add(sdkName)) {
            return;
        }
        if ("csp".equals(sdkName)) {
            CSPClientService.create(context);
        }
    }
}
