/*
 * Adapts the VPN service API to the SDK's VPNManager interface and keeps one shared instance. Most
 * methods pass straight to vpnServiceAPI, which VPNServiceApiFactory creates in the constructor
 * and setVPNServiceAPI can replace. Starting, retrying and fetching the country list first check
 * isAuthenticated; without authentication they report AUTHENTICATIONNOTCOMPLETED through the
 * status listener. Start, init and authenticate calls pass the internal mAuthCallbackListner. That
 * listener turns authentication and initialization results into ConnectionStatus notifications and
 * records the selected country.
 */
package com.zenrivio.vpn_sdk.impl;

import android.content.Context;
import android.util.Log;

import androidx.annotation.Keep;

import com.zenrivio.debug.Tracer;
import com.zenrivio.android.framework.GenericDelegable;
import com.zenrivio.vpn_sdk.interfaces.VPNManager;
import com.zenrivio.vpn_sdk.interfaces.VPNServiceApi;
import com.zenrivio.vpn_sdk.listners.AuthenticateUserCallback;
import com.zenrivio.vpn_sdk.listners.VPNStatusListner;
import com.lanrinor.sdk.listener.VpnStatusListener;
import com.lanrinor.sdk.model.DataUsageResponse;
import com.lanrinor.sdk.model.UserInfo;

import java.io.InputStream;
import java.util.List;
import java.util.Set;

@Keep
public class VPNManagerImpl extends VPNServiceFacade implements VPNManager {

    /**
     * Set lazily by getInstance and never reset in this class.
     */
    static VPNManagerImpl mVpnServiceImpl;
    private static final String TAG = "VPNManagerImpl";
    public static final String VPN_SERVICE_NAME = "LanriNorVPNService";
    /**
     * Written only from onCountrySelected and null until a country has been reported.
     */
    private String mSelectedCountry;

    private VPNServiceApi vpnServiceAPI;

    /**
     * Taken from VPNStatusListner.getInstance, so notifications go to that shared listener unless
     * setVPNServiceAPI swaps it.
     */
    VPNStatusListner mStatusListner = null;
    public VPNManagerImpl(Context context) {
        super(context);
        vpnServiceAPI = VPNServiceApiFactory.create(context, VPN_SERVICE_NAME);
        mStatusListner = VPNStatusListner.getInstance();
        this.mSelectedCountry = null;
    }

    /**
     * The Context of the first call builds the instance; later calls get the same object whatever
     * context they pass.
     */
    public static VPNManagerImpl getInstance(Context context) {
        if(mVpnServiceImpl == null) {
            mVpnServiceImpl = new VPNManagerImpl(context);
        }
        return mVpnServiceImpl;
    }

    /**
     * Public and replaceable through setVPNServiceAPI; only start, update-and-retry, init and
     * authenticate calls made after a swap receive the new listener.
     */
    public AuthenticateUserCallback mAuthCallbackListner = new AuthenticateUserCallback() {

        @Override
        public void onAuthFaliure(Throwable error) {
            // Any authentication error becomes a plain ERROR status, and the Throwable itself is
            // not passed on.
            mStatusListner.notify(VPNStatusListner.ConnectionStatus.ERROR);
        }

        @Override
        public void onAuthSuccess() {
            mStatusListner.notify(VPNStatusListner.ConnectionStatus.AUTHENTICATIONSUCCESS);
        }

        @Override
        public void onCountryListResponse(List<CountryStructure> countryList) {

        }

        @Override
        public void onDataUsageResponse(DataUsageResponse dataUsageResponse) {

        }

        @Override
        public void onNetworkError(Throwable throwable) {

        }

        @Override
        public void onNeedPermission() {
            if(Tracer.isLoggable(TAG, Log.INFO)) {
                Tracer.i(TAG, ("onNeedPermission"));
            }
        }

        @Override
        public void onPlanChangeRequested() {

        }

        @Override
        public void onUserInfo(UserInfo userInfo) {

        }

        @Override
        public void onCountrySelected(String countryCode) {
            mSelectedCountry = countryCode;
        }

        @Override
        public void onInitialized(boolean isInitialized) {
            Tracer.d(TAG, ("TbSdk, onInitialized" + isInitialized));
            // The flag chooses between the INITIALIZED and INITIALIZATIONFAILED statuses.
            if(isInitialized) {
                mStatusListner.notify(VPNStatusListner.ConnectionStatus.INITIALIZED);
            } else {
                mStatusListner.notify(VPNStatusListner.ConnectionStatus.INITIALIZATIONFAILED);
            }
        }
    };

    @Override
    public void getCountryList(AuthenticateUserCallback callback) {
        // When authenticated, a null callback makes this do nothing; when not authenticated, the
        // notification is sent whatever the callback is.
        if(isAuthenticated()) {
            if(callback != null) {
                vpnServiceAPI.getCountryList(callback);
            }
        } else {
            mStatusListner.notify(VPNStatusListner.ConnectionStatus.AUTHENTICATIONNOTCOMPLETED);
        }
    }

    @Override
    public void toggleKillSwitch(Boolean status) {
        vpnServiceAPI.toggleKillSwitch(status);
    }

    @Override
    public void removeStatusCallbackListner(VPNStatusListner listner) {
        if(vpnServiceAPI != null) {
            vpnServiceAPI.removeStatusCallbackListner(listner);
        }
    }

