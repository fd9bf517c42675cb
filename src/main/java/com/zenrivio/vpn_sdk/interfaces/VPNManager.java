/*
 * Declares the SDK service that VPNServiceFacade builds on: setup from a key stream,
 * authentication, starting and stopping the VPN for a set of package names, and connection status
 * queries. It also holds listener registration. Results arrive in two ways: as callback objects
 * passed to the account and data calls, or as status changes delivered to added VPNStatusListner
 * objects, which startVpn and stopVpn rely on.
 */
package com.zenrivio.vpn_sdk.interfaces;

import com.lanrinor.sdk.listener.VpnStatusListener;
import com.zenrivio.vpn_sdk.listners.AuthenticateUserCallback;
import com.zenrivio.vpn_sdk.listners.VPNStatusListner;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

/**
 * The VPN SDK service ("mfe.vpn").
 */
public interface VPNManager {
    boolean isVPNPermissionGranted();

    void retryLastConnection(AuthenticateUserCallback callback);

    void startVpn(String country, Set<String> packageNames);

    void updatePackagesAndRetryLastConnection(Set<String> packageNames);

    void getCountryList(AuthenticateUserCallback callback);

    void stopVpn();

    List<VpnStatusListener> getStatusListeners();

    void removeStatusCallbackListner(VPNStatusListner listner);

    void addStatusCallbackListner(VPNStatusListner listner);

    String getSelectedCountry();

    void toggleKillSwitch(Boolean status);

    boolean isInitialized();

    boolean isVPNConnectionInProgress();

    boolean isVpnConnected();

    VPNStatusListner.ConnectionStatus getCurrentConnectionStatus();

    void getDataUsage(AuthenticateUserCallback callback);

    void getUserDetails(AuthenticateUserCallback callback);

    void init(InputStream tbApikeyInputStream);

    /**
     * VPNServiceFacade passes its permission activity as serviceClass and the user's password as
     * deviceId.
     */
    void authenticateUser(String userName, Class serviceClass, boolean refreshAccessToken, String deviceId);

    void requestPlanChange(AuthenticateUserCallback callback);

    boolean isAuthenticated();

    void addCallbackListner(AuthenticateUserCallback callback);

    void clearAuthentication();
}
