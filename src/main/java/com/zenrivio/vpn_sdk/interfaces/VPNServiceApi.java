/*
 * Declares the operations of one VPN client, created by name through VPNServiceApiFactory. Unlike
 * VPNManager, initialize, authenticate and each start or retry take an AuthenticateUserCallback
 * directly. Starting is split into a default variant and a country variant, both given the package
 * names to apply. Status queries and status listener registration mirror those of VPNManager.
 */
package com.zenrivio.vpn_sdk.interfaces;

import com.lanrinor.sdk.listener.VpnStatusListener;
import com.zenrivio.vpn_sdk.listners.AuthenticateUserCallback;
import com.zenrivio.vpn_sdk.listners.VPNStatusListner;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * One VPN client behind the VPN SDK service.
 */
public interface VPNServiceApi {
    /**
     * The key stream is read together with the callback that receives onInitialized.
     */
    void initialize(AuthenticateUserCallback callback, InputStream apiKeyInputStream);

    boolean isInitialized();

    void authenticate(String userName, Class serviceClass, AuthenticateUserCallback callback, boolean refreshAccessToken,
            String deviceId);

    boolean isAuthenticated();

    void clearAuthentication();

    void getCountryList(AuthenticateUserCallback callback);

    void getDataUsage(AuthenticateUserCallback callback);

    void getUserDetails(AuthenticateUserCallback callback);

    void requestPlanChange(AuthenticateUserCallback callback);

    /**
     * The variant with no country. startVpnForCountry takes the country code first, then the
     * callback and the package set.
     */
    void startVpnDefault(AuthenticateUserCallback callback, Set<String> packageNames);

    void startVpnForCountry(String country, AuthenticateUserCallback callback, Set<String> packageNames);

    /**
     * Takes a new package set and retries with it, as
     * VPNManager.updatePackagesAndRetryLastConnection does.
     */
    void updatePackagesAndRetry(AuthenticateUserCallback callback, Set<String> packageNames);

    void retryLastConnection(AuthenticateUserCallback callback);

    void stopVpn();

    void toggleKillSwitch(Boolean status);

    boolean isVPNPermissionGranted();

    boolean isVPNConnectionInProgress();

    boolean isVpnConnected();

    VPNStatusListner.ConnectionStatus getCurrentConnectionStatus();

    List<VpnStatusListener> getStatusListeners();

    void addStatusCallbackListner(VPNStatusListner listner);

    void removeStatusCallbackListner(VPNStatusListner listner);

    void addCallbackListner(AuthenticateUserCallback callback);
}
