/*
 * Bundles version codes and names for the client SDK and the answering FIDO agent, together with
 * the agent's package name, a vendor SDK version name and the feature list. All of these are final
 * fields, set once by the constructor.
 */
package com.dorrotro.android.client.fidoagentapi;

import java.util.List;

/**
 * Versions of the client SDK and of the FIDO agent that answered, with the agent's features.
 */
public class VersionInfo {
    /**
     * Records which of the two implementations the version information came from.
     */
    public enum SdkImplementation { FIDO_AGENT, APP_SDK }

    public final SdkImplementation sdkImplementation;
    public final int clientSdkVersionCode;
    public final String clientSdkVersionName;
    public final int fidoAgentVersionCode;
    public final String fidoAgentVersionName;
    public final String fidoAgentAppPackageName;
    public final String vendorSdkVersionName;
    /**
     * The list is stored as given rather than copied, so later changes the caller makes to it show
     * here.
     */
    public final List<String> features;

    public VersionInfo(SdkImplementation sdkImplementation, int clientSdkVersionCode, String clientSdkVersionName,
            int fidoAgentVersionCode, String fidoAgentVersionName, String fidoAgentAppPackageName,
            String vendorSdkVersionName, List<String> features) {
        this.sdkImplementation = sdkImplementation;
        this.clientSdkVersionCode = clientSdkVersionCode;
        this.clientSdkVersionName = clientSdkVersionName;
        this.fidoAgentVersionCode = fidoAgentVersionCode;
        this.fidoAgentVersionName = fidoAgentVersionName;
        this.fidoAgentAppPackageName = fidoAgentAppPackageName;
        this.vendorSdkVersionName = vendorSdkVersionName;
        this.features = features;
    }
}
