package com.dorrotro.android.client.fidoagentapi;

public class AppSdkPlusConfig {
    public String regServerURL;
    public String authServerURL;
    public IAppSDKPlus.ServerAdapter serverAdapter;
    public boolean sendDiscoveryInfo = true;
    public boolean remote;

    /**
     * Copy constructor
     * @param config the config to copy
      */
    public AppSdkPlusConfig (AppSdkPlusConfig config) {
        // Copies four values through the constructor, then copies remote.
        this(config.regServerURL, config.authServerURL, config.serverAdapter, config.sendDiscoveryInfo);
        this.remote = config.remote;
    }

    /**
     * Sets whether this plus api session is remote.
     * @param remote true if the session is remote
     */
    public AppSdkPlusConfig setRemote (boolean remote) {
        this.remote = remote;
        return this;
    }

    public AppSdkPlusConfig(String regServerURL, String authServerURL, IAppSDKPlus.ServerAdapter serverAdapter, boolean sendDiscoveryInfo){

        this.regServerURL = regServerURL;
        this.authServerURL = authServerURL;

        this.sendDiscoveryInfo = sendDiscoveryInfo;
        // A null adapter falls back to JSON, so serverAdapter is never null after construction.
        if (serverAdapter != null) {
           this.serverAdapter = serverAdapter;
        }
        else {
            this.serverAdapter = IAppSDKPlus.ServerAdapter.JSON;
        }

    }

}