    @Override
    public void addStatusCallbackListner(VPNStatusListner listner) {
        if(vpnServiceAPI != null) {
            vpnServiceAPI.addStatusCallbackListner(listner);
        }
    }

    @Override
    public boolean isVPNPermissionGranted() {
        if (Tracer.isLoggable(TAG, Log.INFO)) {
            Tracer.d(TAG, ("VPNPermissionGranted status " + vpnServiceAPI.isVPNPermissionGranted()));
        }
        return vpnServiceAPI.isVPNPermissionGranted();
    }

    @Override
    public List<VpnStatusListener> getStatusListeners() {
        return vpnServiceAPI.getStatusListeners();
    }

    @Override
    public void retryLastConnection(AuthenticateUserCallback callback) {
        if(isAuthenticated()) {
            if(callback != null) {
                vpnServiceAPI.retryLastConnection(callback);
            }
        } else {
            mStatusListner.notify(VPNStatusListner.ConnectionStatus.AUTHENTICATIONNOTCOMPLETED);
        }

    }

    /**
     * Replaces the API, the auth callback and the status listener in one step, so every later call
     * in this class uses the new objects.
     */
    public void setVPNServiceAPI(VPNServiceApi vpnServiceAPI, AuthenticateUserCallback authListner, VPNStatusListner statusListner) {
        this.mAuthCallbackListner = authListner;
        this.vpnServiceAPI = vpnServiceAPI;
        this.mStatusListner = statusListner;
    }

    @Override
    public void startVpn(String country, Set<String> packageNames) {
        if(Tracer.isLoggable(TAG, Log.INFO)) {
            Tracer.d(TAG, ("startVpnAPI for country in VPNMAnager Impk " + isAuthenticated()));
        }
        if(isAuthenticated()) {
            // For example, startVpn(null, pkgs) while authenticated calls startVpnDefault, and
            // startVpn("US", pkgs) calls startVpnForCountry with "US"; both pass the same package
            // set.
            if(country == null) {
                vpnServiceAPI.startVpnDefault(mAuthCallbackListner, packageNames);
            } else {
                vpnServiceAPI.startVpnForCountry(country, mAuthCallbackListner, packageNames);
            }
        } else {
            mStatusListner.notify(VPNStatusListner.ConnectionStatus.AUTHENTICATIONNOTCOMPLETED);
        }
    }

    @Override
    public String getSelectedCountry() {
        // A recorded country is hidden while the VPN is not connected, so this returns null even
        // after onCountrySelected has run.
        boolean vpnConnected = isVpnConnected();
        if(vpnConnected) {
            return mSelectedCountry;
        }
        return null;
    }

    @Override
    public void updatePackagesAndRetryLastConnection(Set<String> packageNames) {
        // Unlike startVpn and retryLastConnection, this makes no authentication check before
        // calling the API.
        vpnServiceAPI.updatePackagesAndRetry(mAuthCallbackListner, packageNames);
    }

    @Override
    public void stopVpn() {
        vpnServiceAPI.stopVpn();
    }

    @Override
    public String getName() {
        // The same string that VPNMgrDelegate passes to the SDK service lookup.
        return "mfe.vpn";
    }

    @Override
    public boolean isInitialized() {
        return vpnServiceAPI.isInitialized();
    }


    @Override
    public boolean isVPNConnectionInProgress() {
        return vpnServiceAPI.isVPNConnectionInProgress();
    }

    @Override
    public boolean isVpnConnected() {
        return vpnServiceAPI.isVpnConnected();
    }

    @Override
    public VPNStatusListner.ConnectionStatus getCurrentConnectionStatus() {
        return vpnServiceAPI.getCurrentConnectionStatus();
    }

    @Override
    public void getDataUsage(AuthenticateUserCallback callback) {
        if(callback != null) {
            vpnServiceAPI.getDataUsage(callback);
        }

    }

    @Override
    public void getUserDetails(AuthenticateUserCallback callback) {
        if(callback != null) {
            vpnServiceAPI.getUserDetails(callback);
        }

    }

    @Override
    public void init(InputStream tbApikeyInputStream) {
        vpnServiceAPI.initialize(mAuthCallbackListner, tbApikeyInputStream);
    }

    @Override
    public void authenticateUser(String userName, Class serviceClass, boolean refreshAccessToken, String deviceId) {
        // A null userName or a missing API reports INITIALIZATIONFAILED instead of attempting
        // authentication.
        if(userName != null && vpnServiceAPI != null) {
            vpnServiceAPI.authenticate(userName, serviceClass, mAuthCallbackListner, refreshAccessToken, deviceId);
        } else {
            mStatusListner.notify(VPNStatusListner.ConnectionStatus.INITIALIZATIONFAILED);
        }
    }


    @Override
    public void requestPlanChange(AuthenticateUserCallback callback) {
        vpnServiceAPI.requestPlanChange(callback);
    }

    /**
     * Null-safe, so the guarded methods above work with no API set; the unguarded pass-throughs
     * need vpnServiceAPI to be non-null.
     */
    @Override
    public boolean isAuthenticated() {
        if(vpnServiceAPI != null) {
            return vpnServiceAPI.isAuthenticated();
        } else {
            return false;
        }
    }

    @Override
    public void addCallbackListner(AuthenticateUserCallback callback) {
        if(vpnServiceAPI != null) {
            vpnServiceAPI.addCallbackListner(callback);
        }
    }

    @Override
    public void clearAuthentication() {
        vpnServiceAPI.clearAuthentication();
    }
}
